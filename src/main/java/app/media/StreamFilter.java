package app.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream que delega en otro stream de origen.
 */
public abstract class StreamFilter extends InputStream {
    protected InputStream source;

    protected StreamFilter(InputStream source) {
        this.source = source;
    }

    public void close() throws IOException {
        source.close();
    }
}
