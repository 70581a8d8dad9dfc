package app.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PersistedKey {
    int index = -1;
    String text;

    public PersistedKey() {
    }

    public PersistedKey(String key, int index) {
        this.text = key;
        this.index = index;
    }

    public final boolean equals(Object obj) {
        return this.text.equals(obj);
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(text == null ? "" : text);
        out.writeInt(index);
        out.flush();
        byte data[] = bytes.toByteArray();
        out.close();
        return data;
    }
}
