/*
 * Unchecked exception type, constructible with or without a message.
 */
package app.media;

public final class AppRuntimeException extends RuntimeException {
    public AppRuntimeException() {
    }

    public AppRuntimeException(String msg) {
        super(msg);
    }
}
