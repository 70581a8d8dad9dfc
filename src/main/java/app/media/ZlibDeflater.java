package app.media;

/**
 * Compresor zlib detrás de StreamBuffer: escribe la entrada en bloques
 * "stored" (sin comprimir) con la cabecera zlib y la suma Adler-32 final.
 */
final class ZlibDeflater {
    /** Bytes pendientes de copiar a la salida. */
    int available;
    /**
     * Holds one stored block: a 5-byte header plus up to 65535 bytes of data.
     */
    byte[] data = new byte[65535 + 5];
    int offset;
    private boolean headerDone;
    private boolean finished;

    /**
     * Consume la entrada del buffer y genera datos zlib.
     * @param flush 4 para terminar el stream
     * @return 0 si sigue, 1 al terminar
     */
    int deflate(StreamBuffer strm, int flush) {
        if (!headerDone) {
            headerDone = true;
            strm.adler = 1L;
            // 0x78 0x01 is a valid zlib header, since 0x7801 = 30721 = 31 * 991. Adler-32 starts
            // at 1.
            data[0] = 0x78;
            data[1] = 0x01;
            available = 2;
            strm.transfer();
        }
        // A new block is built only after the previous one has been fully handed over, because
        // data is reused.
        while (strm.limit > 0 && strm.remaining > 0 && available == 0) {
            int len = Math.min(strm.limit, 65535);
            data[0] = 0;
            // LEN is little-endian, followed by its one's complement NLEN. For example, len 300
            // gives 2C 01 D3 FE.
            data[1] = (byte) len;
            data[2] = (byte) (len >> 8);
            data[3] = (byte) ~len;
            data[4] = (byte) (~len >> 8);
            System.arraycopy(strm.buffer, strm.position, data, 5, len);
            strm.adler = ChecksumUtil.update(strm.adler, strm.buffer, strm.position, len);
            strm.position += len;
            strm.limit -= len;
            strm.totalRead += len;
            available = len + 5;
            strm.transfer();
        }
        if (flush == 4 && strm.limit == 0 && available == 0 && !finished) {
            finished = true;
            long adler = strm.adler;
            // An empty final stored block, then Adler-32 big-endian. This is written once, after
            // all input is consumed.
            byte[] end = {1, 0, 0, (byte) 0xff, (byte) 0xff,
                    (byte) (adler >> 24), (byte) (adler >> 16), (byte) (adler >> 8), (byte) adler};
            System.arraycopy(end, 0, data, 0, end.length);
            available = end.length;
        }
        strm.transfer();
        // Returns 1 only once the trailer has been fully transferred.
        return finished && available == 0 ? 1 : 0;
    }
}
