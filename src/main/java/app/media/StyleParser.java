/*
 * Parses attribute values and applies an inline style. put splits the style on ';', cuts each rule
 * at its first ':', trims the name and value, and calls the StyleSink setter picked by the name's
 * index in KEYS. Rules without a colon, and unknown names, are skipped. Sizes are packed as value
 * << 4, with 2 in the low bits for percentages. Colors are hex.
 */
package app.media;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Valores de los atributos: medidas, opacidad, porcentajes, colores y el atributo style ("nombre:valor;..."). */
public final class StyleParser {
    private static final String[] KEYS = { "background-color", "border-color", "border-style", "border-width",
        "focus-color", "focus-style", "focus-width", "margin", "top", "right", "bottom", "left", "width", "height",
        "align", "valign", "color", "font-family", "font-size", "font-weight", "font-style", "text-align" };
    /**
     * Alignment setters get this index plus 1, so 0 means an unknown value. Both lists are
     * searched in full, so "middle" gives 5.
     */
    private static final String[] ALIGNS = { "left", "center", "right", "top", "middle", "bottom" };
    /**
     * Here the index itself is the value: right 0, left 1, center 2, justify 3, unknown -1, the
     * same codes InfoLabel.align uses.
     */
    private static final String[] TEXT_ALIGNS = { "right", "left", "center", "justify" };

    /** Aplica las declaraciones del estilo a <code>sink</code> por sus setters. */
    public void put(String style, StyleSink sink) {
        String[] rules = StringUtil.split(style, ';');
        for (int i = 0; i < rules.length; i++) {
            int colon = rules[i].indexOf(':');
            if (colon == -1) {
                continue;
            }
            // Only the first colon splits the rule, so a value may itself contain colons.
            String v = rules[i].substring(colon + 1).trim();
            switch (indexOf(KEYS, rules[i].substring(0, colon).trim())) {
                case 0: sink.setBackgroundColor(parse(v)); break;
                case 1: sink.setBorderColor(parse(v)); break;
                // Any value other than "dotted" gives SOLID.
                case 2: sink.setBorderStyle((byte) ("dotted".equals(v) ? Graphics.DOTTED : Graphics.SOLID)); break;
                // Narrowed to a byte, so 200 becomes -56.
                case 3: sink.setBorderWidth((byte) parseDimension(v)); break;
                case 4: sink.setFocusColor(parse(v)); break;
                case 5: sink.setFocusStyle((byte) ("dotted".equals(v) ? Graphics.DOTTED : Graphics.SOLID)); break;
                case 6: sink.setFocusWidth((byte) parseDimension(v)); break;
                case 7: {
                    // Four space-separated values fill margins[0..3] in order. Any other count
                    // puts the first value in all four. Null margins from the sink leave
                    // everything unset.
                    String[] m = StringUtil.split(v, ' ');
                    int[] margins = sink.getMargins();
                    for (int j = 0; j < 4 && margins != null; j++) {
                        margins[j] = parseDimension(m[m.length == 4 ? j : 0]);
                    }
                    break;
                }
                case 8: sink.setTop(parseSize(v)); break;
                case 9: sink.setRight(parseSize(v)); break;
                case 10: sink.setBottom(parseSize(v)); break;
                case 11: sink.setLeft(parseSize(v)); break;
                case 12: sink.setWidth(parseSize(v)); break;
                case 13: sink.setHeight(parseSize(v)); break;
                case 14: sink.setAlign((byte) (indexOf(ALIGNS, v) + 1)); break;
                case 15: sink.setVerticalAlign((byte) (indexOf(ALIGNS, v) + 1)); break;
                case 16: sink.setTextColor(parse(v)); break;
                case 17: sink.setFontFamily(v); break;
                case 18: sink.setFontSize(parseDimension(v)); break;
                // Only "bold" and "italic" are recognised; anything else gives STYLE_PLAIN.
                case 19: sink.setFontWeight("bold".equals(v) ? Font.STYLE_BOLD : Font.STYLE_PLAIN); break;
                case 20: sink.setFontStyle("italic".equals(v) ? Font.STYLE_ITALIC : Font.STYLE_PLAIN); break;
                case 21: sink.setTextAlign(indexOf(TEXT_ALIGNS, v)); break;
            }
        }
    }

    /**
     * Exact, case-sensitive match. -1 matches no case in put's switch.
     */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Medida codificada como la lee LayoutMetrics.decodeSize: "NN%" o píxeles. */
    private static int parseSize(String value) {
        // "30" gives 480, which is 30 << 4, and "30%" gives 482.
        return value.endsWith("%") ? parsePercent(value) : parseDimension(value) << 4;
    }

    /** Medida en píxeles; -1 si no hay valor. */
    public static int parseDimension(String value) {
        // A null value gives -1; other text must be a whole number after trimming, or
        // NumberFormatException is thrown.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /** Opacidad 0..100; 100 si no hay valor. */
    public static byte parseAlpha(String value) {
        // Null means 100. The number is not range-checked before it is narrowed to a byte.
        return (byte) (value == null ? 100 : Integer.parseInt(value.trim()));
    }

    /** "NN%" codificado como (NN << 4) | 2. */
    public static int parsePercent(String value) {
        // The shift binds tighter than '|', so "50%" gives 800 | 2 = 802; spaces before the % are
        // trimmed.
        return Integer.parseInt(value.substring(0, value.length() - 1).trim()) << 4 | 2;
    }

    /** Color "#RRGGBB" o "RRGGBB". */
    public static int parse(String value) {
        value = value.trim();
        // Reads hex digits after an optional '#', so "#FF8000" gives 0xFF8000. Values above
        // 0x7FFFFFFF throw NumberFormatException.
        return Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
    }
}
