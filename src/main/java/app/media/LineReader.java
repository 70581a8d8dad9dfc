package app.media;

import java.io.IOException;
import java.io.Reader;

/**
 * Lee un texto línea a línea (separadas por \n; se quita el \r final).
 */
public final class LineReader {
    private final Reader in;

    public LineReader(Reader in) {
        this.in = in;
    }

    /** @return la siguiente línea, o null al final del texto */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        if (c == -1 && line.length() == 0) {
            return null;
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') {
            line.setLength(len - 1);
        }
        return line.toString();
    }
}
