/*
 * StyleSink that writes only position, size and alignment values into the KeyFrame it wraps, and
 * ignores colour, border, focus, font, text and enabled settings. Writes go straight into the
 * shared KeyFrame, so its owner sees each change right away.
 */
package app.media;

public final class KeyFrameStyleSink implements StyleSink {
    /**
     * Must be non-null for the writing setters, which dereference it without a check.
     */
    private KeyFrame state;

    public KeyFrameStyleSink(KeyFrame state) {
        this.state = state;
    }

    /**
     * Has no margins to report, so callers of getMargins must handle a null array.
     */
    public final int[] getMargins() {
        return null;
    }

    /**
     * Setters with empty bodies leave the KeyFrame untouched; only bottom, height, width, align,
     * left, right, top and vertical align are stored.
     */
    public final void setBackgroundColor(int backgroundColor) {
    }

    public final void setBorderColor(int borderColor) {
    }

    public final void setBorderStyle(byte borderStyle) {
    }

    public final void setBorderWidth(byte borderWidth) {
    }

    public final void setBottom(int bottom) {
        this.state.bottomOffset = bottom;
    }

    public final void setMaxWidth(int maxWidth) {
    }

    public final void setHeight(int height) {
        this.state.height = height;
    }

    public final void setWidth(int width) {
        this.state.width = width;
    }

    public final void setFocusColor(int focusColor) {
    }

    public final void setFocusStyle(byte focusStyle) {
    }

    public final void setFocusWidth(byte focusWidth) {
    }

    public final void setAlign(byte align) {
        this.state.horizontalAlign = align;
    }

    public final void setLeft(int left) {
        this.state.leftOffset = left;
    }

    public final void setRight(int right) {
        this.state.rightOffset = right;
    }

    public final void setTop(int top) {
        this.state.topOffset = top;
    }

    public final void setVerticalAlign(byte verticalAlign) {
        this.state.verticalAlign = verticalAlign;
    }

    public final void setFontFamily(String fontFamily) {
    }

    public final void setFontSize(int fontSize) {
    }

    public final void setFontWeight(int fontWeight) {
    }

    public final void setFontStyle(int fontStyle) {
    }

    public final void setTextAlign(int textAlign) {
    }

    public final void setTrim(int trim) {
    }

    public final void setEnabled(boolean enabled) {
    }

    public final void setTextColor(int textColor) {
    }
}
