/*
 * Keeps the edited text in the inherited label field, with a cursor position, a horizontal scroll
 * offset and the end of the visible slice, and paints that slice with a bitmap font. Keys reach
 * handleKey. It either toggles edition mode on FIRE or passes the key to the subclass's
 * handleKeyPress, which uses insertChar, moveLeft, moveRight and deleteBackward to change label
 * and cursorPos. handleKey then raises key, change and screen notifications. setFocused starts a
 * CursorBlinkThread when focus arrives and clears running when focus leaves. The one-argument
 * paint must run before the three-argument one, because it recomputes scrollOffset and visibleEnd,
 * which the latter reads.
 */
package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Motor de edición de texto: texto, cursor, desplazamiento, pintado y parpadeo del cursor. */
public abstract class TextEditor extends TextInputHandler {
    /**
     * cursorPos ranges from 0 to label.length(). scrollOffset is the index of the first painted
     * character and visibleEnd is one past the last. maxLength caps only insertions, not
     * overwrites.
     */
    protected int maxLength, padX, scrollOffset, visibleEnd, cursorPos, textColor, lastKey;
    protected boolean indicatorVisible, handled, overwrite;
    /**
     * refreshPending is set when blinking starts and is reloaded from running after each paint.
     * inputReceived is set by every handled key and every accepted insertion. The cursor is drawn
     * only while cursorVisible and indicatorVisible are both true.
     */
    boolean refreshPending, inputReceived, cursorVisible;
    private boolean running, focused, editing, selectForEdition, paintOnlyFocused;
    private Image enabledBackground, focusedForeground, disabledBackground, editionForeground,
            cleanForeground, pressToEditForeground, promptImage;
    private BitmapFont font, unfocusedFont;

    protected TextEditor() {
        label = "";
    }

    /** Imágenes en el orden normal, foco, deshabilitada, pulsada, seleccionada, hover y activa de TextFieldBase. */
    public void configureIcons(Image enabledBackground, Image focusedForeground, Image disabledBackground,
            Image editionForeground, Image cleanForeground, Image pressToEditForeground, Image promptImage,
            boolean selectForEdition, short indent, int padding, boolean paintOnlyFocused, boolean overwrite,
            int textColor, int alpha, BitmapFont font, BitmapFont unfocusedFont) {
        this.enabledBackground = enabledBackground;
        this.focusedForeground = focusedForeground;
        this.disabledBackground = disabledBackground;
        this.editionForeground = editionForeground;
        this.cleanForeground = cleanForeground;
        this.pressToEditForeground = pressToEditForeground;
        this.promptImage = promptImage;
        this.selectForEdition = selectForEdition;
        // Without selectForEdition the field edits straight away. With it, the user must press
        // FIRE before keys change the text.
        this.editing = !selectForEdition;
        // indent is an extra left offset for the text and cursor, added after padding.
        this.padX = indent;
        this.padding = padding;
        this.paintOnlyFocused = paintOnlyFocused;
        this.overwrite = overwrite;
        this.textColor = textColor;
        this.font = font;
        this.unfocusedFont = unfocusedFont;
    }

    protected abstract boolean handleKeyPress(int keyCode);

    /** FIRE entra y sale de la edición si el campo lo pide; el resto pasa a handleKeyPress. */
    public boolean handleKey(int keyCode) {
        // FIRE toggles edition only on fields configured with selectForEdition. On other fields
        // FIRE goes to handleKeyPress like any other key.
        if (selectForEdition && keyCode == Canvas.FIRE) {
            editing = !editing;
            // The cursor indicator shows only while the field is both focused and editing.
            indicatorVisible = focused && editing;
            if (!editing) notifyEdit();
            notifyScreenChanged(screen);
            return handled = true;
        }
        // Outside edition mode keys are not consumed. Because handled is stored as false, the
        // matching releaseKey also reports false.
        if (!editing) return handled = false;
        // The snapshot is compared with equals afterwards, so notifyChange fires only on a real
        // text change. A handled cursor move does not fire it.
        String before = label;
        handled = handleKeyPress(keyCode);
        lastKey = keyCode;
        if (handled) {
            inputReceived = true;
            notifyKeyDown();
            if (!before.equals(label)) notifyChange();
            notifyScreenChanged(screen);
        }
        return handled;
    }

    /**
     * The keyCode is ignored. The result is the flag left by the latest handleKey, so a release is
     * reported as consumed exactly when its press was.
     */
    public boolean releaseKey(int keyCode) {
        return handled;
    }

    protected void insertChar(int ch) {
        // Overwrite replaces the character under the cursor and does not check maxLength. At the
        // end of the text it falls through to insertion. Example: "abc" with the cursor at 1 and
        // 'x' gives "axc" in overwrite mode and "axbc" in insert mode, with the cursor at 2 either
        // way.
        if (overwrite && cursorPos < label.length()) {
            label = label.substring(0, cursorPos) + (char) ch + label.substring(cursorPos + 1);
        } else if (label.length() < maxLength) {
            label = label.substring(0, cursorPos) + (char) ch + label.substring(cursorPos);
        } else {
            // When the text is full in insert mode the character is dropped, and neither cursorPos
            // nor inputReceived changes.
            return;
        }
        cursorPos++;
        inputReceived = true;
    }

