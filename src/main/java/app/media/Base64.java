/*
 * Decodes standard Base64 text into bytes, skipping spaces and control characters and stopping at
 * the first '='.
 */
package app.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Decodificador Base64 de los datos en línea de la librería; ignora espacios y saltos de línea. */
public final class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] decode(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            int value = ALPHABET.indexOf(c);
            if (c == '=') {
                break;
            } else if (value == -1) {
                // Any other character above space that is outside the alphabet is rejected.
                if (c > ' ') {
                    throw new IOException("Car\u00e1cter no v\u00e1lido: " + c);
                }
            } else {
                bits = (bits << 6) | value;
                // Bits accumulate six per symbol, and each full byte is emitted and removed. For
                // "TWE=", T and W give 1238, which emits 77 and keeps 6; E then gives 388, which
                // emits 97.
                if ((count += 6) >= 8) {
                    count -= 8;
                    out.write(bits >> count);
                    bits &= (1 << count) - 1;
                }
            }
        }
        return out.toByteArray();
    }
}
