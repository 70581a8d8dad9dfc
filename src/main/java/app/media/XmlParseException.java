package app.media;

/** Error de lectura o de formato de un documento XML (no comprobada). */
public class XmlParseException extends RuntimeException {
    public XmlParseException(String message) {
        super(message);
    }
}