    /** Tecla RIGHT: mueve el cursor a la derecha. */
    protected boolean moveRight() {
        // Returns false at the end of the text so the caller can report the key as not handled.
        if (cursorPos >= label.length()) return false;
        cursorPos++;
        return true;
    }

    protected boolean moveLeft() {
        if (cursorPos <= 0) return false;
        cursorPos--;
        return true;
    }

    /** Tecla CLEAR: borra el carácter anterior al cursor. */
    protected boolean deleteBackward() {
        if (cursorPos <= 0) return false;
        // Example: "abc" with the cursor at 2 becomes "ac" with the cursor at 1.
        label = label.substring(0, cursorPos - 1) + label.substring(cursorPos);
        cursorPos--;
        return true;
    }

    public String getText() {
        return label;
    }

    public void setText(String text) {
        // null becomes the empty string and the cursor goes to the end. scrollOffset restarts at
        // 0, and the next paint scrolls forward until the cursor fits.
        label = text == null ? "" : text;
        cursorPos = label.length();
        scrollOffset = 0;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // Every focus change, gained or lost, drops selectForEdition fields out of edition mode.
        editing = !selectForEdition;
        indicatorVisible = focused && editing;
        // The running check means a second blink thread is started only after focus was lost in
        // between. Losing focus clears running, which is what isRunning reports, and reports the
        // edit.
        if (focused && !running) {
            running = refreshPending = true;
            new CursorBlinkThread(this).start();
        } else if (!focused && running) {
            running = false;
            notifyEdit();
        }
    }

    boolean isRunning() {
        return running;
    }

    public void setDisabled(boolean disabled) {
    }

    public void setState(short state) {
    }

    /** Pinta el fondo, ajusta el desplazamiento para que el cursor se vea y pinta el campo. */
    public void paint(GraphicsContext g) {
        if (paintOnlyFocused && !focused) return;
        // unfocusedFont is used only while unfocused and only if it was given.
        g.setFont(focused || unfocusedFont == null ? font : unfocusedFont);
        g.setColor(textColor);
        Image back = locked ? disabledBackground : enabledBackground;
        if (back != null) g.drawImage(back, screen.x, screen.y, Graphics.TOP | Graphics.LEFT);
        char[] text = label.toCharArray();
        BitmapFont f = g.getFont();
        // Width available for text. Example: width 100, padding 4 and padX 2 give 100 - 8 - 2 =
        // 90.
        int w = screen.width - 2 * padding - padX;
        // First scroll left so the cursor is never before the first painted character.
        if (cursorPos < scrollOffset) scrollOffset = cursorPos;
        while (scrollOffset < cursorPos && f.stringWidth(text, scrollOffset, cursorPos - scrollOffset) > w) scrollOffset++;
        visibleEnd = scrollOffset;
        while (visibleEnd < text.length && f.stringWidth(text, scrollOffset, visibleEnd + 1 - scrollOffset) <= w) visibleEnd++;
        paint(g, screen.x, screen.y);
        refreshPending = running;
    }

    /** Pinta el texto visible, el cursor y la imagen de primer plano. */
    public void paint(GraphicsContext g, int x, int y) {
        g.setColor(textColor);
        // Text starts at padding plus padX. Only the visible slice is passed, and paintText starts
        // it at scrollOffset.
        paintText(g, label.toCharArray(), x + padding + padX, y + padding, visibleEnd - scrollOffset);
        if (indicatorVisible && cursorVisible) {
            // The cursor x is the pixel width of the text between scrollOffset and cursorPos.
            int cx = x + padding + padX + g.getFont().stringWidth(label.toCharArray(), scrollOffset, cursorPos - scrollOffset);
            if (promptImage != null) {
                g.drawImage(promptImage, cx, y + padding, Graphics.TOP | Graphics.LEFT);
            } else {
                // Without a prompt image the cursor is a vertical line as tall as the font's
                // baseline.
                g.drawLine(cx, y + padding, cx, y + padding + g.getFont().getBaseline() - 1);
            }
        }
        // When unfocused, cleanForeground is shown only over empty text. When focused,
        // pressToEditForeground is shown outside edition and editionForeground inside it, and
        // focusedForeground fills in whenever the chosen image is null.
        Image front = !focused ? (label.length() == 0 ? cleanForeground : null)
                : !editing ? pressToEditForeground : editionForeground;
        if (front == null && focused) front = focusedForeground;
        if (front != null) g.drawImage(front, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void paintText(GraphicsContext g, char[] buf, int x, int y, int len) {
        // Drawing starts at scrollOffset, so buf must hold the whole label and not just the
        // visible slice.
        g.drawChars(buf, scrollOffset, len, x, y, Graphics.TOP | Graphics.LEFT, 0, cursor);
    }

    public void reset() {
        // running is cleared before the inherited reset.
        running = false;
        super.reset();
    }
}
