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
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeUTF(text == null ? "" : text);
        dataoutputstream.writeInt(index);
        dataoutputstream.flush();
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        dataoutputstream.close();
        return abyte0;
    }
}
