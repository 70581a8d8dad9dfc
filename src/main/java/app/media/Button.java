/*
 * Adapts a ButtonView to the widget tree. loadImages copies the three images from their entries
 * into the view, sizes the view to the widget bounds and registers the widget as its listener, and
 * both paint methods then hand drawing to the view. Key presses become game actions where possible
 * and are forwarded, so a key mapped to FIRE presses the button and its release lets it go. Losing
 * focus clears the pressed state.
 */
package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Button extends InputWidget {
    private Image releasedImage;
    private Image pressedImage;
    private Image disabledImage;
    private ButtonView view;
    public ImageEntry releasedEntry;
    public ImageEntry pressedEntry;
    public ImageEntry disabledEntry;

    public Button() {
        view = new ButtonView();
    }

    public final void layout() {
        super.layout();
    }

    /**
     * Must run after the three entries are set. They are read before the try, so a null entry
     * throws to the caller, while any failure inside the view setup is swallowed and can leave the
     * view partly configured.
     */
    public final void loadImages() {
        pressedImage = pressedEntry.image;
        releasedImage = releasedEntry.image;
        disabledImage = disabledEntry.image;
        try {
            Rect rectangle = new Rect(x, y, width, height);
            view.setScreen(rectangle);
            // the icons belong to each view and are set only once
            if (view.iconNormal == null) {
                view.iconNormal = releasedImage;
                view.iconDisabled = disabledImage;
                view.iconPressed = pressedImage;
            }
            view.font = getFont();
            view.caption = value;
            view.pressed = false;
            view.addListener(this);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void paintContent(GraphicsContext g, Rect rectangle) {
        g.setColor(textColor);
        view.paint(g);
    }

    public final boolean onKeyPressed(int key) {
        int action = getGameAction(key);
        // digit keys are passed on as raw key codes
        if (key != Canvas.KEY_NUM0 && key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4
                && key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8 && key != Canvas.KEY_NUM9) {
            // Non-digit keys that are not special and map to a game action are forwarded as that
            // action. For example, a key whose action is FIRE reaches pressKey as Canvas.FIRE,
            // which sets pressed and returns true.
            if (!KeyCodes.isSpecialKey(key) && action != 0)
                return view.pressKey(action);
            return view.pressKey(key);
        }
        return view.pressKey(key);
    }

    public final boolean onKeyReleased(int i) {
        return view.releaseKey(getGameAction(i));
    }

    public final Extent getPreferredSize() {
        // The preferred size is the rectangle the view was given in loadImages.
        Rect rectangle = view.getScreen();
        return new Extent(rectangle.width, rectangle.height);
    }

    protected final void paintContentClipped(GraphicsContext g, Rect rectangle, Rect rectangle1) {
        g.setColor(textColor);
        view.paint(g);
    }

    public final void setFocused(boolean runHandler) throws ActionException {
        super.setFocused(runHandler);
        view.setEnabled(true);
    }

    public final void blur(boolean runHandler) throws ActionException {
        super.blur(runHandler);
        // Clears the view's pressed flag, so a button blurred while held is not drawn pressed.
        view.setEnabled(false);
    }

    public final void reset() {
        super.reset();
        view.reset();
        view = null;
    }
}
