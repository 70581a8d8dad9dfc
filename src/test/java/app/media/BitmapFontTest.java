/*
 * Loads the bundled dejavusans12.mbf font through GenericFontLoadHandler and checks its metrics,
 * how GraphicsContext anchors text, FontCache lookup, measured sizes and wrapped or clipped
 * drawing. Each check renders into a white image and inspects the bounding box of non-white
 * pixels.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import com.syravik.micro.gui.font.GenericFontLoadHandler;

/** The shipped .mbf font through the font loader, GraphicsContext and FontCache. */
class BitmapFontTest {
    private static BitmapFont load() throws Exception {
        MicroEmuTestSupport.init();
        // The loader is given a null task.
        return (BitmapFont) new GenericFontLoadHandler().read(
                BitmapFontTest.class.getResourceAsStream("/fonts/dejavusans12.mbf"), null);
    }

    /** Bounding box {minX, minY, maxX, maxY} of the non-white pixels. */
    private static int[] inked(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // The box starts inverted, so an image with no ink keeps maxX and maxY at -1.
        int[] box = {w, h, -1, -1};
        for (int i = 0; i < px.length; i++) {
            // Only the RGB bits are compared with white, so alpha is ignored.
            if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w);
                box[3] = Math.max(box[3], i / w);
            }
        }
        return box;
    }

    @Test
    void mbfFontLoadsAndDrawsTextThroughGraphics2() throws Exception {
        BitmapFont font = load();
        assertEquals(12, font.getSize());
        assertEquals(14, font.getBaseline());
        Image img = Image.createImage(80, 30);
        GraphicsContext g = new GraphicsContext(img.getGraphics());
        // The translation moves drawing at (0,0) to (5,3). The ink must start there, stay inside
        // the text width and stay within the 14-pixel line.
        g.translate(5, 3);
        g.setFont(font);
        g.drawChars("Año".toCharArray(), 0, 3, 0, 0, Graphics.TOP | Graphics.LEFT, 0, 0);
        int[] box = inked(img);
        assertTrue(box[0] >= 5 && box[1] >= 3 && box[2] < 5 + font.stringWidth("Año".toCharArray(), 0, 3)
                && box[3] < 3 + 14, "text inside its cell");

        // a substring anchored BOTTOM|HCENTER is centred on the anchor, above it
        img = Image.createImage(80, 30);
        g.setGraphics(img.getGraphics());
        // Offset 3 and length 3 select "Año". The anchor (70,25) plus the translation kept on the
        // reused context gives (75,28).
        g.drawChars("xxxAño".toCharArray(), 3, 3, 70, 25, Graphics.BOTTOM | Graphics.HCENTER, 0, 0);
        int half = font.stringWidth("Año".toCharArray(), 0, 3) / 2;
        box = inked(img);
        // Horizontally the ink lies within half the text width of x 75. Vertically it lies in the
        // 14 rows just above y 28.
        assertTrue(box[0] >= 75 - half - 1 && box[2] <= 75 + half && box[1] >= 28 - 14 && box[3] < 28, "centred on (75,28)");
    }

    @Test
    void cachedFontDerivesAndWrapsLines() throws Exception {
        BitmapFont font = load();
        FontCache.getInstance().put(font);
        // The cache is asked for size 16 although the loaded font is size 12, and must still
        // return a font.
        assertNotNull(FontCache.getInstance().get("DejaVuSans", 0, 16));
        char[] ab = "ab".toCharArray();
        // A leading newline does not widen the result: the width equals that of "ab" alone.
        assertEquals(font.stringWidth(ab, 0, 2), font.measure("\nab", 200, -1, 0, 0, false).width);
        // Eleven lines at the 14-pixel line height give 154.
        assertEquals(11 * 14, font.measure("a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk", 200, -1, 0, 0, false).height);

        // a right-aligned wrapped line ends at the box's right edge
        Image img = Image.createImage(80, 30);
        font.drawWrapped(img.getGraphics(), ab, 0, 70, 0, Graphics.TOP | Graphics.RIGHT, 60, 30, 0, 0, 0, 0, true);
        int[] box = inked(img);
        // With the TOP|RIGHT anchor at x 70, the ink must end between x 67 and 70.
        assertTrue(box[2] <= 70 && box[2] >= 67 && box[0] >= 70 - font.stringWidth(ab, 0, 2), "ends at x 70");
    }

    @Test
    void oneLineBoxesKeepTheTextInside() throws Exception {
        BitmapFont font = load();
        // a box one line tall measures one line, also when the text starts with a newline
        assertEquals(14, font.measure("\nab", 200, 14, 0, 0, false).height);

        // into a buffer taller than the box only the lines that fit are copied
        int[] out = new int[100 * 40];
        font.renderInto(out, 100, 40, "a\nb".toCharArray(), 0, 100, 14, 0, 0, 0, 1, false);
        // Row 14 starts at index 14 * 100, so from there on every pixel must stay 0.
        for (int i = 14 * 100; i < out.length; i++) {
            assertEquals(0, out[i], "nothing below the first line");
        }

        // justified with character spacing, the line ends at the box's right edge
        Image img = Image.createImage(100, 30);
        font.drawWrapped(img.getGraphics(), "abcde".toCharArray(), 0, 0, 0, Graphics.TOP | Graphics.LEFT, 60, 30, 0, 3, 0, 3, true);
        int[] box = inked(img);
        // Justified with spacing, the ink must end within five pixels before x 60.
        assertTrue(box[2] < 60 && box[2] >= 55, "ends before x 60: " + box[2]);
    }

    @Test
    void systemFontAcceptsVcenter() {
        MicroEmuTestSupport.init();
        Image img = Image.createImage(80, 30);
        GraphicsContext g = new GraphicsContext(img.getGraphics());
        g.setFont(BitmapFont.createDefault());
        // The default system font is drawn with a VCENTER anchor. Ink past x 2 shows that the text
        // was drawn.
        g.drawChars("Hola".toCharArray(), 0, 4, 2, 15, Graphics.LEFT | Graphics.VCENTER, 0, 0);
        assertTrue(inked(img)[2] > 2);
    }
}
