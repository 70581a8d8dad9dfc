/*
 * Defines a final class with no fields and an empty public constructor.
 */
package app.media;

public final class EmptyHolder {

    public EmptyHolder() {
    }
}
