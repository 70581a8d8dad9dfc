/*
 * Wraps an lcdui Graphics and shifts each drawing and clip call by its own accumulated offset,
 * kept apart from the Graphics object's own translation. getClipX and getClipY subtract that
 * offset, so callers read the clip in the same coordinates they draw in. The wrapper also holds
 * the current BitmapFont, creating the default font when none is set, and draws text with it.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Envoltorio de Graphics con traslación propia y la BitmapFont actual. */
public final class GraphicsContext {
    public Graphics graphics;
    /**
     * translate only adds to these offsets, so undoing a shift means translating by the negated
     * amounts.
     */
    public int translateX, translateY;
    private BitmapFont font;

    /**
     * Leaves graphics null; setGraphics must supply one before any drawing or clip call.
     */
    public GraphicsContext() {
    }

    public GraphicsContext(Graphics g) {
        graphics = g;
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void translate(int x, int y) {
        translateX += x;
        translateY += y;
    }

    public int getClipX() {
        return graphics.getClipX() - translateX;
    }

    public int getClipY() {
        return graphics.getClipY() - translateY;
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x + translateX, y + translateY, w, h);
    }

    /**
     * Unlike setClip, which replaces the clip, this intersects it with the current one.
     */
    public void clipTo(int x, int y, int w, int h) {
        graphics.clipRect(x + translateX, y + translateY, w, h);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + translateX, y + translateY, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x + translateX, y + translateY, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x + translateX, y + translateY, anchor);
    }

    /**
     * Only the destination is shifted; the source region stays in image coordinates.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(src, xSrc, ySrc, w, h, transform, x + translateX, y + translateY, anchor);
    }

    public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        drawRGB(graphics, rgb, off, scan, x + translateX, y + translateY, w, h, alpha);
    }

    /** Graphics.drawRGB por medio de una imagen: el de MicroEmulator 2.0.4 no mezcla el alfa ni recorta. */
    static void drawRGB(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        // An empty area draws nothing, and createRGBImage rejects non-positive sizes.
        if (w <= 0 || h <= 0) return;
        int[] px = new int[w * h];
        // Copies the h rows out of the strided source into a tight buffer w wide. For example,
        // w=3, h=2, scan=5, off=1 takes source indexes 1..3 and 6..8.
        for (int row = 0; row < h; row++) {
            System.arraycopy(rgb, off + row * scan, px, row * w, w);
        }
        g.drawImage(Image.createRGBImage(px, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void setFont(BitmapFont f) {
        font = f;
    }

    public BitmapFont getFont() {
        // A null font, including after setFont(null), is replaced by BitmapFont.createDefault()
        // and kept for later calls.
        return font != null ? font : (font = BitmapFont.createDefault());
    }

    /** Dibuja una línea de texto con la fuente actual; charSpacing se suma a cada avance, el último argumento no se usa. */
    public void drawChars(char[] text, int off, int len, int x, int y, int anchor, int charSpacing, int unused) {
        BitmapFont f = getFont();
        if (f.isSystemFont() && (anchor & Graphics.VCENTER) != 0) {
            // lcdui no admite VCENTER para texto; quien lo pasa (ChoiceView) ya da la línea superior
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // The offset is applied here because drawBuffered draws on the raw Graphics.
        f.drawBuffered(graphics, text, off, len, x + translateX, y + translateY, anchor, charSpacing);
    }
}
