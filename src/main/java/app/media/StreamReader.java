package app.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contract for turning an input stream into an object under a load task.
 */
public interface StreamReader {
    public abstract void loadSettings();

    /**
     * The result is an untyped Object, so callers must cast it.
     */
    public abstract Object read(InputStream inputstream, LoadTask loadtask) throws IOException, LoadException;
}
