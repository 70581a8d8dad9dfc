/*
 * Provides a fixed-size offscreen surface in one of two modes. A fill value of 0x80000000 keeps
 * raw pixel ints in an array; any other value draws into a mutable Image filled with that colour.
 * drawText and copyPixels test the same value to pick the backing store, and isLuhnValid is a
 * standalone checksum helper.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer {
    private int width;
    private int height;
    private int fillColor;
    private Image image;
    private int pixels[];

    public ImageBuffer(int w, int h, int color) {
        width = w;
        height = h;
        fillColor = color;
        if (color == 0x80000000) {
            image = null;
            pixels = new int[w * (h + 1)];
        } else {
            pixels = null;
            image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            g.setColor(fillColor);
            g.fillRect(0, 0, width, height);
        }
    }

    public final synchronized void drawText(char ac[], BitmapFont f, int i, int j, int k, int l, int i1, int j1,
                               int k1, int l1, int i2, int j2, int k2, boolean flag, int l2) {
        // Text is drawn only for fonts without a native font; for any other font the call does
        // nothing.
        if (f.nativeFont == null) {
            if (fillColor == 0x80000000)
                f.renderInto(pixels, width, height, ac, 0, j1, k1, l1, i2, 0, 1, flag);
            else {
                f.drawWrapped(image.getGraphics(), ac, 0, 0, 0, Graphics.TOP | Graphics.LEFT, j1, k1, l1, i2, 0, 1, flag);
            }
        }
        return;

    }

    public final synchronized void copyPixels(int ai[], int i, int j, int k, int l, int i1, int j1) {
        Image image1 = image;
        if (fillColor == 0x80000000) {
            // Copies an i1 by j1 block from the top-left corner into ai with scan length j, and
            // empty sizes return at once. A 2 by 3 copy with scan length 4 passes the bounds check
            // when ai holds at least 2 + 2 * 4 = 10 ints.
            if (i1 <= 0 || j1 <= 0)
                return;
            if (i1 + 0 + (j1 - 1) * j < 0 || i1 + 0 + (j1 - 1) * j > ai.length)
                throw new ArrayIndexOutOfBoundsException();
            int l1;
            if ((l1 = i1 + 0) > width)
                throw new IllegalArgumentException();
            int i2;
            if ((i2 = j1 + 0) > height)
                throw new IllegalArgumentException();
            for (int k2 = 0; k2 < l1; k2++) {
                for (int l2 = 0; l2 < i2; l2++) {
                    int i3 = k2 + l2 * width;
                    ai[0 + k2 + l2 * j] = pixels[i3];
                }

            }

        } else {
            image1.getRGB(ai, 0, j, 0, 0, i1, j1);
        }
    }

    public ImageBuffer() {
    }

    /**
     * Runs the Luhn check from the rightmost digit, doubling every second digit and folding
     * results over 9 by subtracting 9. "18" gives 8 + 2 = 10, which is valid. An empty string sums
     * to 0 and passes, and a non-digit throws NumberFormatException.
     */
    public static boolean isLuhnValid(String s) {
        boolean flag = false;
        int j = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            int k = Integer.parseInt(s.substring(i, i + 1));
            if (flag && (k <<= 1) > 9)
                k = k % 10 + 1;

            j += k;
            flag = !flag;
        }

        return j % 10 == 0;
    }
}
