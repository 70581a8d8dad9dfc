/*
 * Slides the new screen in over the old one in one of four directions. Both screens move as
 * sprites by the same speed each step, and the speed grows until the new screen reaches the
 * origin. setParameters or reverse sets the direction, and reset must run after them because it
 * reads the direction to place both sprites. Each step then moves one frame and sets the base
 * class's finished flag, and paint draws both sprites.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SlideTransition extends Transition {
    /**
     * The index in this array is the direction code: 0 up, 1 right, 2 down, 3 left.
     */
    private static String directions[] = {
            "up", "right", "down", "left"
    };
    private Sprite newSprite;
    private Sprite oldSprite;
    private int direction;
    private int width;
    private int height;

    /**
     * Speed in pixels per step; the acceleration is added to it after every step that does not
     * finish.
     */
    private int velocityX;
    private int velocityY;
    private int accelerationX;
    private int accelerationY;

    public final void reset() {
        super.reset();
        this.oldSprite = new Sprite(super.oldScreen);
        this.oldSprite.setPosition(0, 0);
        this.oldSprite.setVisible(true);
        this.newSprite = new Sprite(super.newScreen);
        this.width = super.oldScreen.getWidth();
        this.height = super.oldScreen.getHeight();

        // The new screen starts one full screen away, on the side it slides in from: for up it
        // sits below at y = height and moves by a negative y.
        if (this.direction == 0) {
            this.newSprite.setPosition(0, this.height);
            this.velocityX = 0;
            this.velocityY = -1;
            this.accelerationX = 0;
            this.accelerationY = -5;
        } else if (this.direction == 1) {
            this.newSprite.setPosition(-this.width, 0);
            this.velocityX = 1;
            this.velocityY = 0;
            this.accelerationX = 5;
            this.accelerationY = 0;
        } else if (this.direction == 2) {
            this.newSprite.setPosition(0, -this.height);
            this.velocityX = 0;
            this.velocityY = 1;
            this.accelerationX = 0;
            this.accelerationY = 5;
        } else if (this.direction == 3) {
            this.newSprite.setPosition(this.width, 0);
            this.velocityX = -1;
            this.velocityY = 0;
            this.accelerationX = -5;
            this.accelerationY = 0;
        }

        this.oldSprite.setVisible(true);
    }

    public final void step() {
        if (!super.finished) {
            int x1 = this.newSprite.getX();
            int y1 = this.newSprite.getY();
            int x2 = this.oldSprite.getX();
            int y2 = this.oldSprite.getY();

            // The speed grows by 5 each step. Sliding up on a 20-pixel-high screen, the new
            // screen's y goes 20, 19, 13, 2, then -14, which is clamped, so the slide finishes in
            // four steps.
            x1 += this.velocityX;
            y1 += this.velocityY;
            x2 += this.velocityX;
            y2 += this.velocityY;

            // Overshooting the origin snaps the new screen to 0 and puts the old one exactly one
            // screen away. It also marks the transition finished, so later steps do nothing.
            if (this.direction == 0 && y1 < 0) {
                y1 = 0;
                y2 = -this.height;
                super.finished = true;
            }
            if (this.direction == 1 && x1 > 0) {
                x1 = 0;
                x2 = this.width;
                super.finished = true;
            }
            if (this.direction == 2 && y1 > 0) {
                y1 = 0;
                y2 = this.height;
                super.finished = true;
            }
            if (this.direction == 3 && x1 < 0) {
                x1 = 0;
                x2 = -this.width;
                super.finished = true;
            }
            this.newSprite.setPosition(x1, y1);
            this.oldSprite.setPosition(x2, y2);

            // Accelerate until the sliding image reaches its final position.
            if (!super.finished) {
                this.velocityX += this.accelerationX;
                this.velocityY += this.accelerationY;
            }
        }
    }

    /**
     * The new screen is drawn second, so it covers the old one where they overlap.
     */
    public final void paint(Graphics g) {
        this.oldSprite.paint(g);
        this.newSprite.paint(g);
    }

    public final void setParameters(String params) {
        // Unknown or null names fall back to left (3).
        this.direction = 3;

        for (int i = 0; i < this.directions.length; i++) {
            if (this.directions[i].equals(params)) {
                this.direction = i;
                break;
            }
        }
    }

    // Switches to the opposite direction.
    public final void reverse() {
        // Up (0) becomes down (2) and left (3) becomes right (1). The change takes effect at the
        // next reset.
        this.direction = (this.direction + 2) % 4;
    }

    /**
     * After this, step and paint need a new reset before they can run.
     */
    public final void dispose() {
        this.newSprite = null;
        this.oldSprite = null;
    }
}
