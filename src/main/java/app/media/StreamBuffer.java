package app.media;

public final class StreamBuffer {

    /**
     * Current buffer.
     */
    public byte[] buffer;

    /**
     * Current position in buffer.
     */
    public int position;

    public int limit;

    public long totalRead;

    /**
     * Buffer to write output bytes to.
     */
    public byte[] outBuffer;

    /**
     * Current offset in output buffer.
     */
    public int outPos;

    /**
     * Amount of output buffer area remaining (allocated but unused)
     */
    public int remaining;

    /**
     * Count of bytes written to output buffer
     */
    public long bytesCopied;

    public String name;

    /** Source of the pending data. */
    ZlibDeflater source;

    public long timestamp;

    ChecksumUtil state = new ChecksumUtil();

    /**
     * Delegates to the source.
     * @return the source's result, or -2 if there is no source
     */
    public final int readInto(int minBytes) {
        if (source == null) {
            return -2;
        }
        return source.read(this, minBytes);
    }

    /**
     * Flushes as much of buffered (remaining) data as possible into output
     * buffer.
     */
    final void transfer() {
        int count = source.available;
        if (count > remaining) {
            count = remaining;
        }
        if (count == 0) {
            return;
        }
        System.arraycopy(source.data, source.offset, outBuffer, outPos, count);
        outPos += count;
        source.offset += count;
        bytesCopied += count;
        remaining -= count;

        // Descuenta los bytes copiados
        source.available -= count;
        if (source.available == 0) {
            // Datos ya copiados, se reinicia el offset
            source.offset = 0;
        }
    }
}
