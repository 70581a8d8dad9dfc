package app.media;

import javax.microedition.lcdui.Image;

public final class CheckBox extends InputWidget {
    private Image normalImage;
    private Image pressedImage;
    private Image disabledImage;
    private ChoiceView renderer;
    public int selectedIndex;
    public ImageEntry normalFrame;
    public boolean wrapAround;
    public ImageEntry pressedFrame;
    public ImageEntry disabledFrame;

    public CheckBox() {
        renderer = new ChoiceView();
    }

    public final void layout() {
        super.layout();
    }

    public final void loadImages() {
        normalImage = normalFrame.image;
        pressedImage = pressedFrame.image;
        disabledImage = disabledFrame.image;
        try {
            Rect rectangle = new Rect(this.x, this.y, this.width, this.height);
            renderer.setScreen(rectangle);
            renderer.init(normalImage,
                    pressedImage,
                    disabledImage,
                    value,
                    wrapAround,
                    getFont());
            renderer.addListener(this);
            if (selectedIndex != -1)
                ChoiceView.setIconSpacing(selectedIndex);
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public final void paintContent(GraphicsContext g, Rect rectangle) {
        g.setColor(textColor);
        renderer.render(g);
    }

    protected final void paintContentClipped(GraphicsContext g, Rect rectangle, Rect rectangle1) {
        g.setColor(textColor);
        renderer.render(g);
    }

    public final Extent getPreferredSize() {
        Rect rectangle = renderer.getScreen();
        return new Extent(rectangle.width, rectangle.height);
    }

    public final boolean onKeyPressed(int key) {
        int action = getGameAction(key);
        // digit keys are passed on as raw key codes
        if (key != 48 && key != 49 && key != 50 && key != 51 && key != 52
                && key != 53 && key != 54 && key != 55 && key != 56 && key != 57) {
            if (!KeyCodes.isSpecialKey(key) && action != 0)
                return renderer.handleKey(action);
            return renderer.handleKey(key);
        }
        return renderer.handleKey(key);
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
