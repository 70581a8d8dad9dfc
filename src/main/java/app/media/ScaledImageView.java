package app.media;

import javax.microedition.lcdui.Image;

public final class ScaledImageView extends Widget {
    private int cachedWidth;
    private int cachedHeight;
    private Image scaledImage;
    public int scaleMode;         // 0 = none, 1 = grayscale, 2 = tint
    public boolean smooth;
    private int cachedScale;      // opacity the pixels were built with
    public ImageEntry source;     // source frame entry
    private int scaledPixels[];

    public ScaledImageView() {
        smooth = true;
    }

    public final void layout() {
        super.layout();
        scaledImage = source.image;
        if (scaleMode != 0) {
            switch (scaleMode) {
                case 1: // '\001'
                    scaledImage = ImageUtils.toGrayscale(scaledImage);
                    break;

                case 2: // '\002'
                    scaledImage = ImageUtils.tintImage(scaledImage, 25);
                    break;
            }
        }
        cachedWidth = scaledImage.getWidth();
        cachedHeight = scaledImage.getHeight();
        cachedScale = 100;
    }

    public final void paint(GraphicsContext g) {
        if (width != cachedWidth || height != cachedHeight
                || super.resolveAlpha() != cachedScale)
            rescale();
        super.paint(g);
    }

    public final void paintContent(GraphicsContext g, Rect rectangle) {
        if (scaledPixels == null)
            g.drawImage(scaledImage, rectangle.x, rectangle.y, 20);
        else
            g.drawRGB(scaledPixels, 0, width, rectangle.x, rectangle.y, width, height, true);
    }

    public final void paintClipped(GraphicsContext g, Rect rectangle) {
        if (width != cachedWidth || height != cachedHeight
                || super.resolveAlpha() != cachedScale)
            rescale();
        super.paintClipped(g, rectangle);
    }

    public final void paintContentClipped(GraphicsContext g, Rect rectangle,
                                             Rect rectangle1) {
        int i = rectangle1.x - rectangle.x;
        int j = rectangle1.y - rectangle.y;
        if (scaledPixels == null) {
            g.drawRegion(scaledImage, i, j, rectangle1.width,
                    rectangle1.height, 0, rectangle1.x, rectangle1.y, 20);
        } else {
            int k = j * width + i;
            g.drawRGB(scaledPixels, k, width, rectangle1.x, rectangle1.y,
                    rectangle1.width, rectangle1.height, true);
        }
    }

    private void rescale() {
        int alpha = super.resolveAlpha();
        int srcWidth = scaledImage.getWidth();
        int srcHeight = scaledImage.getHeight();
        if (width == srcWidth && height == srcHeight && alpha == 100) {
            scaledPixels = null;
            return;
        }

        int i = width * height;
        int j = i + width;
        if (scaledPixels == null || j != scaledPixels.length)
            scaledPixels = new int[j];

        if (width == srcWidth && height == srcHeight) {
            //오리지널로 유지
            ImageUtils.readPixels(scaledImage, scaledPixels);
        } else {
            //크기변환
            if (smooth)
                ImageUtils.drawTiled(scaledImage, scaledPixels, width, height);
            else
                ImageUtils.tilePixels(scaledPixels, width, height, scaledImage);
        }
        cachedWidth = width;
        cachedHeight = height;

        ImageUtils.setOpacity(scaledPixels, alpha);
        cachedScale = alpha;
    }

    public final void reset() {
        super.reset();
        source = null;
        scaledPixels = null;
    }
}
