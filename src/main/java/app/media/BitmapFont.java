/*
 * Measures and draws text either through a native MIDP Font or through a bitmap font whose glyphs
 * come from one sheet image that holds a row per size range. A non-null nativeFont chooses the
 * native path. create, createDefault and derive on a native font set it, while load builds the
 * bitmap tables from a FontReader and derive shares those tables across sizes. In bitmap mode a
 * char is found through a chained hash of the glyph list, placed with per-range widths and x
 * offsets, and drawn from the pixel row that loadSheetPixels copies out of the sheet for the
 * current range. wrapLines splits text into lines under width and height limits, and measure,
 * renderInto and drawWrapped all read its packed result.
 */
package app.media;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Instance copy of the shared configuration, read only by the constructor for the
     * font.decreasePixel flag.
     */
    private AppConfig config = AppConfig.getInstance();
    /**
     * When true, each width reported for a native font is one pixel narrower; bitmap widths are
     * not affected.
     */
    private boolean decreasePixel = false;
    /**
     * Pixel heights used for the three MIDP size constants, fixed once by the static initializer
     * and checked to be non-decreasing.
     */
    private static final int smallSize, mediumSize, largeSize, averageLeading;
    /**
     * For a native font, the native line height scaled by FontScaler.renderScale; for a bitmap
     * font, the entry of sizes for the current range.
     */
    private int size;
    private byte variant;
    private int face, style;
    private String name, family, fullName, origin;
    /**
     * Non-null selects the native branch in every measuring and drawing method; null means the
     * bitmap tables below are in use.
     */
    public Font nativeFont;
    /**
     * ascents, descents, glyphHeights, spacings, baselines and rowHeights each hold one entry per
     * size range and are indexed by currentRange.
     */
    private int[] ascents;
    private int[] descents;
    private int[] glyphHeights;
    private int[] spacings;
    /**
     * Each entry is the full cell height, ascent plus descent, as computed in load.
     */
    private int[] baselines;
    /**
     * Cell height plus the range's spacing; becomes lineHeight for a bitmap font.
     */
    private int[] rowHeights;
    private int lineHeight;
    /**
     * Holds one entry per glyph. Built by computeGlyphOffsets for the current range only, so it
     * pairs with the pixel row loaded for that range.
     */
    private int[] glyphOffsets;
    /**
     * Size thresholds that end each range: midpoints between neighbouring entries of sizes, with
     * Short.MAX_VALUE last so findRange stops at the final range.
     */
    private int[] rangeUpperBounds;
    private short[] offsets;
    /**
     * A glyph's index in chars is also its index into each glyphWidths row and into glyphOffsets.
     */
    private char[] chars;
    private int charCount;
    /**
     * Chained hash over chars: hashHeads holds the first index per bucket or -1, and hashNext
     * links to the next index in the same bucket, ending at -1.
     */
    private int[] hashHeads, hashNext;
    private short rangeCount;
    /**
     * Range whose row of the sheet is loaded into pixels; set by findRange only while load or
     * derive builds the instance.
     */
    private short currentRange;
    private int[] sizes;
    /**
     * glyphWidths[range][index] is the pixel width of glyph index at that range.
     */
    private int[][] glyphWidths;
    /**
     * ARGB copy of the current range's row of sheet, sheetWidth pixels per line; pixel column c,
     * line j of glyph i sits at glyphOffsets[i] + c + j * sheetWidth.
     */
    private int[] pixels;
    /**
     * cellHeight is ascent plus descent of the current range, the height every bitmap glyph is
     * drawn with.
     */
    private int sheetWidth, cellHeight;
    private Image sheet;

    static {
        // Resolves the three pixel sizes once per class load. Each defaults to the height of the
        // native bold monospace font of that size minus averageLeading divided by
        // FontScaler.renderScale, and a config key can replace any of them. If small <= medium <=
        // large fails, the exception aborts class initialization, so no BitmapFont can be used.
        AppConfig config = AppConfig.getInstance();
        averageLeading = config.getIntOrDefault("font.size.average.leading", 4);
        mediumSize = config.getIntOrDefault("font.size.medium", (int) (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() - (averageLeading / FontScaler.renderScale)));
        smallSize = config.getIntOrDefault("font.size.small", (int) (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() - (averageLeading / FontScaler.renderScale)));
        largeSize = config.getIntOrDefault("font.size.large", (int) (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() - (averageLeading / FontScaler.renderScale)));
        if (smallSize > mediumSize || mediumSize > largeSize) {
            throw new IllegalArgumentException("Error en la configuración de las propiedades, no se mantiene la desiguladad:" +
                    "tamaño de fuente pequeña(" + smallSize + ") <= " +
                    "tamaño de fuente mediana(" + mediumSize + ") <= " +
                    "tamaño de fuente grande(" + largeSize + ").");
        }
    }

    /**
     * Only sets decreasePixel; each factory must then fill either the native fields through
     * setFont or the bitmap tables itself.
     */
    private BitmapFont() {
        if (config.containsKey("font.decreasePixel")) this.decreasePixel = config.getBoolean("font.decreasePixel");
    }

    /**
     * Configures the native branch. size must be a Font.SIZE_ constant because pixelSizeOf throws
     * for anything else. The pixel size it yields only reaches fullName, since size is overwritten
     * at the end with the native line height times FontScaler.renderScale. The passed font is
     * reused when style and size match its own; otherwise a font with the same face is requested.
     */
    private void setFont(Font font, int style, int size) {
        int oldStyle = font.getStyle();
        int oldSize = font.getSize();
        this.size = pixelSizeOf(size);
        this.face = font.getFace();
        this.style = style;
        this.nativeFont = (style != oldStyle || size != oldSize) ? Font.getFont(this.face, style, size) : font;
        String faceName;
        switch (this.face) {
            case Font.FACE_SYSTEM:
                faceName = "System";
                break;
            case Font.FACE_MONOSPACE:
                faceName = "Monospace";
                break;
            case Font.FACE_PROPORTIONAL:
                faceName = "Proporotional";
                break;
            default:
                faceName = null;
                break;
        }
        // name and family share the face label, which stays null for a face code outside the three
        // constants.
        this.family = this.name = faceName;
        String styleStr = isBold() ? (isItalic() ? "BoldItalic" : "Bold") : (isItalic() ? "Italic" : "");
        this.fullName = family + " " + styleStr + " " + this.size;
        this.origin = "Java Microedition";
        this.lineHeight = this.nativeFont.getHeight();
        this.size = (int) (this.lineHeight * FontScaler.renderScale);
    }

    public final boolean isSystemFont() {
        if (this.nativeFont != null) return true;
        return false;
    }

    /**
     * Walks rangeUpperBounds until size is at or below a bound. With ascending sizes, each size
     * maps to the nearest range and ties go to the smaller one. With sizes {8, 12, 16} the bounds
     * are {10, 14, Short.MAX_VALUE}: 10 gives range 0, 11 to 14 give range 1, 15 gives range 2. A
     * single range returns 0 without reading the bounds.
     */
    private short findRange(int size) {
        if (this.rangeCount == 1) return 0;
        short range = 0;
        while (size > this.rangeUpperBounds[range]) {
            range++;
        }
        return range;
    }

    // posicion x de cada glifo en la fila de su tamaño
    private void computeGlyphOffsets() {
        this.glyphOffsets = new int[this.charCount];
        int offset = 0;
        for (int i = 0; i < this.charCount; i++) {
            this.glyphOffsets[i] = offset;
            offset += this.glyphWidths[this.currentRange][i];
        }
    }

    private void loadSheetPixels() {
        this.sheetWidth = this.sheet.getWidth();
        this.cellHeight = this.ascents[this.currentRange] + this.descents[this.currentRange];
        int offset = 0;
        for (int i = 0; i < this.currentRange; i++) {
            offset += this.glyphHeights[i] + this.descents[i];
        }
        this.pixels = new int[this.sheetWidth * (this.cellHeight + 1)];
        this.sheet.getRGB(this.pixels, 0, this.sheetWidth, 0, offset, this.sheetWidth, this.cellHeight);
    }

    /**
     * Passes the same style and size to setFont, so the font just requested is reused; size must
     * be a Font.SIZE_ constant.
     */
    public static BitmapFont create(int face, int style, int size) {
        BitmapFont font = new BitmapFont();
        font.setFont(Font.getFont(face, style, size), style, size);
        return font;
    }

    /**
     * The default font's own style and size are passed back, so setFont wraps it without
     * requesting another.
     */
    public static BitmapFont createDefault() {
        BitmapFont font = new BitmapFont();
        Font system = Font.getDefaultFont();
        font.setFont(system, system.getStyle(), system.getSize());
        return font;
    }

    /**
     * Builds a bitmap font from a stream through FontReader. The steps keep an order. The hash
     * needs chars, and rangeUpperBounds needs sizes. currentRange needs the bounds, and
     * computeGlyphOffsets needs currentRange and glyphWidths. loadSheetPixels needs sheet and the
     * metric arrays, so it runs last. The font starts at the range nearest to size 12.
     */
    public static BitmapFont load(InputStream is) {
        FontReader reader = new FontReader(is);
        reader.read();

        BitmapFont font = new BitmapFont();
        font.charCount = reader.chars.length;
        font.chars = reader.chars;
        // The integer division yields zero for any count below 196608, so the table gets one
        // bucket per character. An empty glyph list gives a zero-length table, and indexOf then
        // throws ArithmeticException on the modulo.
        font.hashHeads = new int[font.charCount * (1 - font.charCount / 196608)];
        for (int i = 0; i < font.charCount; i++) {
            font.hashHeads[i] = -1;
        }
        font.hashNext = new int[font.charCount];

        // Each index is pushed onto the head of its bucket, the char code modulo the table size.
        // With 100 buckets, codes 65 and 165 share bucket 65, and whichever comes later in chars
        // is found first.
        for (int i = 0; i < font.charCount; i++) {
            int code = font.chars[i];
            int position = code % font.hashHeads.length;

            font.hashNext[i] = font.hashHeads[position];
            font.hashHeads[position] = i;
        }

        font.rangeCount = reader.rangeCount;
        font.sizes = reader.sizes;
        font.glyphHeights = reader.glyphHeights;
        font.ascents = reader.ascents;
        font.descents = reader.descents;
        font.spacings = reader.spacings;
        font.offsets = reader.offsets;
        font.rowHeights = new int[font.rangeCount];
        font.baselines = new int[font.rangeCount];
        // baselines[i] is ascent plus descent; rowHeights[i] adds the range's spacing and later
        // becomes lineHeight.
        for (short i = 0; i < font.rangeCount; i++) {
            font.baselines[i] = font.ascents[i] + font.descents[i];
            font.rowHeights[i] = font.baselines[i] + font.spacings[i];
        }


        font.glyphWidths = reader.glyphWidths;

        font.fullName = reader.fullName;
        font.family = reader.family;
        font.name = reader.name;
        font.style = reader.style;

        font.rangeUpperBounds = new int[font.rangeCount];
        int lower = font.sizes[0];
        short range;
        for (range = 0; range < font.rangeCount - 1; range++) {
            // Java evaluates the left operand before the assignment inside the right one, so each
            // bound is the midpoint of sizes[range] and sizes[range + 1] while lower moves on.
            // With sizes {8, 12, 16}: (8 + 12) / 2 = 10, then (12 + 16) / 2 = 14.
            font.rangeUpperBounds[range] = (lower + (lower = font.sizes[range + 1])) / 2;
        }
        font.rangeUpperBounds[range] = Short.MAX_VALUE;
        font.currentRange = font.findRange(12);
        // The reported size is the chosen range's own size, which can differ from the 12 asked
        // for.
        font.size = font.sizes[font.currentRange];
        font.computeGlyphOffsets();

        font.variant = reader.variant;
        font.origin = reader.origin;
        font.sheet = reader.sheet;
        font.lineHeight = font.rowHeights[font.currentRange];
        font.loadSheetPixels();
        return font;
    }

    /**
     * A native font yields a new native font with the requested style and the size constant
     * nearest to the pixel size. For a bitmap font, a different style is first looked up in
     * FontCache by family, style and size, and the same style with the exact size returns this
     * instance. Otherwise a new instance shares every table of this one by reference. It gets its
     * own currentRange, glyphOffsets, pixels, cellHeight, size and lineHeight, so a request for 13
     * with sizes {8, 12, 16} gives a size 12 font.
     */
    public final BitmapFont derive(int style, int size) {
        if (this.nativeFont != null) {
            BitmapFont font = new BitmapFont();
            font.setFont(this.nativeFont, style, nearestSizeConstant(size));
            return font;
        }
        if (this.style != style) {
            FontCache cache = FontCache.getInstance();
            BitmapFont c;
            if ((c = cache.get(this.family, style, size)) != null) return c;
        } else {
            // Needs an exact size match; a request that maps to the same range under a different
            // number still builds a new instance.
            if (this.size == size) return this;
        }
        BitmapFont font = new BitmapFont();
        font.charCount = this.chars.length;
        font.chars = this.chars;
        font.hashHeads = this.hashHeads;
        font.hashNext = this.hashNext;
        font.rangeCount = this.rangeCount;
        font.sizes = this.sizes;
        font.glyphHeights = this.glyphHeights;
        font.ascents = this.ascents;
        font.descents = this.descents;
        font.spacings = this.spacings;
        font.offsets = this.offsets;
        font.rowHeights = this.rowHeights;
        font.baselines = this.baselines;
        font.glyphWidths = this.glyphWidths;
        font.fullName = this.fullName;
        font.family = this.family;
        font.name = this.name;
        font.style = this.style;
        font.rangeUpperBounds = this.rangeUpperBounds;
        // currentRange must be set before computeGlyphOffsets and loadSheetPixels, which both read
        // it.
        font.currentRange = font.findRange(size);
        font.computeGlyphOffsets();
        font.origin = this.origin;
        font.variant = this.variant;
        font.sheet = this.sheet;
        font.size = font.sizes[font.currentRange];
        font.lineHeight = font.rowHeights[font.currentRange];
        font.loadSheetPixels();
        return font;
    }

    /**
     * Zero for native fonts, otherwise the current range's entry of offsets as read from the font
     * data.
     */
    public final int getOffset() {
        if (this.nativeFont != null) return 0;
        return this.offsets[this.currentRange];
    }

    /**
     * Row height plus spacing for a bitmap font, the native height for a native one.
     */
    public final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Line advance used by the wrapping and drawing code: the cell height plus the extra line
     * spacing for a bitmap font, or the native line height with the spacing ignored. With a cell
     * of 12 and lineSpacing 2, lines are 14 pixels apart.
     */
    private int baselineAt(int spacing) // reservado para uso expecifico por la clase
    {
        if (this.nativeFont != null) return this.lineHeight;
        return this.baselines[this.currentRange] + spacing;
    }

    /**
     * Height of one line's glyphs with no spacing: ascent plus descent for a bitmap font, the
     * native line height otherwise.
     */
    public final int getBaseline() {
        if (this.nativeFont != null) return this.lineHeight;
        return this.baselines[this.currentRange];
    }

    /**
     * Advance of one character: glyph width plus charSpacing for a bitmap font, or -1 when the
     * font has no glyph for it. The native branch ignores charSpacing, and decreasePixel takes one
     * pixel off.
     */
    private int charWidth(char ch, int charSpacing) {
        int width = -1;

        if (this.nativeFont != null) {
            width = this.nativeFont.charWidth(ch);
            if (this.decreasePixel) --width;
        } else {
            int i;
            if ((i = indexOf(ch)) != -1) {
                width = this.glyphWidths[this.currentRange][i] + charSpacing;
            }
        }
        return width;
    }

    /**
     * Sums glyph width plus charSpacing over text[off, off + len) and skips characters with no
     * glyph. The sum includes one trailing charSpacing, which callers subtract for the inked
     * width: widths 3 and 5 with spacing 1 give 10, of which 9 are drawn. The native branch
     * ignores charSpacing, and decreasePixel removes one pixel from the whole run, not one per
     * character.
     */
    public final int stringWidth(char[] text, int off, int len, int charSpacing) {
        int width = 0;

        if (this.nativeFont != null) {
            width = this.nativeFont.charsWidth(text, off, len);
            if (this.decreasePixel) --width;
        } else {
            for (int i = off, last = off + len; i < last; i++) {
                int glyphIndex;
                if ((glyphIndex = indexOf(text[i])) == -1) continue;
                width += this.glyphWidths[this.currentRange][glyphIndex] + charSpacing;
            }
        }
        return width;
    }

    // retorna el tamaño de un caracter individual en pixeles
    public final int charWidth(char ch) {
        int width = -1;

        if (this.nativeFont != null) {
            width = this.nativeFont.charWidth(ch);
            if (this.decreasePixel) --width;
        } else {
            int i;
            if ((i = indexOf(ch)) != -1) {
                width = this.glyphWidths[this.currentRange][i];
            }
        }
        return width;
    }

    /**
     * Same as the spacing form with charSpacing 0; missing glyphs add nothing.
     */
    public final int stringWidth(char[] text, int off, int len
    ) {
        int width = 0;

        if (this.nativeFont != null) {
            width = this.nativeFont.charsWidth(text, off, len);
            if (this.decreasePixel) --width;
        } else {
            for (int i = off, last = off + len; i < last; i++) {
                int glyphIndex;
                if ((glyphIndex = indexOf(text[i])) == -1) continue;
                width += this.glyphWidths[this.currentRange][glyphIndex];
            }
        }
        return width;
    }

    /**
     * Runs wrapLines over the whole string and returns the width and height from its tail slots; a
     * null string measures 0 by 0. Lines that do not fit the height limit are not counted in the
     * result.
     */
    public final Extent measure(String text, int widthLimit, int heightLimit, int lineSpacing, int charSpacing, boolean wordWrap) {
        if (text != null) {
            char[] chars = text.toCharArray();
            int[] result = this.wrapLines(chars, widthLimit, heightLimit, lineSpacing, charSpacing, wordWrap);
            int length = result.length;
            int width = result[length - 3];
            int height = result[length - 2];

            return new Extent(width, height);
        }
        return new Extent(0, 0);
    }

    /**
     * Draws one glyph from the loaded row. Vertical anchors move y to the cell top: BASELINE by
     * the ascent, VCENTER by half the cell height, BOTTOM by all of it, TOP not at all. Horizontal
     * anchors work the same on the glyph width, so HCENTER at x 10 with width 6 starts at 7. An
     * anchor lacking a vertical or a horizontal bit, 0 included, is rejected. A char with no glyph
     * draws nothing.
     */
    final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if (this.nativeFont != null) {
            g.drawChar(ch, x, y, anchor);
            return;
        }
        int i;
        if ((i = indexOf(ch)) == -1) return;
        int glyphWidth = this.glyphWidths[this.currentRange][i];
        int ascent = this.ascents[this.currentRange];
        int baseline = this.baselines[this.currentRange];

        if ((anchor & Graphics.BASELINE) != 0) {
            y -= ascent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (baseline) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (baseline);
        } else if ((anchor & Graphics.TOP) == 0) {
            throw new IllegalArgumentException("Valor no admitido como anchor: " + anchor);
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= glyphWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= glyphWidth;
        } else if ((anchor & Graphics.LEFT) == 0) {
            throw new IllegalArgumentException("Valor no admitido como anchor: " + anchor);
        }

        GraphicsContext.drawRGB(g, this.pixels, this.glyphOffsets[i], this.sheetWidth, x, y, glyphWidth, this.cellHeight, true);
    }

    // copia el texto ajustado en lineas a un buffer de pixeles; solo la alineación 1 en orientación 0 escribe pixeles
    final void renderInto(int[] out, int width, int height, char[] text, int off, int widthLimit, int heightLimit, int lineSpacing, int charSpacing, int orientation, int align, boolean wordWrap) {
        // Limits of -1 mean unbounded; any other negative is rejected. These checks and wrapLines
        // run before orientation and align are examined. With align 1 the target must be at least
        // as wide and tall as the wrapped text, and native fonts write nothing even then.
        if (widthLimit < 0 && widthLimit != -1) {
            throw new IllegalArgumentException("El ancho de la caja es ilegal " + widthLimit + "<" + 0);
        } else if (heightLimit < 0 && heightLimit != -1) {
            throw new IllegalArgumentException("El alto de la caja es ilegal " + heightLimit + "<" + 0);
        }
        int limit = off + text.length;
        int fline = baselineAt(lineSpacing);    // espacio entre lineas
        int baseline = getBaseline();

        int[] result = this.wrapLines(text, widthLimit, heightLimit, lineSpacing, charSpacing, wordWrap);
        int rlength = result.length;
        int rwidth = result[rlength - 3];
        int rheight = result[rlength - 2];
        // Lowest y at which a full cell still fits in the target; no line starts below it.
        int beyond = height - baseline;

        switch (orientation) {
            case 0: {
                switch (align) {
                    case 0:
                        return;
                    case 1:
                        if (width < rwidth) {
                            throw new IllegalArgumentException(
                                    "La imagen de raster tiene un ancho insuficiente: "
                                    + width + "<" + rwidth);
                        } else if (height < rheight) {
                            throw new IllegalArgumentException(
                                    "La imagen de raster tiene un alto insuficiente: "
                                    + height + "<" + rheight);
                        }
                        if (this.nativeFont == null) {
                            int beginIndex = off;
                            int lineIndex = 0, py = 0, px = 0;

                            // Stops when the next line would cross the target's bottom, the text
                            // runs out, or every recorded pair has been used (entries counts two
                            // slots per line).
                            while (py <= beyond && beginIndex < limit && (lineIndex << 1) < result[rlength - 1]) {
                                int lineLen = result[lineIndex << 1];
                                int begin = beginIndex, end = beginIndex + lineLen - 1;

                                px = 0;
                                for (int i = begin; i <= end; i++) {
                                    char ch = text[i];
                                    int glyphIndex, advance, glyphWidth;
                                    if ((glyphIndex = indexOf(ch)) == -1) continue;
                                    advance = charWidth(ch, charSpacing);
                                    glyphWidth = charWidth(ch);

                                    // With nonnegative spacings glyphs cannot overlap, so rows
                                    // overwrite out. A negative spacing makes neighbours overlap,
                                    // so each row is blended instead.
                                    if (charSpacing >= 0 && lineSpacing >= 0) {
                                        for (int j = 0; j < baseline; j++) {
                                            // Row j of the glyph starts at glyphOffsets + j *
                                            // sheetWidth in pixels and lands at px + width * (py +
                                            // j) in out; with target width 100, px 20, py 14 and j
                                            // 2 that is index 1620.
                                            System.arraycopy(this.pixels, this.glyphOffsets[glyphIndex] + (j * this.sheetWidth), out, px + (width * (py + j)), glyphWidth);
                                        }
                                    } else {
                                        for (int j = 0; j < baseline; j++) {
                                            ImageUtils.alphaBlend(this.pixels, this.glyphOffsets[glyphIndex] + (j * this.sheetWidth), out, px + (width * (py + j)), glyphWidth);
                                        }
                                    }
                                    // The pen moves by the advance, glyph width plus charSpacing,
                                    // while only the glyph width is copied.
                                    px += advance;
                                }
                                beginIndex = end + 1;
                                py += fline;
                                lineIndex++;
                            }
                        }
                        return;
                    case 2:
                        return;
                    case 3:
                        return;
                    default:
                        return;
                }
            }
            case 1:
                throw new IllegalArgumentException("(Temporal) Valor no admitido como orientation: " + orientation);
            default:
                throw new IllegalArgumentException("Valor no admitido como orientation: " + orientation);
        }
    }

    // dibuja el texto ajustado en lineas; alineación 0 derecha, 1 izquierda, 2 centro, 3 justificado
    final void drawWrapped(Graphics g, char[] text, int off, int x, int y, int anchor, int widthLimit, int heightLimit, int lineSpacing, int charSpacing, int orientation, int align, boolean wordWrap) {
        if (text == null || text.length == 0) return;
        // The native drawChars calls below draw with g's current font, so the native font is
        // installed first.
        if (this.nativeFont != null) g.setFont(this.nativeFont);

        if (widthLimit < 0 && widthLimit != -1) {
            throw new IllegalArgumentException("El ancho de la caja es ilegal " + widthLimit + "<" + 0);
        } else if (heightLimit < 0 && heightLimit != -1) {
            throw new IllegalArgumentException("El alto de la caja es ilegal " + heightLimit + "<" + 0);
        }


        int limit = off + text.length;
        int fline = baselineAt(lineSpacing);    // espacio entre lineas
        int[] result = this.wrapLines(text, widthLimit, heightLimit, lineSpacing, charSpacing, wordWrap);
        int rlength = result.length;
        int rwidth = result[rlength - 3];
        int rheight = result[rlength - 2];


        switch (orientation) {
            case 0: {
                switch (align) {
                    case 0: {
                        {
                            // Right alignment: sx is the right edge of a block rwidth wide placed
                            // by the anchor, and each line is anchored TOP | RIGHT there. With
                            // anchor LEFT, x 10 and rwidth 50, lines end at x 60.
                            int sx = horizontalOrigin(x, rwidth, anchor, Graphics.RIGHT);
                            int sy = verticalOrigin(y, rheight, anchor);
                            int beginIndex = off;
                            int lineIndex = 0, py = 0;

                            while (py < rheight && beginIndex < limit) {
                                int lineLen = result[lineIndex << 1];
                                int begin = beginIndex, end = beginIndex + lineLen - 1;

                                drawBuffered(g, text, begin, lineLen, sx, sy + py, Graphics.TOP | Graphics.RIGHT, charSpacing);
                                beginIndex = end + 1;
                                py += fline;
                                lineIndex++;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // With a width of 0, horizontalOrigin returns x for every accepted anchor,
                        // so left-aligned lines always start at x and only the vertical anchor
                        // shifts the block.
                        int sx = horizontalOrigin(x, 0, anchor, Graphics.LEFT);
                        int sy = verticalOrigin(y, rheight, anchor);
                        if (this.nativeFont != null) {
                            int beginIndex = off;
                            int lineIndex = 0, py = 0, px = 0;

                            while (py < rheight && beginIndex < limit) {
                                int lineLen = result[lineIndex << 1];
                                int begin = beginIndex, end = beginIndex + lineLen - 1;

                                px = 0;
                                // Native branch draws each line whole with the font set on g
                                // above.
                                g.drawChars(text, begin, lineLen, sx, sy + py, Graphics.TOP | Graphics.LEFT);
                                beginIndex = end + 1;
                                py += fline;
                                lineIndex++;
                            }
                        } else {
                            int beginIndex = off;
                            int lineIndex = 0, py = 0, px = 0;

                            while (py < rheight && beginIndex < limit) {
                                int lineLen = result[lineIndex << 1];
                                int begin = beginIndex, end = beginIndex + lineLen - 1;

                                px = 0;
                                // Bitmap branch draws glyph by glyph from the loaded row and moves
                                // by glyph width plus charSpacing; characters with no glyph
                                // neither draw nor advance.
                                for (int i = begin; i <= end; i++) {
                                    char ch = text[i];
                                    int glyphIndex, advance, glyphWidth;
                                    if ((glyphIndex = indexOf(ch)) == -1) continue;
                                    advance = charWidth(ch, charSpacing);
                                    glyphWidth = charWidth(ch);
                                    try {
                                        GraphicsContext.drawRGB(g, this.pixels, this.glyphOffsets[glyphIndex], this.sheetWidth, sx + px, sy + py, glyphWidth, this.cellHeight, true);
                                    } catch (Throwable err) {
                                    }
                                    px += advance;
                                }
                                beginIndex = end + 1;
                                py += fline;
                                lineIndex++;
                            }
                        }
                        break;
                    }
                    case 2: {
                        {
                            // sx is the centre of the block: with anchor LEFT, x 10 and rwidth 50
                            // it is 35, and each line is centred on it.
                            int sx = horizontalOrigin(x, rwidth, anchor, Graphics.HCENTER);
                            int sy = verticalOrigin(y, rheight, anchor);
                            int beginIndex = off;
                            int lineIndex = 0, py = 0;

                            while (py < rheight && beginIndex < limit) {
                                int lineLen = result[lineIndex << 1];
                                int begin = beginIndex, end = beginIndex + lineLen - 1;

                                drawBuffered(g, text, begin, lineLen, sx, sy + py, Graphics.TOP | Graphics.HCENTER, charSpacing);
                                beginIndex = end + 1;
                                py += fline;
                                lineIndex++;
                            }
                        }
                        break;
                    }
                    case 3: {
                        {
                            // Justified lines start at the left edge of a box widthLimit wide
                            // placed by the anchor.
                            int sx = horizontalOrigin(x, widthLimit, anchor, Graphics.LEFT);
                            int sy = verticalOrigin(y, rheight, anchor);
                            int beginIndex = off;
                            int lineIndex = 0, py = 0;

                            while (py < rheight && beginIndex < limit) {
                                int lineLen = result[lineIndex << 1];
                                int begin = beginIndex, end = beginIndex + lineLen - 1;
                                // Inked width of the line, without the trailing charSpacing that
                                // stringWidth includes.
                                int size = stringWidth(text, begin, lineLen, charSpacing) - charSpacing;
                                // A trailing space or line break (any char up to ' ') gets no gap
                                // after it, so the line has one gap fewer.
                                int gaps = lineLen - (text[end] <= ' ' ? 2 : 1);  // huecos entre los caracteres visibles
                                // Leftover width is split evenly over the gaps and the remainder
                                // is dropped: a 60-pixel box, a 40-pixel line and 3 gaps give 6
                                // extra pixels after each character. A line with no gaps gets no
                                // extra space.
                                int guess = gaps < 1 ? 0 : (widthLimit - size) / gaps;
                                int px = 0;
                                for (int i = begin; i <= end; i++) {
                                    char ch = text[i];
                                    int advance;
                                    advance = charWidth(ch, charSpacing);
                                    // Each character is drawn alone so the extra gap can be added
                                    // after it.
                                    drawBuffered(g, text, i, 1, sx + px, sy + py, Graphics.TOP | Graphics.LEFT, charSpacing);
                                    px += advance + guess;
                                }

                                beginIndex = end + 1;
                                py += fline;
                                lineIndex++;
                            }
                        }
                        break;
                    }
                    default:
                        return;
                }
                return;
            }
            case 1:
                throw new IllegalArgumentException("(Temporal) Valor no admitido como orientation: " + orientation);
            default:
                throw new IllegalArgumentException("Valor no admitido como orientation: " + orientation);
        }
    }

    // retorna pares (caracteres, ancho) por linea, seguidos del ancho y alto del texto y del numero de posiciones usadas
    private int[] wrapLines(char[] text, int widthLimit, int heightLimit, int lineSpacing, int charSpacing, boolean wordWrap) {
        // Works in two stages: the block labelled main measures the first line, and the lines loop
        // measures each later one. A line ends at a line break, which stays on that line, or at
        // the end of the text. It also ends when the next glyph would push the inked width past
        // widthLimit, and then wordWrap rewinds to just after the line's last space if it has one.
        // A new line starts only while its top is at or above heightLimit - baseline; text after
        // that is left out.
        int fline = baselineAt(lineSpacing);    // espacio entre lineas
        int baseline = getBaseline();           // separación de la baseline de la siguiente linea

        // Sizes the pair area. A text cannot have more lines than characters, and with a height
        // limit no more lines fit than the lines loop's stop rule allows. With baseline 12, fline
        // 14 and heightLimit 40 that is 1 + (40 - 12) / 14 = 3 lines; a limit below baseline gives
        // 0.
        int capacity;
        if (!(this.nativeFont == null)) {
            capacity = text.length;
        } else {
            short offset = this.offsets[this.currentRange];
            if (this.nativeFont != null) {
                throw new IllegalStateException("Las fuentes de sistema no implementan este m\u00e9todo");
            }
            // ancho maximo de un caracter
            int maxGlyphWidth = 0;
            for (int i = 0; i < this.charCount; i++) {
                int glyphWidth;
                if ((glyphWidth = this.glyphWidths[this.currentRange][i] + offset) > maxGlyphWidth) {
                    maxGlyphWidth = glyphWidth;
                }
            }
            int minColumns = 1;
            if (widthLimit != -1 && widthLimit > maxGlyphWidth) {
                minColumns = widthLimit / maxGlyphWidth;
            }
            capacity = text.length;
            capacity = Math.min(capacity, (heightLimit == -1) ? Integer.MAX_VALUE :
                    ((heightLimit < baseline ? 0 :
                            (heightLimit <= fline ? 1 : 1 + (heightLimit - baseline) / fline))));
        }

        // Two slots per line, then textWidth, textHeight and entries in the last three slots;
        // slots between the used pairs and that tail stay zero.
        int array[] = new int[(capacity << 1) + 2 + 1];

        int textWidth = 0,  // ancho del texto
                textHeight = 0,  // alto del texto
                entries = 0;  // posiciones ocupadas en array
        int maxLineY = heightLimit - baseline;   // posicion vertical maxima de una linea
        int lineY = 0;   // posicion vertical de la linea actual
        int offsetIndex = 0;  // indice del caracter actual
        int lineWidth = 0, lineChars = 0;
        // datos de la linea en el ultimo espacio encontrado
        int spaceIndex = 0, spaceWidth = 0, spaceMaxWidth = 0, spaceChars = 0;

        main:
        {
            if (0 < text.length) {
                // The first line is tried only if a full baseline fits under heightLimit.
                // Otherwise maxLineY is negative, the lines loop adds nothing too, and the result
                // has zero lines.
                if (heightLimit == -1 || maxLineY >= 0) {
                    // primera linea
                    char ch = text[0];
                    int advance = charWidth(ch, charSpacing);
                    if (-1 != advance) {
                        // Width is compared without the trailing charSpacing, so a glyph 8 wide
                        // with spacing 2 has advance 10 and still fits a widthLimit of 8. If even
                        // the first glyph does not fit, wrapping ends with no lines.
                        if (widthLimit != -1 && advance - charSpacing > widthLimit) {
                            break main;
                        }
                        offsetIndex++;
                        lineChars++;
                        lineWidth = advance;
                        // A one-character text is a single line as wide as that glyph.
                        if (1 >= text.length) {
                            textHeight = baseline;
                            textWidth = advance - charSpacing;
                            entries++;
                            array[0] = 1;
                            entries++;
                            array[1] = textWidth;
                            break main;
                        }
                        // A leading space is a break point, so a later overflow can end the line
                        // right after it.
                        if (ch == ' ') {
                            spaceIndex = 1;
                            spaceWidth = lineWidth;
                            spaceMaxWidth = 0;
                            spaceChars = 1;
                        } else if (ch == '\n') {
                            textHeight = baseline;
                            textWidth = advance - charSpacing;
                            lineY = fline;
                            entries++;
                            array[0] = 1;
                            entries++;
                            array[1] = textWidth;
                            lineWidth = 0;
                            lineChars = 0;
                        }
                    } else {
                        offsetIndex++;
                        lineChars++;
                        if (1 >= text.length) {
                            break main;
                        }
                    }
                    while (lineChars != 0) {    // tras un salto de linea inicial, las demas lineas se miden en lines
                        char next = text[offsetIndex];
                        int nextAdvance = charWidth(next, charSpacing);
                        if (-1 != nextAdvance) {
                            int newWidth = lineWidth + nextAdvance;
                            if (widthLimit != -1 && newWidth - charSpacing > widthLimit) {
                                // Word wrap rewinds offsetIndex to just after the last space, so
                                // the characters since then start the next line. With glyphs 5
                                // wide, spacing 0 and widthLimit 18 on "ab cd", a, b and the space
                                // reach 15, and c would make 20. So the line is "ab " at 15 and
                                // the next one starts at c. Without wordWrap or a space, the line
                                // ends before the glyph that overflows.
                                if (wordWrap && spaceChars != 0) {
                                    offsetIndex = spaceIndex;
                                    lineWidth = spaceWidth;
                                    lineChars = spaceChars;
                                }
                                textHeight = lineY + baseline;
                                textWidth = lineWidth - charSpacing;
                                lineY += fline;
                                // Each line stores its character count, then its inked width.
                                array[entries++] = lineChars;
                                array[entries++] = textWidth;
                                break;
                            }
                            offsetIndex++;
                            lineChars++;
                            lineWidth = newWidth;
                            if (offsetIndex >= text.length) {
                                textHeight = lineY + baseline;
                                textWidth = lineWidth - charSpacing;
                                array[entries++] = lineChars;
                                array[entries++] = textWidth;
                                break main;
                            }
                            // Saves the state just after this space; spaceMaxWidth keeps the
                            // widest line width so far so a rewind can restore it.
                            if (next == ' ') {
                                spaceIndex = offsetIndex;
                                spaceWidth = lineWidth;
                                spaceMaxWidth = textWidth;
                                spaceChars = lineChars;
                                continue;
                            }
                            // A line break stays as the last character of its line, and its glyph
                            // width counts.
                            if (next == '\n') {
                                textHeight = lineY + baseline;
                                textWidth = lineWidth - charSpacing;
                                lineY += fline;
                                array[entries++] = lineChars;
                                array[entries++] = textWidth;
                                break;
                            }
                        } else {
                            offsetIndex++;
                            lineChars++;
                            // Text that ends on glyphless characters still records the line.
                            if (offsetIndex >= text.length) {
                                textHeight = lineY + baseline;
                                textWidth = lineWidth - charSpacing;
                                array[entries++] = lineChars;
                                array[entries++] = textWidth;
                                break main;
                            }
                        }
                    }
                }
                lines:
                while (heightLimit == -1 || lineY <= maxLineY) {
                    // Each new line resets the running counters and makes its own start the
                    // default break point, with no space seen yet.
                    spaceIndex = offsetIndex;
                    spaceWidth = 0;
                    lineWidth = 0;
                    spaceChars = 0;
                    lineChars = 0;
                    char ch = text[offsetIndex];
                    int advance = charWidth(ch, charSpacing);
                    if (-1 != advance) {
                        // A glyph wider than widthLimit on its own cannot start a line, so
                        // wrapping ends here and the rest of the text is left out.
                        if (widthLimit != -1 && advance - charSpacing > widthLimit) {
                            break;
                        }
                        offsetIndex++;
                        lineChars++;
                        lineWidth = advance;
                        if (offsetIndex >= text.length) {
                            textHeight = lineY + baseline;
                            if (lineWidth - charSpacing > textWidth) {
                                textWidth = lineWidth - charSpacing;
                            }
                            // A line of one final character; textWidth keeps the larger of its
                            // width and any earlier line's.
                            array[entries++] = 1;
                            array[entries++] = lineWidth - charSpacing;
                            break;
                        }
                        if (ch == ' ') {
                            spaceIndex = offsetIndex;
                            spaceWidth = lineWidth;
                            spaceMaxWidth = textWidth;
                            spaceChars = 1;
                        } else if (ch == '\n') {
                            textHeight = lineY + baseline;
                            if (lineWidth - charSpacing > textWidth) {
                                textWidth = lineWidth - charSpacing;
                            }
                            // A line break alone on a line is recorded as that line, and the loop
                            // moves to the next.
                            lineY += fline;
                            array[entries++] = 1;
                            array[entries++] = lineWidth - charSpacing;
                            continue;
                        }
                    } else {
                        offsetIndex++;
                        lineChars++;
                        if (offsetIndex >= text.length) {
                            break;
                        }
                    }
                    while (true) {
                        char next = text[offsetIndex];
                        int nextAdvance = charWidth(next, charSpacing);
                        if (-1 != nextAdvance) {
                            int newWidth = lineWidth + nextAdvance;
                            if (widthLimit != -1 && newWidth - charSpacing > widthLimit) {
                                // Rewinding also restores the textWidth saved at the space; the
                                // rest works as for the first line.
                                if (wordWrap && spaceChars != 0) {
                                    offsetIndex = spaceIndex;
                                    lineWidth = spaceWidth;
                                    textWidth = spaceMaxWidth;
                                    lineChars = spaceChars;
                                }
                                textHeight = lineY + baseline;
                                if (lineWidth - charSpacing > textWidth) {
                                    textWidth = lineWidth - charSpacing;
                                }
                                // lineY moves down one line advance for the next line, while
                                // textHeight is the bottom of this line's cell without spacing.
                                // With baseline 12 and fline 14, the third line starts at 28 and
                                // the text is 40 tall.
                                lineY += fline;
                                array[entries++] = lineChars;
                                array[entries++] = lineWidth - charSpacing;
                                break;
                            }
                            offsetIndex++;
                            lineChars++;
                            lineWidth = newWidth;
                            if (offsetIndex >= text.length) {
                                textHeight = lineY + baseline;
                                if (lineWidth - charSpacing > textWidth) {
                                    textWidth = lineWidth - charSpacing;
                                }
                                array[entries++] = lineChars;
                                array[entries++] = lineWidth - charSpacing;
                                // The labelled break leaves the outer loop too, since the text is
                                // used up.
                                break lines;
                            }
                            if (next == ' ') {
                                spaceIndex = offsetIndex;
                                spaceWidth = lineWidth;
                                spaceMaxWidth = textWidth;
                                spaceChars = lineChars;
                                continue;
                            }
                            if (next == '\n') {
                                textHeight = lineY + baseline;
                                if (lineWidth - charSpacing > textWidth) {
                                    textWidth = lineWidth - charSpacing;
                                }
                                lineY += fline;
                                array[entries++] = lineChars;
                                array[entries++] = lineWidth - charSpacing;
                                break;
                            }
                        } else {
                            offsetIndex++;
                            lineChars++;
                            if (offsetIndex >= text.length) {
                                textHeight = lineY + baseline;
                                if (lineWidth - charSpacing > textWidth) {
                                    textWidth = lineWidth - charSpacing;
                                }
                                array[entries++] = lineChars;
                                array[entries++] = lineWidth - charSpacing;
                                break lines;
                            }
                        }
                    }
                }
            }
        }

        // The tail sits at fixed positions from the end, whatever number of pairs was used, so
        // callers find it through result.length.
        capacity = array.length;
        array[capacity - 3] = textWidth;
        array[capacity - 2] = textHeight;
        array[capacity - 1] = entries;

        return array;
    }

    /**
     * Returns the x of the requested point of a box w wide whose anchor point is x: LEFT, RIGHT,
     * or centre for any other align. Anchor 0 counts as TOP | LEFT. With anchor RIGHT, x 100 and w
     * 40, align LEFT gives 60, HCENTER gives 80 and RIGHT gives 100. An anchor without a
     * horizontal bit is rejected.
     */
    private static int horizontalOrigin(int x, int w, int anchor, int align) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x = x + (align == Graphics.LEFT ? -w / 2 :
                    (align == Graphics.RIGHT ? w / 2 : 0));
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = x - (align == Graphics.LEFT ? w :
                    (align == Graphics.RIGHT ? 0 : w / 2));
        } else if ((anchor & Graphics.LEFT) != 0) {
            x = x + (align == Graphics.LEFT ? 0 :
                    (align == Graphics.RIGHT ? w : w / 2));
        } else {
            throw new IllegalArgumentException("Valor no admitido como anchor: " + anchor);
        }
        return x;
    }

    /**
     * Moves y to the top of a box h tall: VCENTER by half, BOTTOM by all of it, TOP not at all,
     * with anchor 0 counting as TOP. BASELINE is not handled here, so an anchor whose only
     * vertical bit is BASELINE is rejected.
     */
    private static int verticalOrigin(int y, int h, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y = y - h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - (h);
        } else if ((anchor & Graphics.TOP) == 0) {
            throw new IllegalArgumentException("Valor no admitido como anchor: " + anchor);
        }
        return y;
    }

    // dibuja una sola linea componiendo los glifos en un buffer intermedio
    final void drawBuffered(Graphics g, char[] text, int off, int len, int x, int y, int anchor, int charSpacing) {
        // Composes the line into a fresh buffer, one cell tall and as wide as the inked text, then
        // draws it in one call with its top-left corner found from the anchor. Characters with no
        // glyph are skipped without advancing. The buffer is allocated on every call.
        if (text == null || text.length == 0) return;

        if (this.nativeFont != null) {
            g.setFont(this.nativeFont);
            g.drawChars(text, off, len, x, y, anchor);
            return;
        }
        final int to = off + len;
        // create the buffer
        final int bufferHeight = this.ascents[this.currentRange] + this.descents[this.currentRange];
        // Width leaves out the trailing charSpacing: with widths 3 and 5 and spacing 1 the buffer
        // is 9 wide, and the second glyph starts at column 4.
        int bufferWidth = stringWidth(text, off, len, charSpacing);
        bufferWidth = bufferWidth - charSpacing;

        final int bufferLength = bufferWidth * bufferHeight;
        int[] buffer = new int[bufferLength];

        int px = 0;
        for (int i = off; i < to; i++) {
            char ch = text[i];
            int glyphIndex, advance, glyphWidth;

            if ((glyphIndex = indexOf(ch)) == -1) continue;
            advance = charWidth(ch, charSpacing);
            glyphWidth = advance - charSpacing;

            // A negative spacing overlaps each glyph with the previous one by -charSpacing
            // columns. Those leading columns are blended over what is already there, and the rest
            // are copied. With spacing -1 and a glyph 6 wide, column 0 is blended and columns 1 to
            // 5 are copied.
            if (charSpacing < 0) {
                for (int j = 0; j < bufferHeight; j++) {
                    ImageUtils.alphaBlend(this.pixels, this.glyphOffsets[glyphIndex] + (j * this.sheetWidth), buffer, px + (bufferWidth * j), -charSpacing);
                    System.arraycopy(this.pixels, this.glyphOffsets[glyphIndex] + (j * this.sheetWidth) - charSpacing, buffer, px + (bufferWidth * j) - charSpacing, glyphWidth + charSpacing);
                }
            } else {
                for (int j = 0; j < bufferHeight; j++) {
                    System.arraycopy(this.pixels, this.glyphOffsets[glyphIndex] + (j * this.sheetWidth), buffer, px + (bufferWidth * j), glyphWidth);
                }

            }

            px += advance;
        }
        // The composed line is placed as a box bufferWidth by bufferHeight, so horizontalOrigin
        // with LEFT and verticalOrigin give its top-left corner; a BASELINE anchor is rejected
        // here.
        x = horizontalOrigin(x, bufferWidth, anchor, Graphics.LEFT);
        y = verticalOrigin(y, bufferHeight, anchor);
        GraphicsContext.drawRGB(g, buffer, 0, bufferWidth, x, y, bufferWidth, bufferHeight, true);
    }

    public final String getFamily() {
        return this.family;
    }

    public final int getSize() {
        return this.size;
    }

    public final int getStyle() {
        return this.style;
    }

    private boolean isBold() {
        if ((this.style & Font.STYLE_BOLD) != 0) return true;
        return false;
    }

    private boolean isItalic() {
        if ((this.style & Font.STYLE_ITALIC) != 0) return true;
        return false;
    }

    /**
     * Walks the chain of the char's bucket and returns the glyph index, or -1 when absent. Every
     * caller reaches it only from a bitmap branch, since native fonts have no hash tables.
     */
    private int indexOf(char ch) {
        int i = ch % this.hashHeads.length;
        for (int n = this.hashHeads[i]; n >= 0; n = this.hashNext[n]) {
            if (this.chars[n] == ch) return n;
        }
        return -1;
    }

    /**
     * Combines name, style and size, the fields a bitmap equals compares, so equal bitmap fonts
     * hash alike.
     */
    public final int hashCode() {
        int hashCode = this.name.hashCode() ^ this.style ^ size;
        return hashCode;
    }

    /**
     * Bitmap fonts compare size, style and name; a native font equals only another native font
     * with an equal native Font. Any non-BitmapFont argument fails the cast and gives false.
     */
    public final boolean equals(Object obj
    ) {
        if (obj
                == this) return true;
        if (obj
                == null) return false;
        BitmapFont other = null;
        try {
            other = (BitmapFont) obj
                    ;
            if (this.nativeFont == null) {
                return this.size == other.size && this.style == other.style && this.name.equals(other.name);
            } else {
                if (other.nativeFont == null) return false;
                return other.nativeFont.equals(this.nativeFont);
            }
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Spells the style out from its bits, and the tag shows which branch the instance uses.
     */
    public final String toString() {
        String styleName = (isBold() ? (isItalic() ? "bolditalic" : "bold") : (isItalic() ? "italic" : "plain"));
        return getClass().getName()
                + "[family=" + this.family
                + ",name=" + this.name
                + ",style=" + styleName
                + ",size=" + this.size
                + "(" + (this.nativeFont != null ? "System" : "Bitmap") + ")"
                + "]";
    }

    /**
     * Inverse of the face labels setFont assigns: matched ignoring case and with the same
     * spelling, while any other name gives -1.
     */
    public static int faceFromName(String face) {
        if (face.equalsIgnoreCase("System")) return Font.FACE_SYSTEM;
        else if (face.equalsIgnoreCase("Monospace")) return Font.FACE_MONOSPACE;
        else if (face.equalsIgnoreCase("Proporotional")) return Font.FACE_PROPORTIONAL;
        else return -1;
    }

    /**
     * Maps a Font.SIZE_ constant to its configured pixel height; any other value throws.
     */
    public static int pixelSizeOf(int size) {
        switch (size) {
            case Font.SIZE_SMALL:
                return smallSize;
            case Font.SIZE_MEDIUM:
                return mediumSize;
            case Font.SIZE_LARGE:
                return largeSize;
            default:
                throw new IllegalArgumentException("El tamaño especificado no se corresponde con ningún tamaño fijo de fuente: " + size);
        }
    }

    /**
     * Splits pixel sizes at the midpoints between the configured sizes. With small 10, medium 14
     * and large 20, sizes up to 12 are small, 13 to 17 medium, and larger ones large.
     */
    public static int nearestSizeConstant(int pixelSize) {
        if (pixelSize <= (smallSize + mediumSize) / 2) return Font.SIZE_SMALL;
        else if (pixelSize <= (mediumSize + largeSize) / 2) return Font.SIZE_MEDIUM;
        else return Font.SIZE_LARGE;
    }

    /**
     * Drops only this instance's references, so derived fonts that share these arrays keep their
     * own. Afterwards the instance counts as a bitmap font with no tables, so measuring or drawing
     * it throws NullPointerException, while name, size and lineHeight stay readable.
     */
    public final void dispose() {
        this.nativeFont = null;
        this.hashNext = null;
        this.hashHeads = null;
        this.pixels = null;
        this.spacings = null;
        this.descents = null;
        this.ascents = null;
        this.glyphHeights = null;
        this.baselines = null;
        this.rowHeights = null;
        this.rangeUpperBounds = null;
        this.sizes = null;
        this.offsets = null;
        this.glyphWidths = null;
        this.sheet = null;
        this.chars = null;
    }
}
