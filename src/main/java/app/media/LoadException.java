package app.media;

/**
 * Error de carga de un recurso.
 * Códigos: 0 otro error, 1 esquema de URI no reconocido, 2 recurso no encontrado.
 */
public class LoadException extends AppException {
    /**
     * Stays 0 ("other error") unless the code constructor is used.
     */
    public int code;
    /**
     * Set only by the cause constructor.
     */
    public Throwable cause;

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, int code) {
        super(message);
        this.code = code;
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
        this.cause = cause;
    }
}
