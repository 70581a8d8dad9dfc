/*
 * Base screen transition that paints the new screen right away and finishes after one step. Its
 * subclasses are kept in a static registry keyed by effect name. create splits an effect string
 * into a name and a parameter string, picks the registered instance (or a new base one) and passes
 * it the parameters.
 */
package app.media;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Transition {
    public boolean finished = false;
    public Image newScreen;
    public Image oldScreen;
    /**
     * Holds one instance per effect. create hands back that same object each time, so parameters
     * and finished state are shared by every user of a name, and reset is needed before reuse.
     */
    private static final Hashtable effects;

    static {
        effects = new Hashtable();
        effects.put("slide", new SlideTransition());
        effects.put("fade", new FadeTransition());
        effects.put("roll", new RollTransition());
        effects.put("zoom", new ZoomTransition());
        effects.put("curtain", new CurtainTransition());
        effects.put("zoomInOut", new ZoomInOutTransition());
        effects.put("mosaic", new MosaicTransition());
    }

    public static Transition create(String effectStr) {
        String name = effectStr;
        String params = null;
        // Only the first dash splits: "slide-left" gives name "slide" and params "left", while
        // "fade" gives null params. A null effectStr throws NullPointerException.
        int dashIdx = name.indexOf('-');
        if (dashIdx != -1) {
            name = name.substring(0, dashIdx);
            params = effectStr.substring(dashIdx + 1);
        }
        Transition t = (Transition) effects.get(name);
        // An unknown name gets a fresh base Transition, which simply shows newScreen.
        if (t == null) {
            t = new Transition();
        }
        t.setParameters(params);
        return t;
    }

    public void reset() {
        this.finished = false;
    }

    public void step() {
        this.finished = true;
    }

    public void setParameters(String params) {
    }

    public void reverse() {
    }

    public void paint(Graphics g) {
        // newScreen must be set through setNewScreen before painting.
        g.drawImage(this.newScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void dispose() {
    }

    public final void setNewScreen(Image img) {
        this.newScreen = img;
    }

    public final void setOldScreen(Image img) {
        this.oldScreen = img;
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
