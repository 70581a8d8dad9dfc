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

    /** Deflater that holds the pending data. */
    ZlibDeflater deflater;

    /** Adler-32 checksum of the input so far. */
    public long adler;

    /**
     * Delegates to the deflater.
     * @param flush 4 to finish the stream
     * @return the deflater's result, or -2 if there is no deflater
     */
    public final int deflate(int flush) {
        if (deflater == null) {
            return -2;
        }
        return deflater.deflate(this, flush);
    }

    /**
     * Flushes as much of buffered (remaining) data as possible into output
     * buffer.
     */
    final void transfer() {
        // Copies at most what fits in the output. For example, with 100 bytes available and 30
        // remaining, 30 bytes are copied and 70 stay pending.
        int count = deflater.available;
        if (count > remaining) {
            count = remaining;
        }
        if (count == 0) {
            return;
        }
        System.arraycopy(deflater.data, deflater.offset, outBuffer, outPos, count);
        outPos += count;
        deflater.offset += count;
        bytesCopied += count;
        remaining -= count;

        // Descuenta los bytes copiados
        deflater.available -= count;
        // Once the pending data is drained, the offset is reset so the next data starts at the
        // front of the deflater's array.
        if (deflater.available == 0) {
            // Datos ya copiados, se reinicia el offset
            deflater.offset = 0;
        }
    }
}
