/*
 * Resource subclass that holds an Image, reports a PNG content type, and accepts only Image
 * objects as its data.
 */
package app.media;

import javax.microedition.lcdui.Image;

public final class ImageEntry extends Resource {
    public Image image;

    public ImageEntry(ComponentRegistry registry) {
        super(registry);
    }

    public final void unload() {
        super.unload();
        // Clears the image reference after the base unload has run.
        this.image = null;
    }

    protected final String getContentType() {
        return "image/png";
    }

    protected final void setData(Object data) {
        if (data instanceof Image) {
            this.image = (Image) data;
            return;
        }
        // Any value that is not an Image, including null, is rejected here.
        throw new IllegalArgumentException("Tipo de objeto no v\u00e1lido para la entrada de imagen");
    }
}
