/*
 * Types into the MultiTapTextField of a new TextInputField by passing key codes straight to
 * handleKey, then checks the resulting text. field() sets the allowed modes (the first one is the
 * starting mode), the character limit and an optional dictionary, and gives the field a 120x20
 * area. masked() paints the field and then reads the private maskedTyping string by reflection, so
 * painting has to happen before the read.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** Multi-tap and T9 entry through the MultiTapTextField of a TextInputField. */
class TextEntryTest {
    /**
     * '#' steps to the next mode and '*' cycles T9 suggestions. 2 and 5 match MIDP's Canvas LEFT
     * and RIGHT game actions and move the cursor.
     */
    private static final int POUND = '#', STAR = '*', LEFT = 2, RIGHT = 5;

    private static MultiTapTextField field(short[] modes, int maxChars, String dictionary) {
        MicroEmuTestSupport.init();
        MultiTapTextField t = (MultiTapTextField) new TextInputField().content;
        if (dictionary != null) {
            t.loadDictionary(dictionary);
        }
        // Apart from the mode list, its first entry as the starting mode, and maxChars, every
        // argument is null, zero or false.
        t.configureIcons(null, null, null, null, null, null, null, modes, modes[0], null, null, null, null, null,
                null, null, false, maxChars, (short) 0, 0, false, false, 0, 100, null, null);
        t.setScreen(new Rect(0, 0, 120, 20));
        return t;
    }

    private static void keys(MultiTapTextField t, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            t.handleKey(keys.charAt(i));
        }
    }

    /**
     * maskedTyping is read only after a paint; before any key it is expected to be "".
     */
    private static String masked(MultiTapTextField t) throws Exception {
        t.paint(new GraphicsContext(Image.createImage(120, 20).getGraphics()));
        Field f = MultiTapTextField.class.getDeclaredField("maskedTyping");
        f.setAccessible(true);
        return (String) f.get(t);
    }

    @Test
    void multiTapModesRotationCursorAndClear() throws Exception {
        MultiTapTextField t = field(new short[] {2, 3, 1}, 20, null);
        // Repeated presses of one key cycle through its letters, and a different key commits the
        // pending one: 44, 6666, 555 and 2 give "hola".
        keys(t, "4466665552");
        assertEquals("hola", t.getText());
        // LEFT puts the cursor before the "a", so clear deletes the "l" and 9 inserts "w", giving
        // "howa".
        t.handleKey(LEFT);
        t.handleKey(KeyCodes.clearKey);
        keys(t, "9");
        assertEquals("howa", t.getText());
        t.handleKey(RIGHT);
        t.handleKey(POUND); // upper case, accented letters too
        keys(t, "22");
        // RIGHT ends the pending "B", so the next four presses of 2 start a new letter, which
        // comes out as "Á".
        t.handleKey(RIGHT);
        keys(t, "2222");
        assertEquals("howaBÁ", t.getText());
        t.handleKey(POUND); // numeric
        keys(t, "12");
        // The third '#' wraps from the last mode {1} back to the first {2}, so 3 types a
        // lower-case "d".
        t.handleKey(POUND); // back to lower case
        keys(t, "3");
        assertEquals("howaBÁ12d", t.getText());
    }

    @Test
    void numericLimitAndPasswordMasking() throws Exception {
        MultiTapTextField t = field(new short[] {6}, 3, null);
        assertEquals("", masked(t));
        // Only the first three digits are kept because maxChars is 3, and each one shows as '*'.
        keys(t, "12345");
        assertEquals("123", t.getText());
        assertEquals("***", masked(t));
    }

    @Test
    void predictiveModesWithoutDictionaryAreSkipped() {
        MultiTapTextField t = field(new short[] {2, 4, 5}, 20, null);
        // Without a dictionary, '#' passes over modes 4 and 5 and wraps back to 2, so the next 2
        // types "a".
        t.handleKey(POUND);
        keys(t, "2");
        assertEquals("a", t.getText());
        field(new short[] {4, 5}, 20, null).handleKey(POUND); // must not overflow the stack
    }

    @Test
    void t9OffersDictionaryWordsAndStarCyclesThem() {
        MultiTapTextField t = field(new short[] {4, 5}, 20, "/dic/es.txt");
        // "casa" is the first word for 2272. Each '*' moves to the next one, cara and then barc,
        // and the third press wraps back to casa.
        keys(t, "2272");
        assertEquals("casa", t.getText());
        t.handleKey(STAR);
        assertEquals("cara", t.getText());
        t.handleKey(STAR);
        assertEquals("barc", t.getText());
        t.handleKey(STAR);
        assertEquals("casa", t.getText());
        // 0 ends the word with a space, so 4652 starts a new word. After '#' switches to
        // upper-case T9, that word is "HOLA".
        keys(t, "0");
        t.handleKey(POUND); // upper-case T9
        keys(t, "4652");
        assertEquals("casa HOLA", t.getText());
    }

    @Test
    void t9SuggestionsAfterClearingPastTheLimitAndWithoutWords() {
        MultiTapTextField t = field(new short[] {4, 5}, 20, "/dic/es.txt");
        // The two clears remove the letter typed with 8 and the space typed with 0.
        keys(t, "08");
        t.handleKey(KeyCodes.clearKey);
        t.handleKey(KeyCodes.clearKey);
        t.handleKey(STAR); // suggestions start at the cursor, not where the cleared word began
        keys(t, "4652");
        assertEquals("hola", t.getText());

        // an upper-case suggestion longer than the room left is cut at maxChars, and cycling keeps it
        t = field(new short[] {5}, 5, "/t/dic_de.txt");
        keys(t, "78721");
        assertEquals("STRAS", t.getText());
        t.handleKey(STAR);
        assertEquals("STRAS", t.getText());
        t.paint(new GraphicsContext(Image.createImage(120, 20).getGraphics())); // cursor within the text

        // With an empty word list, '*' finds nothing to offer and pressing 2 adds no text.
        t = field(new short[] {4}, 20, "/t/dic_empty.txt");
        t.handleKey(STAR); // must not overflow the stack
        keys(t, "2");
        assertEquals("", t.getText());

        // one prefix returned: nextPair would wrap to it again
        T9Dictionary words = new T9Dictionary();
        // The same list used by the maxChars case above, loaded straight from the classpath.
        words.load(TextEntryTest.class.getResourceAsStream("/t/dic_de.txt"));
        PrefixCursor cursor = words.newCursor();
        // Element [1] of the pair is the word; here it is "straße".
        assertEquals("straße", cursor.nextPair()[1]);
        // The cursor still reports matches after it has handed out its only word.
        assertTrue(cursor.hasMatches());
    }
}
