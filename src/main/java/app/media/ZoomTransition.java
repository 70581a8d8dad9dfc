/*
 * In reset, captures the pixels of the screen that zooms. Over ten steps, paint draws the other
 * screen full size and the captured pixels scaled to frame*10 percent, centred on it. reverse
 * flips the direction and the captured screen, so it must be called before reset to take effect.
 */
package app.media;

import javax.microedition.lcdui.Graphics;

/** Transición "zoom": la pantalla nueva crece desde el centro; al volver, la antigua se encoge hacia él. */
public final class ZoomTransition extends Transition {
    private boolean reverse;
    private int frame, width, height;
    private int[] pixels;

    public final void reset() {
        super.reset();
        width = oldScreen.getWidth();
        height = oldScreen.getHeight();
        // The buffer uses the old screen's size, and the new screen is read with that same size.
        pixels = new int[width * height];
        (reverse ? oldScreen : newScreen).getRGB(pixels, 0, width, 0, 0, width, height);
        frame = 0;
    }

    public final void step() {
        if (++frame >= 10) {
            finished = true;
        }
    }

    public final void paint(Graphics g) {
        // Example: frame 3 gives 30 percent, or 70 when reversed. With width 240, that gives w =
        // 72 or 168.
        int percent = reverse ? 100 - frame * 10 : frame * 10;
        int w = width * percent / 100, h = height * percent / 100;
        g.drawImage(reverse ? newScreen : oldScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // At 0 percent nothing is scaled or drawn.
        if (w > 0 && h > 0) {
            GraphicsContext.drawRGB(g, ImageUtils.scalePixels(pixels, width, height, w, h), 0, w, (width - w) / 2, (height - h) / 2, w, h, true);
        }
    }

    public final void setParameters(String params) {
        // The parameter string is ignored and the direction returns to forward.
        reverse = false;
    }

    public final void reverse() {
        reverse = !reverse;
    }

    public final void dispose() {
        pixels = null;
    }
}
