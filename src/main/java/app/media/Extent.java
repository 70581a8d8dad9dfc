/*
 * Mutable width and height pair, stored as passed without checks.
 */
package app.media;

/**
 * Tamaño: ancho y alto.
 */
public final class Extent {
    public int width;
    public int height;

    public Extent(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
