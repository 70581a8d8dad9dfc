package app.media;

public interface StyleSink {
    void setOffsetX(int offsetX);

    void setOffsetY(int offsetY);

    void setAlpha(byte alpha);

    void setBlend(byte blend);

    void setLeft(int left);

    void setTop(int top);

    void setWidth(int width);

    void setMode(byte mode);

    void setFlags(byte flags);

    void setRight(int right);

    void setStyle(byte style);

    void setBottom(int bottom);

    int[] getRgbBuffer();

    void setHeight(int height);

    void setDepth(int depth);

    void setShade(byte shade);

    void setCount(int count);

    void setLabel(String label);

    void setSpacing(int spacing);

    void setInset(int inset);

    void setGap(int gap);

    void setIndent(int indent);

    void setTrim(int trim);

    void setExtra(int extra);

    void setEnabled(boolean enabled);
}
