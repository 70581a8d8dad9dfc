/*
 * Splits a MIME multipart stream into parts, and the getters describe the current one. Each
 * nextPart call reads one part's header lines up to a blank line, then its body, either by
 * Content-Length or by scanning for CRLF plus boundary. The first call skips the preamble up to
 * the opening boundary line. A closing boundary ending in "--" makes the following call return
 * false.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Lector de cuerpos MIME multipart, parte a parte, con el separador tomado del
 * parámetro boundary del tipo de contenido.
 */
public final class MultipartReader {
    private final InputStream in;
    private final String boundary;
    private final byte[] delimiter;
    private boolean started;
    private boolean finished;
    private Hashtable headers;
    private byte[] body;

    public MultipartReader(InputStream in, String contentType) {
        this.in = in;
        String b = "";
        // The parameter is found in a lowercased copy, cut at ';' and unquoted, so boundary="abc"
        // gives "--abc"; without the parameter the boundary is just "--".
        int i = contentType.toLowerCase().indexOf("boundary=");
        if (i >= 0) {
            b = contentType.substring(i + 9);
            int end = b.indexOf(';');
            if (end >= 0) {
                b = b.substring(0, end);
            }
            b = b.trim();
            if (b.length() > 1 && b.charAt(0) == '"') {
                b = b.substring(1, b.length() - 1);
            }
        }
        boundary = "--" + b;
        // Includes the CRLF before each boundary line, so scanned bodies exclude it.
        delimiter = ("\r\n" + boundary).getBytes();
    }

    /**
     * Avanza a la siguiente parte.
     * @return false tras el separador final
     */
    public boolean nextPart() throws IOException {
        if (!started) {
            started = true;
            String line;
            do {
                if ((line = readLine()) == null) {
                    finished = true;
                }
            } while (!finished && !line.startsWith(boundary));
            finished = finished || line.startsWith(boundary + "--");
        }
        if (finished) {
            headers = null;
            body = null;
            return false;
        }
        headers = new Hashtable();
        String line;
        while ((line = readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are trimmed and lowercased; a repeated header keeps its last value.
                headers.put(line.substring(0, colon).trim().toLowerCase(),
                        line.substring(colon + 1).trim());
            }
        }
        if (line == null) {
            throw new IOException("Multipart truncado");
        }
        String length = getHeader("Content-Length");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (length != null) {
            byte[] data = new byte[Integer.parseInt(length.trim())];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            if (off < data.length) {
                throw new IOException("Multipart truncado");
            }
            out.write(data, 0, data.length);
            // The CRLF after the body reads as an empty line first; the boundary line after it
            // decides whether more parts follow.
            do {
                line = readLine();
            } while (line != null && !line.startsWith(boundary));
        } else {
            int matched = 0;
            int c;
            while (matched < delimiter.length && (c = in.read()) != -1) {
                if (c == (delimiter[matched] & 0xff)) {
                    matched++;
                } else {
                    out.write(delimiter, 0, matched);
                    // A mismatch flushes the matched prefix as data, and only a CR restarts
                    // matching. With delimiter CRLF--abc, "hi\r\n--abc" writes 'h' and 'i' and
                    // stops after the seven delimiter bytes.
                    matched = c == (delimiter[0] & 0xff) ? 1 : 0;
                    if (matched == 0) {
                        out.write(c);
                    }
                }
            }
            String rest = matched < delimiter.length ? null : readLine();
            // Rebuilds the boundary line from its rest, where "--" marks the last part. End of
            // stream right after the delimiter counts as closing; end of stream before it leaves
            // line null.
            line = matched < delimiter.length ? null : boundary + (rest == null ? "--" : rest);
        }
        if (line == null) {
            throw new IOException("Multipart truncado");
        }
        finished = line.startsWith(boundary + "--");
        body = out.toByteArray();
        return true;
    }

    public String getPartType() {
        return getHeader("Content-Type");
    }

    /** @return la cabecera de la parte actual (sin distinguir mayúsculas), o null */
    public String getHeader(String name) {
        return headers == null ? null : (String) headers.get(name.toLowerCase());
    }

    /** @return el Content-Length de la parte, o el tamaño de su cuerpo */
    public int getLength() {
        String length = getHeader("Content-Length");
        // Requires a current part, because body is null before the first successful nextPart and
        // after it returns false.
        return length != null ? Integer.parseInt(length.trim()) : body.length;
    }

    public byte[] getBody() {
        return body;
    }

    public InputStream getPartStream() {
        return new ByteArrayInputStream(body);
    }

    /**
     * Each byte becomes one char with no charset decoding; a trailing CR is dropped, and null
     * means end of stream with nothing read.
     */
    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) == '\r') {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }
}
