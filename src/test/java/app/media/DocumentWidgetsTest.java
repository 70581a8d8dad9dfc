/*
 * Builds documents from XML strings with ClipParser, lays them out on a 120 × 120 root, and checks
 * the widget tree, the painted pixels, keyframe animation, layouts and key handling. parse adds
 * the XML header and sizes the root, and paint renders into an offscreen image and returns its
 * pixels, which rgb and ink read row by row. boot must run before any test, because images are
 * created and decoded through the emulated platform it sets up.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.syravik.micro.util.load.ImageLoadHandler;

/** .mcd documents parsed through ClipParser become widget trees that lay out, paint and animate. */
class DocumentWidgetsTest {
    /**
     * Base64 PNG data, placed inside lib-image elements.
     */
    static final String RED_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";
    static final String GREEN_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAD0lEQVR4nGNg+M+AQMRxAJ6jD/Flt2QIAAAAAElFTkSuQmCC";
    static final String BLUE_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNgYPiPhIjiAACOsw/xs6MvMwAAAABJRU5ErkJggg==";

    @BeforeAll
    static void boot() {
        // The emulated MIDP environment must exist before any Image is created or decoded.
        MicroEmuTestSupport.init();
        new ImageLoadHandler().loadSettings();
    }

    static DocumentView parse(String body) throws Exception {
        // The declared encoding matches the getBytes charset, so accented text and character
        // references such as &#243; reach the parser intact.
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + body;
        DocumentView doc = new ClipParser(null).parseClip(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")), "http://h/d.mcd");
        // The root size is fixed before layout, so layouts that size children from their parent
        // get 120 × 120.
        doc.rootNode.width = 120;
        doc.rootNode.height = 120;
        doc.rootNode.layout();
        return doc;
    }

    static int[] paint(DocumentView doc) {
        Image img = Image.createImage(120, 120);
        doc.paint(new GraphicsContext(img.getGraphics()));
        int[] px = new int[120 * 120];
        // getRGB fills the array row by row with a scan length of 120, which gives the index y ×
        // 120 + x that rgb uses.
        img.getRGB(px, 0, 120, 0, 0, 120, 120);
        return px;
    }

    static int rgb(int[] px, int x, int y) {
        // The mask drops the alpha byte, so colours compare as plain 0xRRGGBB.
        return px[y * 120 + x] & 0xFFFFFF;
    }

    /** Pixels that are not white in the box. */
    static int ink(int[] px, int x0, int y0, int w, int h) {
        // Counts the pixels in the box that are not pure white, which shows that text or images
        // were drawn there.
        int ink = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                ink += rgb(px, x, y) != 0xFFFFFF ? 1 : 0;
            }
        }
        return ink;
    }

    @Test
    void documentWithTextImageInputAndLinksBecomesWidgetTreeAndPaints() throws Exception {
        DocumentView doc = parse("<clip-doc name=\"menu\" transition=\"fade\" history=\"false\">\n"
            + "  <library>\n    <lib-image id=\"red\">" + RED_PNG + "</lib-image>\n  </library>\n"
            + "  <actions event=\"keydown:5\">player.repaint</actions>\n"
            + "  <image id=\"logo\" ref=\"red\" x=\"0\" y=\"0\" alpha=\"50\"/>\n"
            + "  <text id=\"titulo\" x=\"10\" y=\"20\" width=\"100\" height=\"20\" style=\"color:#0000FF\">Atenci&#243;n</text>\n"
            + "  <ui-inputField id=\"tel\" name=\"telefono\" x=\"10\" y=\"50\" width=\"100\" height=\"20\" maxChars=\"9\" value=\"600\"/>\n"
            + "  <clip id=\"lnk1\" x=\"10\" y=\"80\" width=\"50\" height=\"20\" href=\"a.mcd\" nextFocus=\"missing\">\n"
            + "    <text x=\"0\" y=\"0\" width=\"50\" height=\"20\">Uno</text>\n  </clip>\n"
            + "  <clip id=\"lnk2\" x=\"60\" y=\"80\" width=\"50\" height=\"20\" href=\"b.mcd\"/>\n"
            + "</clip-doc>");

        assertEquals("menu", doc.name);
        assertEquals("fade", doc.transition);
        // history="false" keeps the document out of the navigation history.
        assertFalse(doc.inHistory);
        Clip root = doc.getRootNode();
        // The image, text, input field and two clips are counted; the library and actions elements
        // do not become children.
        assertEquals(5, root.children.size());
        assertFalse(root.children.contains(root));
        // The actions element becomes a root property keyed by its event name.
        assertEquals("player.repaint", root.getProperty("keydown:5", false));

        ScaledImageView logo = (ScaledImageView) doc.findNode("logo");
        assertEquals(50, logo.getAlpha());
        assertEquals(0, logo.borderWidth);
        assertEquals("Atenci\u00f3n", ((InfoLabel) doc.findNode("titulo")).text);
        TextInputField tel = (TextInputField) doc.findNode("tel");
        assertEquals("600", tel.getValue());
        assertEquals("telefono", tel.name);
        assertEquals("a.mcd", ((Clip) doc.findNode("lnk1")).href);

        int[] px = paint(doc);
        // Red at 50% alpha over white: red stays 0xFF, and green and blue fall halfway from 0xFF
        // to about 0x80.
        assertEquals(0xFF8080, rgb(px, 1, 1), "50% red over white");
        assertEquals(0xFFFFFF, rgb(px, 5, 1));
        int blue = 0;
        // Counts pure-blue pixels only inside the text's 100 × 20 box.
        for (int y = 20; y < 40; y++) {
            for (int x = 10; x < 110; x++) {
                if (rgb(px, x, y) == 0x0000FF) {
                    blue++;
                }
            }
        }
        assertTrue(blue > 10, "text painted in its colour");

        // the focus order is tel, lnk1, lnk2; lnk1's missing nextFocus id falls back to the next one
        doc.focusNext();
        doc.focusNext();
        assertEquals(1, doc.getFocusIndex());
        doc.focusNext();
        assertEquals(2, doc.getFocusIndex());
    }

    @Test
    void keyframedClipAnimates() throws Exception {
        // The keyframes are listed out of order, and "+30" counts from the previous index, 10, to
        // reach frame 40. From 5 to 55 linearly over frames 0 to 10, frame 5 gives 5 + 50 × 5 / 10
        // = 30. Ease-in-quint from 55 to 255 over 30 frames at frame 39 gives 200 × (29/30)^5 ≈
        // 168.8, and the test expects 168.
        DocumentView doc = parse("<clip-doc name=\"anim\">\n"
            + "  <clip id=\"banner\" x=\"0\" y=\"0\" width=\"120\" height=\"50\">\n"
            + "    <clip id=\"box\" x=\"5\" y=\"0\" width=\"10\" height=\"10\">\n"
            + "      <keyFrame index=\"10\" x=\"55\" tween=\"linear\"/>\n"
            + "      <keyFrame index=\"0\" alpha=\"100\" label=\"inicio\"/>\n"
            + "      <keyFrame index=\"+30\" x=\"255\" tween=\"ease-in-quint\"/>\n"
            + "    </clip>\n  </clip>\n</clip-doc>");
        Widget box = doc.findNode("box");
        int[] xs = new int[41];
        for (int f = 0; f <= 40; f++) {
            // Read before the tick, so xs[f] holds the position at frame f.
            xs[f] = box.x;
            doc.tickTimers();
        }
        assertEquals(5, xs[0]);
        assertEquals(30, xs[5]);
        assertEquals(55, xs[10]);
        assertEquals(55 + 168, xs[39]);
        assertEquals(255, xs[40]);
        ((Clip) doc.findNode("banner")).gotoLabel("inicio");
        assertEquals(0, ((Clip) doc.findNode("banner")).currentFrame);
    }

    @Test
    void styleSetsColours() throws Exception {
        // The box covers x from 5 to 14; the one-pixel border is drawn just outside, at x = 4. Its
        // colour is written without '#', and x = 2 stays white.
        DocumentView doc = parse("<clip-doc>\n"
            + "  <box id=\"b\" x=\"5\" y=\"5\" width=\"10\" height=\"10\" style=\"background-color:#00FF00; border-color:0000FF; border-width:1\"/>\n"
            + "</clip-doc>");
        int[] px = paint(doc);
        assertEquals(0x00FF00, rgb(px, 10, 10));
        assertEquals(0x0000FF, rgb(px, 4, 10));
        assertEquals(0xFFFFFF, rgb(px, 2, 10));
    }

    @Test
    void choicesButtonAndLabelPaintTheirOwnImagesAndText() throws Exception {
        DocumentView doc = parse("<clip-doc>\n  <library>\n"
            + "    <lib-image id=\"r\">" + RED_PNG + "</lib-image><lib-image id=\"g\">" + GREEN_PNG + "</lib-image>\n"
            + "    <lib-image id=\"b\">" + BLUE_PNG + "</lib-image>\n  </library>\n"
            + "  <box x=\"0\" y=\"0\" width=\"120\" height=\"120\" style=\"background-color:#FFFFFF\"/>\n"
            + "  <ui-checkBox x=\"0\" y=\"0\" width=\"40\" height=\"10\" value=\"A\" imageSelected=\"r\" imageUnselected=\"g\" imageDisabled=\"b\"/>\n"
            + "  <ui-radioButton x=\"0\" y=\"20\" width=\"40\" height=\"10\" value=\"B\" imageSelected=\"b\" imageUnselected=\"r\" imageDisabled=\"g\"/>\n"
            + "  <ui-button x=\"0\" y=\"40\" width=\"40\" height=\"10\" value=\"C\" imagePressed=\"r\" imageReleased=\"g\" imageDisabled=\"b\"/>\n"
            + "  <ui-label id=\"lbl\" x=\"0\" y=\"60\" width=\"60\" height=\"20\">Hola</ui-label>\n"
            + "</clip-doc>");
        int[] px = paint(doc);
        // Each control starts unselected or released, so its left edge shows that state's image.
        assertEquals(0x00FF00, rgb(px, 1, 4), "unselected checkbox icon");
        assertEquals(0xFF0000, rgb(px, 1, 24), "unselected radio icon");
        assertEquals(0x00FF00, rgb(px, 1, 46), "released button image");
        assertTrue(ink(px, 0, 60, 60, 20) > 10, "label text inside its box");

        // focus repaints the label alone, over the white box: its text keeps its own colour
        doc.focusNode("lbl");
        // A new mutable MIDP image starts white, so only the label's own repaint can add ink to
        // it.
        Image img = Image.createImage(120, 120);
        // Only the label's rectangle is repainted, so the check covers the focused label's drawing
        // alone.
        doc.paintArea(new GraphicsContext(img.getGraphics()), new Rect(0, 60, 60, 20));
        img.getRGB(px, 0, 120, 0, 0, 120, 120);
        assertTrue(ink(px, 0, 60, 60, 20) > 10, "focused label keeps its text");

        // disposing another document with a button leaves this one's button images alone
        parse("<clip-doc>\n  <library><lib-image id=\"b\">" + BLUE_PNG + "</lib-image></library>\n"
            + "  <ui-button x=\"0\" y=\"0\" width=\"40\" height=\"10\" value=\"D\" imagePressed=\"b\" imageReleased=\"b\" imageDisabled=\"b\"/>\n"
            + "</clip-doc>").dispose();
        px = paint(doc);
        assertEquals(0x00FF00, rgb(px, 1, 46), "released button image after another document is disposed");
    }

    @Test
    void slideBarValueIsItsTextAndPaintsItsBars() throws Exception {
        DocumentView doc = parse("<clip-doc>\n"
            + "  <ui-slideBar id=\"vol\" x=\"0\" y=\"0\" width=\"100\" height=\"50\" orientation=\"bars\" valueMin=\"0\" valueMax=\"100\"\n"
            + "    valueInitial=\"40\" numInterDrawing=\"5\" numSubInterMoving=\"1\" colorBar=\"0000FF\" colorSelected=\"FF0000\"/>\n"
            + "</clip-doc>");
        SlideBar vol = (SlideBar) doc.findNode("vol");
        // The slide bar's text is its current value, between valueMin and valueMax.
        assertEquals("40", vol.getText());
        vol.setText("80");
        assertEquals("80", vol.getText());
        int[] px = paint(doc);
        // At a value of 80 out of 100, x = 65 falls in the selected colour and x = 85 in the plain
        // bar colour.
        assertEquals(0xFF0000, rgb(px, 65, 45));
        assertEquals(0x0000FF, rgb(px, 85, 45));
    }

    @Test
    void gridAndListLayoutsPlaceTheirChildren() throws Exception {
        DocumentView doc = parse("<clip-doc>\n"
            + "  <clip x=\"0\" y=\"0\" width=\"100\" height=\"40\" layout=\"grid:cols=2,rows=2,hgap=1,vgap=2\">\n"
            + "    <box id=\"g1\" width=\"5\" height=\"5\"/><box id=\"g2\" width=\"5\" height=\"5\"/>\n"
            + "    <box id=\"g3\" width=\"5\" height=\"5\"/>\n  </clip>\n"
            + "  <clip x=\"0\" y=\"50\" width=\"100\" height=\"60\" layout=\"list:vgap=3\">\n"
            + "    <box id=\"l1\" width=\"10\" height=\"10\"/><box id=\"l2\" width=\"10\" height=\"20\"/><box id=\"l3\" width=\"10\" height=\"5\"/>\n"
            + "  </clip>\n"
            + "  <clip x=\"0\" y=\"0\" width=\"100\" height=\"40\" layout=\"grid:rows=2\">\n"
            + "    <box id=\"r1\" width=\"5\" height=\"5\"/><box id=\"r2\" width=\"5\" height=\"5\"/>\n  </clip>\n"
            + "  <clip x=\"0\" y=\"0\" width=\"100\" height=\"40\" scrollToFocus=\"true\">\n"
            + "    <clip key=\"viewport\" x=\"0\" y=\"0\"><box id=\"content\" x=\"0\" y=\"0\" width=\"10\" height=\"30\"/></clip>\n"
            + "    <clip key=\"v-scroll\" id=\"vs\" x=\"90\" y=\"0\" width=\"10\" height=\"40\"/>\n"
            + "  </clip>\n</clip-doc>");
        // A 2 × 2 grid of 100 × 40 gives cells 50 × 20, and each child is offset by hgap 1 and
        // vgap 2 inside its cell: (1,2), (51,2) and (1,22).
        assertPos(doc, "g1", 1, 2);
        assertPos(doc, "g2", 51, 2);
        assertPos(doc, "g3", 1, 22);
        // The list stacks children with 3 pixels before each one: 3, 3 + 10 + 3 = 16, and 16 + 20
        // + 3 = 39.
        assertPos(doc, "l1", 0, 3);
        assertPos(doc, "l2", 0, 16);
        assertPos(doc, "l3", 0, 39);
        // a grid without cols has one column
        assertPos(doc, "r1", 0, 0);
        assertPos(doc, "r2", 0, 20);

        // the scroll bar hides while the content fits and shows again when it grows
        assertFalse(doc.findNode("vs").visible);
        doc.findNode("content").height = 80;
        // Layout has to run again before the new content height shows the scroll bar.
        doc.rootNode.layout();
        assertTrue(doc.findNode("vs").visible);
    }

    @Test
    void numericFormattedFieldTypesDigitsIntoItsFormats() throws Exception {
        // allowedFormats lists two formats separated by a comma: "###" and "##/##".
        DocumentView doc = parse("<clip-doc name=\"n\"><ui-numericFormatedInputField id=\"fecha\" x=\"0\" y=\"0\""
            + " width=\"100\" height=\"20\" maxChars=\"9\" allowedFormats=\"###,##/##\"/></clip-doc>");
        // The document is given a player surface before any key is forwarded to it.
        doc.setSurface(PlayerHarness.start());
        doc.focusNode("fecha");
        NumericInputField field = (NumericInputField) doc.findNode("fecha");
        // 1234 fits "##/##" and shows as 12/34; '#' and a fifth digit would fit no format and are
        // dropped; CLEAR then leaves 123.
        String[] shown = {"1", "12", "123", "12/34", "12/34", "12/34", "123"};
        int[] keys = {'1', '2', '3', '4', '#', '5', KeyCodes.clearKey};
        for (int i = 0; i < keys.length; i++) {
            doc.forwardKeyPress(keys[i]);
            assertEquals(shown[i], field.getValue());
        }
        doc.forwardKeyPress(KeyCodes.clearKey);
        // After one more CLEAR, 12 is half of "##/##", so the field keeps the DOWN key.
        assertTrue(doc.forwardKeyPress(-2), "DOWN kept by the half-typed 12");
        field.exitWhenInvalidFormat = true;
        assertFalse(doc.forwardKeyPress(-2), "DOWN left to the document");
        field.setValue("123456");
        doc.forwardKeyPress(KeyCodes.clearKey);
        // 123456 fits neither format, and CLEAR still removes its last digit.
        assertEquals("12345", field.getValue(), "CLEAR on digits that fit no format");
    }

    static void assertPos(DocumentView doc, String id, int x, int y) {
        Widget w = doc.findNode(id);
        // Comparing the two as one "x,y" string shows both coordinates in a failure, with the
        // widget id as the message.
        assertEquals(x + "," + y, w.x + "," + w.y, id);
    }
}
