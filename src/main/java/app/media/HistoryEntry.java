/*
 * Holds a URL with a focus index that defaults to -1, and serializes them as a UTF string followed
 * by an int.
 */
package app.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HistoryEntry {
    int focusIndex = -1;
    String url;

    public HistoryEntry() {
    }

    public HistoryEntry(String url, int focusIndex) {
        this.url = url;
        this.focusIndex = focusIndex;
    }

    public final boolean equals(Object obj) {
        return this.url.equals(obj);
    }

    /**
     * A null url is written as an empty string; url "ab" with index 3 gives the bytes 00 02 61 62
     * 00 00 00 03.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(url == null ? "" : url);
        out.writeInt(focusIndex);
        out.flush();
        byte data[] = bytes.toByteArray();
        out.close();
        return data;
    }
}
