/*
 * Event holding a URL to load with a focus index and flags, stored unchanged by the constructor.
 */
package app.media;

/**
 * Petición de carga de un URL.
 */
public final class LoadEvent implements Event {
    public String url;
    public int focusIndex;
    public int flags;

    public LoadEvent(String url, int focusIndex, int flags) {
        this.url = url;
        this.focusIndex = focusIndex;
        this.flags = flags;
    }
}
