package app.media;

/** Lector XML que usa ClipParser; los tipos de evento son los de XmlPull (1 fin, 2 inicio, 3 cierre, 4 texto). */
public interface XmlReader {
    int next();

    int currentType();

    int peekType();

    void expect(int type, String namespace, String name);

    String getName();

    String getText();

    String getAttribute(String namespace, String name);
}
