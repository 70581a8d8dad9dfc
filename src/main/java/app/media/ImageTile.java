/*
 * Fills a widget's content rectangle by tiling its source image into an ARGB pixel buffer and
 * drawing it with alpha.
 */
package app.media;

/** Imagen en mosaico (image-tile): rellena sus límites repitiendo la imagen. */
public final class ImageTile extends Widget {
    public ImageEntry source;
    private int[] pixels;

    protected void paintContent(GraphicsContext g, Rect mar) {
        // The tiled buffer is kept between paints and rebuilt only when the area's pixel count
        // changes.
        if (pixels == null || pixels.length != mar.width * mar.height) {
            ImageUtils.tilePixels(pixels = new int[mar.width * mar.height], mar.width, mar.height, source.image);
        }
        g.drawRGB(pixels, 0, mar.width, mar.x, mar.y, mar.width, mar.height, true);
    }

    /**
     * The mask is not used; the whole area is drawn.
     */
    protected void paintContentClipped(GraphicsContext g, Rect mar, Rect mask) {
        paintContent(g, mar);
    }
}
