package app.media;

/**
 * Libera la memoria de los documentos antes de procesar uno nuevo: todos, o solo
 * las capas más profundas.
 */
public final class ReleaseMemoryEvent implements Event {
    /**
     * True releases every document; false only the deepest layers.
     */
    public boolean allDocuments;

    public ReleaseMemoryEvent(boolean allDocuments) {
        this.allDocuments = allDocuments;
    }
}
