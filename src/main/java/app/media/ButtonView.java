/*
 * Draws a button as an icon with its caption centred over it, and keeps a pressed flag that only
 * the FIRE game action sets and clears. Each change of that flag is handed to the inherited
 * notifyScreenChanged with the view's screen rectangle. paint chooses the pressed, disabled or
 * normal icon from the flag and the inherited locked state.
 */
package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonView extends TextInputHandler {
    public boolean pressed = false;
    public Image iconNormal;
    public Image iconPressed;
    public Image iconDisabled;
    public String caption;
    public BitmapFont font;

    public ButtonView() {

    }


    /**
     * Only false has an effect, clearing the pressed flag; true leaves the state unchanged.
     */
    public final void setEnabled(boolean flag) {
        try {
            if (flag == false)
                pressed = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void paint(GraphicsContext g) {
        int x = super.screen.x;
        int y = super.screen.y;
        try {
            // Nothing is drawn until all three icons are set, which also holds after reset.
            if (iconNormal == null || iconDisabled == null || iconPressed == null)
                return;
            if (!pressed) {
                char ac[] = caption.toCharArray();
                if (super.locked)
                    g.drawImage(iconDisabled,
                            x + super.padding, y + super.padding + super.screen.height / 2, 0);
                else
                    g.drawImage(iconNormal,
                            x + super.padding, y + super.padding + super.screen.height / 2, 0);
                g.setFont(font);
                // The caption is centred on the icon's middle and bottom-anchored half a line
                // below the vertical midpoint. With padding 2, height 40, icon width 30 and line
                // height 10, the icon goes to (2, 22) and the caption anchor to (17, 27).
                g.drawChars(ac, 0, caption.length(),
                        x + super.padding + iconNormal.getWidth() / 2,
                        y + super.padding + super.screen.height / 2 + g.getFont().getLineHeight() / 2
                        , Graphics.BOTTOM | Graphics.HCENTER, 0, super.cursor);
            } else {
                g.drawImage(iconPressed,
                        x + super.padding, y + super.padding + super.screen.height / 2, 0);
                char ac1[] = new char[caption.length()];
                caption.getChars(0, caption.length(), ac1, 0);
                g.setFont(font);
                // While pressed, the caption moves one pixel right and down, to (18, 28) in the
                // same example.
                g.drawChars(ac1, 0, caption.length(), x + super.padding + iconNormal.getWidth() / 2 + 1,
                        y + super.padding + super.screen.height / 2 + g.getFont().getLineHeight() / 2 + 1, Graphics.BOTTOM | Graphics.HCENTER, 0, super.cursor);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return;
    }

    public final boolean pressKey(int key) {

        if (key == Canvas.FIRE) {
            pressed = true;
            this.notifyScreenChanged(screen);
            return true;
        }
        return false;
    }

    public final boolean releaseKey(int key) {
        if (key == Canvas.FIRE) {
            pressed = false;
            this.notifyScreenChanged(screen);
            return true;
        }
        return false;
    }

    public final void reset() {
        super.reset();
        iconNormal = null;
        iconPressed = null;
        iconDisabled = null;
        caption = null;
        font = null;
    }
}
