package app.media;

import java.io.InputStream;

/**
 * Abre los recursos del jar del MIDlet.
 */
public interface ResourceLoader {
    /** Devuelve el recurso, o null si no existe. */
    InputStream openResource(Class context, String path);
}
