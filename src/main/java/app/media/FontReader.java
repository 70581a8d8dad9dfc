package app.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Lector de fuentes de mapa de bits (.mbf). Formato, big-endian (DataInputStream):
 * "MBF1"; UTF name, family, fullName, origin; u1 style, u1 variant; u2 N, N x u2 char;
 * u2 R, R x {u2 size, u2 ascent, u2 descent, u2 glyphHeight, u2 spacing, s2 offset, N x u1 width};
 * u4 longitud y bytes de un PNG con alfa: una fila por tamaño, de arriba abajo, de alto
 * glyphHeight + descent, con los glifos seguidos en el orden de los caracteres.
 */
final class FontReader {
    private final InputStream in;
    char[] chars;
    short rangeCount;
    int[] sizes, ascents, descents, glyphHeights, spacings;
    short[] offsets;
    int[][] glyphWidths;
    String name, family, fullName, origin;
    int style;
    byte variant;
    Image sheet;

    FontReader(InputStream in) {
        this.in = in;
    }

    void read() {
        try {
            DataInputStream d = new DataInputStream(in);
            // The header is checked first, so a file in another format fails before any strings
            // are read.
            if (d.readInt() != 0x4D424631) {
                throw new IOException("no es una fuente MBF1");
            }
            name = d.readUTF();
            family = d.readUTF();
            fullName = d.readUTF();
            origin = d.readUTF();
            style = d.readUnsignedByte();
            variant = d.readByte();
            chars = new char[d.readUnsignedShort()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = d.readChar();
            }
            // The u2 count is kept as a short, and every per-range array below is sized from it.
            rangeCount = (short) d.readUnsignedShort();
            sizes = new int[rangeCount];
            ascents = new int[rangeCount];
            descents = new int[rangeCount];
            glyphHeights = new int[rangeCount];
            spacings = new int[rangeCount];
            offsets = new short[rangeCount];
            glyphWidths = new int[rangeCount][chars.length];
            for (int r = 0; r < rangeCount; r++) {
                sizes[r] = d.readUnsignedShort();
                ascents[r] = d.readUnsignedShort();
                descents[r] = d.readUnsignedShort();
                glyphHeights[r] = d.readUnsignedShort();
                spacings[r] = d.readUnsignedShort();
                // Offsets are the only signed per-range field.
                offsets[r] = d.readShort();
                for (int i = 0; i < chars.length; i++) {
                    // Widths are single unsigned bytes, so each glyph is 0 to 255 pixels wide.
                    glyphWidths[r][i] = d.readUnsignedByte();
                }
            }
            // A negative length throws NegativeArraySizeException, which the catch below does not
            // wrap. A short stream makes readFully throw EOFException, which is wrapped.
            byte[] png = new byte[d.readInt()];
            d.readFully(png);
            // Undecodable image data raises IllegalArgumentException from createImage directly.
            sheet = Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            // Every read failure, truncation included, reaches the caller as an
            // IllegalArgumentException, so callers need not handle IOException.
            throw new IllegalArgumentException("Fuente no v\u00e1lida: " + e);
        }
    }
}
