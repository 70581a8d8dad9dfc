/*
 * Event carrying a received document, the URL it came from, a focus index and an overlay flag; the
 * constructor only stores its arguments.
 */
package app.media;

/**
 * Documento recibido, listo para mostrarse.
 */
public final class LoadDocumentEvent implements Event {
    public DocumentView document;
    public String url;
    public int focusIndex;
    public boolean overlay;

    public LoadDocumentEvent(DocumentView document, String url, int focusIndex, boolean overlay) {
        this.document = document;
        this.url = url;
        this.focusIndex = focusIndex;
        this.overlay = overlay;
    }
}
