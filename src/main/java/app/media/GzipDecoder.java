package app.media;

import java.io.IOException;

/**
 * All state is static, so inflate is synchronized and resets every field in finally. Only one
 * stream is decoded at a time.
 */
public final class GzipDecoder{
    
    private static byte[] input;
    private static int inputPos;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] output;
    private static int outputPos;
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;
    
    /**
     * Returns a new array of ISIZE bytes. Malformed or truncated input ends with whatever
     * exception decoding raised.
     */
    public static synchronized byte[] inflate(byte[] input) {
        try {
            // Header values come from readBits, which is little-endian, so the bytes 1f 8b compare
            // as 0x8b1f.
            GzipDecoder.input = input;
            // cabecera GZIP: número mágico y método de compresión (8 = deflate)
            if (readBits(16) != 0x8b1f || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }
            int flag = readBits(8); // header flags
            // Only whole bytes have been read so far, so moving inputPos directly skips bytes
            // correctly.
            inputPos += 6; // MTIME, XFL y OS
            if ((flag & 0x04) != 0) {
                inputPos += readBits(16); // campo extra
            }
            if ((flag & 0x08) != 0) {
                while (GzipDecoder.input[inputPos++] != 0x00) ; // nombre de archivo
            }
            if ((flag & 0x10) != 0) {
                while (GzipDecoder.input[inputPos++] != 0x00) ; // comentario
            }
            if ((flag & 0x02) != 0) {
                inputPos += 2; // CRC16
            }
            int actualPos = inputPos;
            // The output array gets exactly this length, so decoded data longer than ISIZE throws
            // ArrayIndexOutOfBoundsException.
            inputPos = GzipDecoder.input.length - 4; // tamaño sin comprimir (ISIZE)
            int outputSize = readBits(16) | readBits(16) << 16;
            inputPos = actualPos;
            
            GzipDecoder.output = new byte[outputSize];
            
            // Indexed by length symbol minus 257. For example, symbol 265 gives base 11 plus 1
            // extra bit, so the length is 11 or 12.
            GzipDecoder.lengthExtraBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
                2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99}; // 257->285
            GzipDecoder.lengthBase = new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17,
                19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0}; // 257->285
            GzipDecoder.distExtraBits = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5,
                5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
            // Indexed by distance code. For example, code 4 gives base 5 plus 1 extra bit, so the
            // distance is 5 or 6.
            GzipDecoder.distBase = new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49,
                65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
            // The order in which the HCLEN three-bit lengths of the code length alphabet appear in
            // the stream.
            GzipDecoder.codeLengthOrder = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
                11, 4, 12, 3, 13, 2, 14, 1, 15};
            
            // los datos DEFLATE son una secuencia de bloques
            int isFinal;
            do {
                isFinal = readBits(1); // 1 indica el último bloque
                int blockType;
                
                if ((blockType = readBits(2)) == 0) { // sin comprimir
                    // alinear a byte
                    bitCount = 0;
                    int n = readBits(16);
                    readBits(16); // NLEN (complemento de n), se ignora
                    System.arraycopy(input, inputPos, output, outputPos, n);
                    inputPos += n;
                    outputPos += n;
                } else if (blockType == 1) { // códigos Huffman fijos
                    inflateFixed();
                } else if (blockType == 2) { // códigos Huffman dinámicos
                    inflateDynamic();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (isFinal == 0);
            return output;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            // Fields are reset even after a failure, so the next call starts at byte 0 with an
            // empty bit buffer.
            outputPos = 0;
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;
            codeLengthOrder = null;
            distExtraBits = null;
            lengthExtraBits = null;
            output = null;
            GzipDecoder.input = null;
            distBase = null;
            lengthBase = null;
        }
    }
    
    /**
     * Compresión con codigos fijos
     */
    private static void inflateFixed() {
        byte[] codeLengthCodes = new byte[288];
        // longitudes fijas de los códigos literal/longitud
        for (int i = 0; i < 144; i++) {
            codeLengthCodes[i] = 8;
        }
        for (int i = 144; i < 256; i++) {
            codeLengthCodes[i] = 9;
        }
        for (int i = 256; i < 280; i++) {
            codeLengthCodes[i] = 7;
        }
        for (int i = 280; i < 288; i++) {
            codeLengthCodes[i] = 8;
        }
        int[] litTable = buildHuffmanTable(codeLengthCodes, 287);
        // longitudes fijas de los códigos de distancia
        byte[] distCodeLengths = new byte[32];
        for (int i = 0; i < distCodeLengths.length; i++) {
            distCodeLengths[i] = 5;
        }
        // All 32 distance codes get 5 bits, though distBase covers only codes 0 to 29.
        int[] distTable = buildHuffmanTable(distCodeLengths, 31);
        inflateBlock(litTable, distTable);
    }
    
    /**
     * Compresión con codigos dinamicos
     */
    private static void inflateDynamic() {
        // HLIT
        int lengthCodeCount = 257 + readBits(5);
        // HDIST
        int distCodeCount = 1 + readBits(5);
        // HCLEN
        int extraCodeCount = 4 + readBits(4);
        // longitudes del alfabeto de longitudes de código, en su orden fijo
        byte[] bitLengths = new byte[19];
        // Counts read above: 257 to 288 literal/length lengths, 1 to 32 distance lengths and 4 to
        // 19 code length lengths. Lengths that are not sent stay 0.
        for (int i = 0; i < extraCodeCount; i++) {
            bitLengths[codeLengthOrder[i]] = (byte)readBits(3);
        }
        // cree la tabla de codigos de longitud del codigo
        int[] codeLengthTable = buildHuffmanTable(bitLengths, 18);
        // longitudes de los códigos literal/longitud
        byte[] codeLengths = readCodeLengths(codeLengthTable, lengthCodeCount);
        int[] litTable = buildHuffmanTable(codeLengths, lengthCodeCount - 1);
        // longitudes de los códigos de distancia
        byte[] distanceCodeLengths = readCodeLengths(codeLengthTable, distCodeCount);
        int[] distTable = buildHuffmanTable(distanceCodeLengths,
        distCodeCount - 1);
        // descomprimir el bloque
        inflateBlock(litTable, distTable);
    }
    
    private static void inflateBlock(int[] litTable, int[] distTable) {
        int symbol;
        
        // Symbol 256 ends the block; symbols below it are literal bytes.
        while ((symbol = decodeSymbol(litTable)) != 256) {
            if (symbol > 256) { // par longitud/distancia
                int num = symbol - 257;
                // longitud base más bits extra
                int n = lengthBase[num];
                byte lengthExtra;
                if ((lengthExtra = lengthExtraBits[num]) > 0) {
                    n += readBits(lengthExtra);
                }
                // codigo de distancia
                int i = decodeSymbol(distTable);
                // distancia base más bits extra
                int j = distBase[i];
                byte distExtra;
                if ((distExtra = distExtraBits[i]) > 0) {
                    j += readBits(distExtra);
                }
                // copiar n bytes desde j posiciones atrás
                int k = outputPos - j;
                // The copy goes byte by byte and forward, so a distance shorter than the length
                // repeats fresh output. Distance 1 with length 5 writes the last byte five times.
                for (int l = 0; l < n; l++) {
                    output[outputPos++] = output[k + l];
                }
            } else { // literal
                output[outputPos++] = (byte) symbol;
            }
        }
    }
    
    
    /**
     * Bits are read least significant first. bitCount is how many bits of the byte in bitBuffer
     * are used; 0 means the next byte must be loaded. With bitCount 3, reading 5 bits takes the
     * top 5 bits of the same byte and leaves bitCount at 0.
     */
    private static int readBits(int numBits) {
        int bits = 0;
        if (bitCount == 0) {
            bits = input[inputPos++] & 0xff;
            bitBuffer = bits;
        }
        else bits = bitBuffer >> bitCount;
        
        for (int i = 8 - bitCount; i < numBits; i += 8) {
            bitBuffer = input[inputPos++] & 0xFF;
            bits |= bitBuffer << i;
        }
        bitCount = (bitCount + numBits) & 7;
        return bits & ((1 << numBits) - 1);
    }
    
    /**
     * pos holds a node's contents, not its index. Leaves have the high bit set, so they are
     * negative and end the walk; their low 16 bits give the symbol.
     */
    private static int decodeSymbol(int[] table) {
        int pos = table[0];
        while (pos >= 0) {
            if (bitCount == 0) {
                bitBuffer = input[inputPos++] & 0xff;
            }
            // el siguiente bit elige el hijo 0 (16 bits altos) o el hijo 1 (16 bits bajos)
            pos = (bitBuffer & (1 << bitCount)) == 0 ? table[pos >> 16]
            : table[pos & 0xFFFF];
            bitCount = (bitCount + 1) & 7;
        }
        return pos & 0xFFFF;
    }
    
    /**
     * Lee codeCount longitudes de código con la tabla codeLengthTable;
     * los símbolos 16, 17 y 18 indican repeticiones.
     */
    private static byte[] readCodeLengths(int[] codeLengthTable, int codeCount) {
        byte[] codeLengths = new byte[codeCount];
        int i = 0, previous = 0;
        while (i < codeCount) {
            int symbol = decodeSymbol(codeLengthTable);
            if (symbol >= 16) {
                // decodifica la longitud del codigo de repeticiones
                // coloca los codigos en la lista
                int repeat;
                // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
                // writes 11 to 138 zeros.
                if (symbol == 16) {
                    symbol = previous;
                    repeat = 3 + readBits(2);
                } else if (symbol == 17) {
                    symbol = 0;
                    repeat = 3 + readBits(3);
                } else {
                    symbol = 0;
                    repeat = 11 + readBits(7);
                }
                while (repeat-- > 0) {
                    codeLengths[i++] = (byte) symbol;
                }
            } else {
                if (symbol != 0) {
                    codeLengths[i++] = (byte) symbol;
                } else {
                    // codeLengths starts zeroed, so a zero length only advances the index.
                    i++;
                }
            }
            // After 17 or 18, previous becomes 0, so a following 16 repeats zeros.
            previous = symbol;
        }
        return codeLengths;
    }
    
    /**
     * Construye el árbol de decodificación Huffman a partir de las longitudes
     * de código de los símbolos 0..maxSymbol.
     */
    private static int[] buildHuffmanTable(byte[] codes, int maxSymbol) {
        // cantidad de códigos por longitud
        int[] bl_count = new int[17];
        for (int i = 0; i < codes.length; i++) {
            bl_count[codes[i]]++;
        }
        // siguiente codigo para cada longitud de bits
        int code = 0;
        // Unused symbols are counted under length 0; clearing that count keeps them from shifting
        // the codes.
        bl_count[0] = 0;
        int[] next_code = new int[17];
        for (int bits = 1; bits <= 16; bits++) {
            // Addition binds tighter than the shift, so this is (code + count) << 1, which gives
            // canonical codes. Lengths {2,1,3,3} give next codes 0, 2 and 6: symbol 1 is 0, symbol
            // 0 is 10, and symbols 2 and 3 are 110 and 111.
            next_code[bits] = code = code + bl_count[bits - 1] << 1;
        }
        // cada nodo guarda el hijo 0 en los 16 bits altos y el hijo 1 en los bajos
        int[] table = new int[(maxSymbol << 1) + 16];
        int tableInuse = 1;
        // a todos los simbolos [0 to maxSymbol]
        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            int node = 0;
            
            int length = 0;
            // ignora los simbolos sin bits de codigo
            if ((length = codes[symbol]) != 0) {
                // siguiente codigo de esta longitud
                int symbolCode = next_code[length]++;
                // haga coincidir el codigo con el simbolo
                for (int i = length - 1; i >= 0; i--) {
                    if ((symbolCode & (1 << i)) == 0) {
                        int child;
                        if ((child = table[node] >> 16) == 0) {
                            table[node] |= tableInuse << 16;
                            node = tableInuse++;
                        } else {
                            node = child;
                        }
                    } else {
                        int child;
                        if ((child = table[node] & 0xFFFF) == 0) {
                            table[node] |= tableInuse;
                            node = tableInuse++;
                        } else {
                            node = child;
                        }
                    }
                }
                // hoja: simbolo marcado con el bit alto
                table[node] = 0x80000000 | symbol;
            }
        }
        return table;
    }
    
    // relanza la excepción sin declararla en la firma
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable, including a checked
        // IOException, propagates unchanged. The return type only lets callers write throw.
        throw (T) thrown;
    }
    
}
