package app.media;

import javax.microedition.lcdui.Image;

public final class ButtonScreen extends BaseScreen2 {
    private Image normalImage;
    private Image pressedImage;
    private Image disabledImage;
    private ImageListItem renderer;
    public int selectedIndex;
    public ImageEntry normalFrame;
    public boolean wrapAround;
    public ImageEntry pressedFrame;
    public ImageEntry disabledFrame;

    public ButtonScreen() {
        renderer = new ImageListItem();
    }

    public final void prepare() {
        super.prepare();
    }

    public final void loadImages() {
        normalImage = normalFrame.image;
        pressedImage = pressedFrame.image;
        disabledImage = disabledFrame.image;
        try {
            Rect rectangle = new Rect(this.x, this.y, this.width, this.height);
            renderer.setBounds(rectangle);
            renderer.init(normalImage,
                    pressedImage,
                    disabledImage,
                    title,
                    wrapAround,
                    getFont());
            renderer.setOwner(this);
            if (selectedIndex != -1)
                ImageListItem.setIconSpacing(selectedIndex);
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public final void paint(Graphics2 g, Rect rectangle) {
        renderer.render(g);
    }

    protected final void paintRange(Graphics2 g, Rect rectangle, Rect rectangle1) {
        renderer.render(g);
    }

    public final Extent getSelection() {
        Rect rectangle = renderer.getBounds();
        return new Extent(rectangle.width, rectangle.height);
    }

    public final boolean onKeyPressed(int key) {
        int action = getGameAction2(key);
        // digit keys are passed on as raw key codes
        if (key != 48 && key != 49 && key != 50 && key != 51 && key != 52
                && key != 53 && key != 54 && key != 55 && key != 56 && key != 57) {
            if (!KeyCodes.isGameKey(key) && action != 0)
                return renderer.handleKey(action);
            return renderer.handleKey(key);
        }
        return renderer.handleKey(key);
    }

    public final void onVisibilityChanged(boolean flag) throws PlayerException {
        super.onVisibilityChanged(flag);
        renderer.setEnabled(true);
    }

    public final void onFocusChanged(boolean flag) throws PlayerException {
        super.onFocusChanged(flag);
        renderer.setEnabled(false);
    }

    public final void onDestroy() {
        super.onDestroy();
        renderer.reset();
        renderer = null;
    }
}
