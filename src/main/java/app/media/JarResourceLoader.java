/*
 * Opens classpath resources relative to the given class, making any path absolute by adding a
 * leading slash.
 */
package app.media;

import java.io.InputStream;

/**
 * Implementación de ResourceLoader sobre Class.getResourceAsStream.
 */
public final class JarResourceLoader implements ResourceLoader {
    public InputStream openResource(Class context, String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return context.getResourceAsStream(path);
    }
}
