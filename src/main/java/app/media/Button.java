package app.media;

import javax.microedition.lcdui.Image;

public final class Button extends InputWidget {
    private Image normalImage;
    private Image pressedImage;
    private Image disabledImage;
    private ButtonView renderer;
    public ImageEntry normalFrame;
    public ImageEntry pressedFrame;
    public ImageEntry disabledFrame;

    public Button() {
        renderer = new ButtonView();
    }

    public final void layout() {
        super.layout();
    }

    public final void loadImages() {
        pressedImage = pressedFrame.image;
        normalImage = normalFrame.image;
        disabledImage = disabledFrame.image;
        try {
            Rect rectangle = new Rect(x, y, width, height);
            renderer.setScreen(rectangle);
            ButtonView label = renderer;
            String text = value;
            BitmapFont font = getFont();
            // the icons belong to each label and are set only once
            if (label.iconNormal == null) {
                label.iconNormal = normalImage;
                label.iconDisabled = disabledImage;
                label.iconPressed = pressedImage;
            }
            label.font = font;
            label.label2 = text;
            label.highlighted = false;
            renderer.addListener(this);
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public final void paintContent(GraphicsContext g, Rect rectangle) {
        g.setColor(textColor);
        renderer.paint(g);
    }

    public final boolean onKeyPressed(int key) {
        int action = getGameAction(key);
        // digit keys are passed on as raw key codes
        if (key != 48 && key != 49 && key != 50 && key != 51 && key != 52
                && key != 53 && key != 54 && key != 55 && key != 56 && key != 57) {
            if (!KeyCodes.isSpecialKey(key) && action != 0)
                return renderer.pressKey(action);
            return renderer.pressKey(key);
        }
        return renderer.pressKey(key);
    }

    public final boolean onKeyReleased(int i) {
        return renderer.releaseKey(getGameAction(i));
    }

    public final Extent getPreferredSize() {
        Rect rectangle = renderer.getScreen();
        return new Extent(rectangle.width, rectangle.height);
    }

    protected final void paintContentClipped(GraphicsContext g, Rect rectangle, Rect rectangle1) {
        g.setColor(textColor);
        renderer.paint(g);
    }

    public final void setFocused(boolean runHandler) throws ActionException {
        super.setFocused(runHandler);
        renderer.setEnabled(true);
    }

    public final void blur(boolean runHandler) throws ActionException {
        super.blur(runHandler);
        renderer.setEnabled(false);
    }

    public final void reset() {
        super.reset();
        renderer.reset();
        renderer = null;
    }
}
