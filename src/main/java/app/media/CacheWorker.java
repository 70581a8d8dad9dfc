package app.media;

/**
 * Hilo de trabajo en segundo plano de la caché; nada le encarga trabajo todavía.
 */
final class CacheWorker extends Thread {
    public void run() {
    }
}
