package app.media;

/**
 * Recibe el resultado de un LoadTask: al abrir la conexión y al terminar la carga.
 */
public interface HttpListener {
    void handleResponse(LoadTask task);
}
