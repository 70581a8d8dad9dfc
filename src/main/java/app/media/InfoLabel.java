package app.media;

import javax.microedition.lcdui.Graphics;

/** Texto de un documento (&lt;text&gt;) y base de los widgets de entrada. */
public class InfoLabel extends Widget {
    /** Fuente de la librería (fontRef). */
    public FontResource font;
    public String text;
    /** Valor o rótulo del widget; el id sigue en Widget.id. */
    public String value;
    public String fontName;
    public int fontSize = Integer.MIN_VALUE, fontWeight = Integer.MIN_VALUE, fontStyle = Integer.MIN_VALUE;
    public int textColor = 0;
    /** Alineación del texto: 0 derecha, 1 izquierda, 2 centro, 3 justificado. */
    public int align = 1;

    public void setText(String text) {
        this.text = text;
        refresh();
    }

    public void refresh() {
        // The layout is invalidated before the repaint, so the new text is measured before it is
        // drawn.
        invalidateLayout();
        owner.repaintNode(this);
    }

    /**
     * Unlike setText, this neither lays out again nor repaints.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /** La fuente de la librería, la registrada con fontName o la del sistema. */
    public BitmapFont getFont() {
        if (font != null && font.font != null) {
            return font.font;
        }
        // Integer.MIN_VALUE marks an unset property. Weight and style are OR-ed, and unset ones
        // count as 0.
        int style = (fontWeight == Integer.MIN_VALUE ? 0 : fontWeight) | (fontStyle == Integer.MIN_VALUE ? 0 : fontStyle);
        // An unset size falls back to 12.
        int size = fontSize == Integer.MIN_VALUE ? 12 : fontSize;
        BitmapFont f = fontName == null ? null : FontCache.getInstance().get(fontName, style, size);
        return f != null ? f : BitmapFont.createDefault().derive(style, size);
    }

    protected void paintContent(GraphicsContext g, Rect mar) {
        if (text != null) {
            g.setColor(textColor);
            // el punto de anclaje es el que nombra la alineación: borde derecho (TOP|RIGHT) o centro (TOP|HCENTER)
            int ax = align == 0 ? mar.width : align == 2 ? mar.width / 2 : 0;
            // drawWrapped takes the raw Graphics, so the context translation is added by hand.
            getFont().drawWrapped(g.graphics, text.toCharArray(), 0, mar.x + ax + g.translateX, mar.y + g.translateY,
                align == 0 ? Graphics.TOP | Graphics.RIGHT : align == 2 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT, mar.width, mar.height, 0, 0, 0, align, true);
        }
    }

    protected void paintContentClipped(GraphicsContext g, Rect mar, Rect mask) {
        paintContent(g, mar);
    }

    public void setTextColor(int val) { textColor = val; }
    public void setFontFamily(String val) { fontName = val; }
    public void setFontSize(int val) { fontSize = val; }
    public void setFontWeight(int val) { fontWeight = val; }
    public void setFontStyle(int val) { fontStyle = val; }
    public void setTextAlign(int val) { align = val; }
}
