package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SlideTransition extends Transition {
    private static String directions[] = {
            "up", "right", "down", "left"
    };
    private Sprite scrollSprite;
    private Sprite baseSprite;
    private int direction;
    private int width;
    private int height;

    private int unitX;
    private int unitY;
    private int speedX;
    private int speedY;

    public final void reset() {
        super.reset();
        this.baseSprite = new Sprite(super.oldScreen);
        this.baseSprite.setPosition(0, 0);
        this.baseSprite.setVisible(true);
        this.scrollSprite = new Sprite(super.newScreen);
        this.width = super.oldScreen.getWidth();
        this.height = super.oldScreen.getHeight();

        if (this.direction == 0) {
            this.scrollSprite.setPosition(0, this.height);
            this.unitX = 0;
            this.unitY = -1;
            this.speedX = 0;
            this.speedY = -5;
        } else if (this.direction == 1) {
            this.scrollSprite.setPosition(-this.width, 0);
            this.unitX = 1;
            this.unitY = 0;
            this.speedX = 5;
            this.speedY = 0;
        } else if (this.direction == 2) {
            this.scrollSprite.setPosition(0, -this.height);
            this.unitX = 0;
            this.unitY = 1;
            this.speedX = 0;
            this.speedY = 5;
        } else if (this.direction == 3) {
            this.scrollSprite.setPosition(this.width, 0);
            this.unitX = -1;
            this.unitY = 0;
            this.speedX = -5;
            this.speedY = 0;
        }

        this.baseSprite.setVisible(true);
    }

    public final void step() {
        if (!super.finished) {
            int x1 = this.scrollSprite.getX();
            int y1 = this.scrollSprite.getY();
            int x2 = this.baseSprite.getX();
            int y2 = this.baseSprite.getY();

            x1 += this.unitX;
            y1 += this.unitY;
            x2 += this.unitX;
            y2 += this.unitY;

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
            this.scrollSprite.setPosition(x1, y1);
            this.baseSprite.setPosition(x2, y2);

            // Accelerate until the sliding image reaches its final position.
            if (!super.finished) {
                this.unitX += this.speedX;
                this.unitY += this.speedY;
            }
        }
    }

    public final void paint(Graphics g) {
        this.baseSprite.paint(g);
        this.scrollSprite.paint(g);
    }

    public final void setParameters(String params) {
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
        this.direction = (this.direction + 2) % 4;
    }

    public final void dispose() {
        this.scrollSprite = null;
        this.baseSprite = null;
    }
}
