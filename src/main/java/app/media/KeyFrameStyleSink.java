package app.media;

public final class KeyFrameStyleSink implements StyleSink {
    private KeyFrame state;

    public KeyFrameStyleSink(KeyFrame state) {
        this.state = state;
    }

    public final int[] getRgbBuffer() {
        return null;
    }

    public final void setOffsetX(int offsetX) {
    }

    public final void setOffsetY(int offsetY) {
    }

    public final void setAlpha(byte alpha) {
    }

    public final void setBlend(byte blend) {
    }

    public final void setLeft(int left) {
        this.state.bottomOffset = left;
    }

    public final void setTop(int top) {
    }

    public final void setRight(int right) {
        this.state.height = right;
    }

    public final void setCount(int count) {
        this.state.width = count;
    }

    public final void setWidth(int width) {
    }

    public final void setMode(byte mode) {
    }

    public final void setFlags(byte flags) {
    }

    public final void setStyle(byte style) {
        this.state.horizontalAlign = style;
    }

    public final void setBottom(int bottom) {
        this.state.leftOffset = bottom;
    }

    public final void setHeight(int height) {
        this.state.rightOffset = height;
    }

    public final void setDepth(int depth) {
        this.state.topOffset = depth;
    }

    public final void setShade(byte shade) {
        this.state.verticalAlign = shade;
    }

    public final void setLabel(String label) {
    }

    public final void setSpacing(int spacing) {
    }

    public final void setInset(int inset) {
    }

    public final void setGap(int gap) {
    }

    public final void setIndent(int indent) {
    }

    public final void setTrim(int trim) {
    }

    public final void setEnabled(boolean enabled) {
    }

    public final void setExtra(int extra) {
    }
}
