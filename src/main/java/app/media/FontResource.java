package app.media;

/** Fuente de mapa de bits de la librería de un documento (lib-font). */
public final class FontResource extends Resource {
    /** Se puede liberar cuando el documento deja de mostrarse. */
    public boolean free = true;
    /** Se registra en FontCache (y queda en uso). */
    public boolean register;
    public BitmapFont font;

    public FontResource(ComponentRegistry registry) {
        super(registry);
    }

    protected String getContentType() {
        return "application/vnd.syravik.multimedia-bitmap-font";
    }

    protected void setData(Object data) {
        // Data that is not a BitmapFont throws ClassCastException.
        font = (BitmapFont) data;
        if (register) {
            FontCache.getInstance().put(font);
        }
    }

    /**
     * Only this reference is dropped. A font put into FontCache by setData is not removed here.
     */
    public void unload() {
        super.unload();
        font = null;
    }
}
