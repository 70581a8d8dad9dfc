/*
 * Receiver for parsed style properties: position and size, alignment, colours, borders, focus,
 * fonts, text and enabled state. Each implementation decides which values to keep.
 */
package app.media;

public interface StyleSink {
    void setBackgroundColor(int backgroundColor);

    void setBorderColor(int borderColor);

    void setBorderStyle(byte borderStyle);

    void setBorderWidth(byte borderWidth);

    void setBottom(int bottom);

    void setMaxWidth(int maxWidth);

    void setFocusColor(int focusColor);

    void setFocusStyle(byte focusStyle);

    void setFocusWidth(byte focusWidth);

    void setHeight(int height);

    void setAlign(byte align);

    void setLeft(int left);

    /**
     * The only query in the interface. Implementations may return null, as KeyFrameStyleSink does.
     */
    int[] getMargins();

    void setRight(int right);

    void setTop(int top);

    void setVerticalAlign(byte verticalAlign);

    void setWidth(int width);

    void setFontFamily(String fontFamily);

    void setFontSize(int fontSize);

    void setFontWeight(int fontWeight);

    void setFontStyle(int fontStyle);

    void setTextAlign(int textAlign);

    void setTrim(int trim);

    void setTextColor(int textColor);

    void setEnabled(boolean enabled);
}
