package app.media;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream de salida que comprime en formato zlib a través de StreamBuffer.
 */
public final class CompressingStream extends OutputStream {
    private final OutputStream out;
    private final StreamBuffer strm = new StreamBuffer();
    private final byte[] buf = new byte[512];

    /**
     * @param level nivel de compresión (-1 por defecto); se escriben bloques sin comprimir
     */
    public CompressingStream(OutputStream out, int level) {
        this.out = out;
        // The level argument is not stored anywhere.
        strm.deflater = new ZlibDeflater();
    }

    public void write(int b) throws IOException {
        // A single byte is wrapped in a one-byte array and goes through the same path.
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        strm.buffer = b;
        strm.position = off;
        strm.limit = len;
        // The caller's array is used directly and is fully drained before write returns.
        drain(0);
    }

    /** Termina el stream zlib (bloque final y Adler-32). */
    public void finish() throws IOException {
        strm.limit = 0;
        // In zlib terms 4 is Z_FINISH and 1 is Z_STREAM_END; deflate is repeated until the stream
        // is complete.
        while (drain(4) != 1) {
        }
        out.flush();
    }

    private int drain(int flush) throws IOException {
        int result;
        do {
            strm.outBuffer = buf;
            strm.outPos = 0;
            strm.remaining = buf.length;
            result = strm.deflate(flush);
            out.write(buf, 0, strm.outPos);
        } while (strm.limit > 0 || strm.deflater.available > 0);
        return result;
    }
}
