/*
 * Over ten steps, paints the old screen and then the matching region of the new screen, growing
 * from one edge. Direction indexes are 0 up, 1 right, 2 down and 3 left. Odd directions grow the
 * width and even ones the height.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Transición "roll": la pantalla nueva se desenrolla desde un borde (roll-up|right|down|left, por defecto down). */
public final class RollTransition extends Transition {
    private static final String[] directions = {"up", "right", "down", "left"};
    private int direction, frame;

    public final void reset() {
        super.reset();
        frame = 0;
    }

    public final void step() {
        // finished is set on the tenth step; reset puts frame back to 0.
        if (++frame >= 10) {
            finished = true;
        }
    }

    public final void paint(Graphics g) {
        int w = oldScreen.getWidth(), h = oldScreen.getHeight();
        // With direction 3, w 240 and frame 4, rw is 96 and x is 144, so the new screen fills the
        // rightmost 96 columns.
        int rw = direction % 2 == 1 ? w * frame / 10 : w;
        int rh = direction % 2 == 0 ? h * frame / 10 : h;
        int x = direction == 3 ? w - rw : 0;
        int y = direction == 0 ? h - rh : 0;
        g.drawImage(oldScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // At frame 0 the revealed size is zero, so only the old screen is drawn.
        if (rw > 0 && rh > 0) {
            g.drawRegion(newScreen, x, y, rw, rh, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setParameters(String params) {
        // Null or unknown params keep the default, 2.
        direction = 2;
        for (int i = 0; i < directions.length; i++) {
            if (directions[i].equals(params)) {
                direction = i;
            }
        }
    }

    // Cambia a la dirección opuesta.
    public final void reverse() {
        // Up and down swap, and so do right and left.
        direction = (direction + 2) % 4;
    }
}
