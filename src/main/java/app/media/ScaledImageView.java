/*
 * Shows a library image, optionally grayscale or tinted, stretched or tiled to the widget's bounds
 * and faded to the resolved opacity. layout prepares the filtered image and records the image's
 * own size and full opacity as the cached state. Each paint compares the current size and opacity
 * with that cache and rebuilds the pixel buffer only when they differ. While no buffer exists, the
 * filtered image is drawn directly.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScaledImageView extends Widget {
    private int cachedWidth;
    private int cachedHeight;
    private Image filteredImage;
    public int filter;            // 0 = none, 1 = grayscale, 2 = tint
    public boolean resize;        // true scales the image to the bounds, false tiles it
    private int cachedAlpha;      // opacity the pixels were built with
    public ImageEntry source;     // library image entry (ref)
    private int scaledPixels[];

    public ScaledImageView() {
        resize = true;
    }

    public final void layout() {
        super.layout();
        // Requires source to be set; a filter value other than 1 or 2 keeps the image unchanged.
        filteredImage = source.image;
        if (filter != 0) {
            switch (filter) {
                case 1:
                    filteredImage = ImageUtils.toGrayscale(filteredImage);
                    break;

                case 2:
                    filteredImage = ImageUtils.tintImage(filteredImage, 25);
                    break;
            }
        }
        cachedWidth = filteredImage.getWidth();
        cachedHeight = filteredImage.getHeight();
        // Because the cache holds the image's own size and opacity 100, a view whose bounds match
        // the image and whose opacity is 100 skips rescale on paint.
        cachedAlpha = 100;
    }

    public final void paint(GraphicsContext g) {
        if (width != cachedWidth || height != cachedHeight
                || super.resolveAlpha() != cachedAlpha)
            rescale();
        super.paint(g);
    }

    public final void paintContent(GraphicsContext g, Rect mar) {
        if (scaledPixels == null)
            g.drawImage(filteredImage, mar.x, mar.y, Graphics.TOP | Graphics.LEFT);
        else
            g.drawRGB(scaledPixels, 0, width, mar.x, mar.y, width, height, true);
    }

    public final void paintClipped(GraphicsContext g, Rect mask) {
        if (width != cachedWidth || height != cachedHeight
                || super.resolveAlpha() != cachedAlpha)
            rescale();
        super.paintClipped(g, mask);
    }

    public final void paintContentClipped(GraphicsContext g, Rect mar,
                                             Rect mask) {
        int dx = mask.x - mar.x;
        int dy = mask.y - mar.y;
        if (scaledPixels == null) {
            g.drawRegion(filteredImage, dx, dy, mask.width,
                    mask.height, Sprite.TRANS_NONE, mask.x, mask.y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The clip's offset inside the content picks the start of the buffer. Content at (10,
            // 20), clip at (15, 30) and width 40 give offset 10 * 40 + 5 = 405.
            int offset = dy * width + dx;
            g.drawRGB(scaledPixels, offset, width, mask.x, mask.y,
                    mask.width, mask.height, true);
        }
    }

    private void rescale() {
        int alpha = super.resolveAlpha();
        int srcWidth = filteredImage.getWidth();
        int srcHeight = filteredImage.getHeight();
        // A matching size at full opacity needs no buffer, so painting falls back to the image
        // itself.
        if (width == srcWidth && height == srcHeight && alpha == 100) {
            scaledPixels = null;
            return;
        }

        int count = width * height;
        int length = count + width;
        // The buffer is reused while its length fits the current bounds, and it holds one row
        // beyond width * height.
        if (scaledPixels == null || length != scaledPixels.length)
            scaledPixels = new int[length];

        if (width == srcWidth && height == srcHeight) {
            // same size: keep the pixels
            ImageUtils.readPixels(filteredImage, scaledPixels);
        } else {
            // other size: scale or tile
            if (resize)
                ImageUtils.scaleImage(filteredImage, scaledPixels, width, height);
            else
                ImageUtils.tilePixels(scaledPixels, width, height, filteredImage);
        }
        cachedWidth = width;
        cachedHeight = height;

        // Opacity is applied last, to the freshly filled buffer, and recorded so later paints skip
        // rebuilding while it holds.
        ImageUtils.setOpacity(scaledPixels, alpha);
        cachedAlpha = alpha;
    }

    public final void reset() {
        super.reset();
        source = null;
        scaledPixels = null;
    }
}
