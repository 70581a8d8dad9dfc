/*
 * A check box input widget that hands drawing, keys and enabled state to a ChoiceView. loadImages
 * copies the three ImageEntry images and sets up the view with the widget's bounds, value,
 * selected flag and font, then registers the widget as the view's listener. Painting sets the text
 * color and renders the view, and the preferred size is read back from the view's screen
 * rectangle. Focus enables the view and blur disables it. reset releases the view and drops the
 * reference.
 */
package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CheckBox extends InputWidget {
    private Image selectedImage;
    private Image unselectedImage;
    private Image disabledImage;
    private ChoiceView view;
    public int margin;
    public ImageEntry selectedEntry;
    public boolean selected;
    public ImageEntry unselectedEntry;
    public ImageEntry disabledEntry;

    public CheckBox() {
        view = new ChoiceView();
    }

    public final void layout() {
        super.layout();
    }

    /**
     * All three entries must be set before this runs, since each image is read from them directly.
     */
    public final void loadImages() {
        selectedImage = selectedEntry.image;
        unselectedImage = unselectedEntry.image;
        disabledImage = disabledEntry.image;
        try {
            Rect rectangle = new Rect(this.x, this.y, this.width, this.height);
            view.setScreen(rectangle);
            view.init(selectedImage,
                    unselectedImage,
                    disabledImage,
                    value,
                    selected,
                    getFont());
            view.addListener(this);
            // -1 means no margin was given. setIconSpacing is called on the class, not on this
            // view.
            if (margin != -1)
                ChoiceView.setIconSpacing(margin);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void paintContent(GraphicsContext g, Rect rectangle) {
        g.setColor(textColor);
        view.render(g);
    }

    protected final void paintContentClipped(GraphicsContext g, Rect rectangle, Rect rectangle1) {
        g.setColor(textColor);
        view.render(g);
    }

    public final Extent getPreferredSize() {
        Rect rectangle = view.getScreen();
        return new Extent(rectangle.width, rectangle.height);
    }

    /**
     * Digits go to the view as raw key codes, so KEY_NUM2 is never turned into its game action.
     * Other non-special keys that map to a game action go as that action. Special keys, and keys
     * with no action (0), go as their code.
     */
    public final boolean onKeyPressed(int key) {
        int action = getGameAction(key);
        // digit keys are passed on as raw key codes
        if (key != Canvas.KEY_NUM0 && key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4
                && key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8 && key != Canvas.KEY_NUM9) {
            if (!KeyCodes.isSpecialKey(key) && action != 0)
                return view.handleKey(action);
            return view.handleKey(key);
        }
        return view.handleKey(key);
    }

    public final void setFocused(boolean runHandler) throws ActionException {
        super.setFocused(runHandler);
        // The view's enabled state follows focus, and it is set after the superclass has run its
        // focus handling.
        view.setEnabled(true);
    }

    public final void blur(boolean runHandler) throws ActionException {
        super.blur(runHandler);
        view.setEnabled(false);
    }

    public final void reset() {
        super.reset();
        view.reset();
        view = null;
    }
}
