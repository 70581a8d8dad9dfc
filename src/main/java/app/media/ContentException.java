package app.media;

/** Error en el contenido de un documento (.mcd). */
public class ContentException extends AppException {
    /**
     * Used for errors in a document's content rather than in loading it.
     */
    public ContentException(String message) {
        super(message);
    }
}
