package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CacheRecord {
    protected String uri;
    private String type;
    private String date;
    private byte[] data;
    private String tag;
    public String block = "default";
    short priority = 1;

    /**
     * Builds the marker prefix, block, '!', priority; a null block becomes "default".
     * encodeTag("menu", 3) gives the prefix then "menu!3", which parseTag splits back.
     */
    public static String encodeTag(String block, short priority) {
        return new StringBuffer("\u00ac").append(block == null ? "default" : block).append('!').append(priority).toString();
    }

    CacheRecord() {
    }

    CacheRecord(String uri, String type, String date, String tag, byte[] data) {
        this.uri = uri;
        this.type = type;
        this.date = date;
        this.data = data;
        parseTag(tag);
    }

    /**
     * Equal when uri matches and payloads have the same length; the bytes are not compared. Both
     * records need a non-null uri and data.
     */
    public final boolean equals(Object other) {
        if (other instanceof CacheRecord) {
            CacheRecord o = (CacheRecord) other;
            return this.uri.equals(o.uri) && this.data.length == o.data.length;
        }
        return false;
    }

    public final String toString() {
        return new StringBuffer("[").append("uri=").append(this.uri).append(",type=").append(this.type).append(",date=").append(this.date).append(",tag=").append(this.tag).append(",block=").append(this.block).append(",priority=").append(this.priority).append(",length=").append(this.data.length).append("]").toString();
    }

    /**
     * Four writeUTF strings (two-byte length plus modified UTF-8), then raw data with no length;
     * fromBytes takes every remaining byte as data. Null strings are written empty.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(estimateSize());
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(this.uri == null ? "" : this.uri);
        dos.writeUTF(this.type == null ? "" : this.type);
        dos.writeUTF(this.date == null ? "" : this.date);
        dos.writeUTF(this.tag == null ? "" : this.tag);
        if (this.data != null) {
            dos.write(this.data);
        }
        dos.flush();
        byte[] result = bos.toByteArray();
        dos.close();
        return result;
    }

    public final void fromBytes(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        this.uri = dis.readUTF();
        this.type = dis.readUTF();
        this.date = dis.readUTF();
        // Empty type and date come back as null; uri and tag stay empty strings.
        this.type = this.type.length() == 0 ? null : this.type;
        this.date = this.date.length() == 0 ? null : this.date;
        parseTag(dis.readUTF());
        this.data = new byte[dis.available()];
        dis.read(this.data);
        dis.close();
    }

    /**
     * Block and priority change only for tags that start with the marker and are longer than it.
     * Otherwise, and for an empty or unparseable priority, the current values remain.
     */
    private void parseTag(String tag) {
        this.tag = tag;
        if (tag != null && tag.startsWith("\u00ac") && tag.length() > "\u00ac".length()) {
            int pos = tag.indexOf('!');
            if (pos != -1) {
                this.block = tag.substring(1, pos);
                String rest = tag.substring(pos + 1);
                if (rest.length() > 0) {
                    try {
                        this.priority = Short.parseShort(rest);
                    } catch (NumberFormatException e) {
                        // keep the default priority
                    }
                }
                return;
            }
            this.block = tag.substring(1);
        }
    }

    /**
     * Equals the toBytes length, since utf8Length counts each string's two-byte prefix.
     */
    public final int estimateSize() {
        int size = StringUtil.utf8Length(this.uri == null ? "" : this.uri);
        size += StringUtil.utf8Length(this.type == null ? "" : this.type);
        size += StringUtil.utf8Length(this.date == null ? "" : this.date);
        size += StringUtil.utf8Length(this.tag == null ? "" : this.tag);
        return size + (this.data == null ? 0 : this.data.length);
    }

    public final String getDate() {
        return this.date;
    }

    public final String getType() {
        return this.type;
    }

    public final byte[] getData() {
        return this.data;
    }
}
