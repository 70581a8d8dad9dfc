/*
 * An input widget whose value, painting and keys all live in a SlideBarView; getText reports the
 * view's current value as a string.
 */
package app.media;

/** Barra deslizante (ui-slideBar): la pinta y la mueve su SlideBarView; el texto es su valor. */
public final class SlideBar extends InputWidget {
    public int valueMax, valueMin, valueInitial, colorBar, numInterDrawing, numSubInterMoving, barWidth, colorSelected;
    public boolean drawScale, drawBorders;
    public String orientation;
    public SlideBarView renderer = new SlideBarView();

    public String getText() {
        return String.valueOf(renderer.value);
    }

    /**
     * Parses the trimmed text as the current value and passes every setting to the view again.
     * Settings changed later only take effect on the next setText, and non-numeric text throws
     * NumberFormatException.
     */
    public void setText(String value) {
        renderer.configure(valueMax, valueMin, Integer.parseInt(value.trim()), numInterDrawing, numSubInterMoving, barWidth,
            colorBar, colorSelected, drawScale, drawBorders, orientation);
        refresh();
    }

    protected void paintContent(GraphicsContext g, Rect mar) {
        renderer.draw(g);
    }

    public boolean onKeyPressed(int key) {
        // Keys reach the view only as game actions, so keys without one arrive as 0.
        return renderer.handleKey(getGameAction(key));
    }
}
