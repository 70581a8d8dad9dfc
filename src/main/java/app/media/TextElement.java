/*
 * Draws a text input element's whole text in its own font at the top-left of the screen position,
 * passing the cursor from its base class. reset clears the base state and releases the font.
 */
package app.media;

import javax.microedition.lcdui.Graphics;

public final class TextElement extends TextInputHandler {
    public String text = "";
    public BitmapFont font;

    public final void paint(GraphicsContext graphics) {
        graphics.setFont(this.font);
        graphics.drawChars(this.text.toCharArray(), 0, this.text.length(), super.screen.x, super.screen.y, Graphics.TOP | Graphics.LEFT, 0, super.cursor);
    }

    public final void reset() {
        super.reset();
        this.font.dispose();
        this.font = null;
        this.text = null;
        this.font = null;
    }
}
