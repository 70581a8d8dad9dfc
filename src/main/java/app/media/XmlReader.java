package app.media;

/** Lector XML que usa ClipParser; los tipos de evento son los de XmlPullParser (END_DOCUMENT, START_TAG, END_TAG, TEXT). */
public interface XmlReader {
    int next();

    int getEventType();

    /**
     * Throws unless the current event has this type, namespace and name.
     */
    void expect(int type, String namespace, String name);

    String getName();

    String getText();

    String getAttribute(String namespace, String name);
}
