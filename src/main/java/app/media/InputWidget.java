/*
 * Gives focusable input widgets a shared base. Key handlers default to returning false, so
 * subclasses override only what they consume. Three optional script strings are evaluated through
 * ActionEvaluator with the widget as context. Script errors are printed rather than thrown, and
 * screenChanged asks the owner to repaint this widget.
 */
package app.media;

public abstract class InputWidget extends InfoLabel implements ScriptHooks {
    private String changeScript;
    private String keyDownScript;
    private String editScript;
    public String name;

    public boolean onKeyPressed(int i) {
        return false;
    }

    public boolean onKeyReleased(int i) {
        return false;
    }

    public boolean onKeyHeld(int i) {
        return false;
    }

    public final int getGameAction(int uKey) {
        // Needs an owner with a surface, since key codes are mapped through that surface.
        return owner.getSurface().getGameAction(uKey);
    }

    public final boolean isFocusable() {
        return true;
    }

    public void reset() {
        super.reset();
        editScript = null;
        changeScript = null;
        keyDownScript = null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        // A null value is ignored and the current value kept.
        if (s != null)
            super.setValue(s);
    }

    public final void setChangeScript(String s) {
        changeScript = s;
    }

    public final void setKeyDownScript(String s) {
        keyDownScript = s;
    }

    public final void setEditScript(String s) {
        editScript = s;
    }

    public final void runChangeScript() {
        try {
            // An empty or unset script is skipped; the edit and key-down runners follow the same
            // rule.
            if (changeScript != null && changeScript.length() > 0)
                ActionEvaluator.evaluate(changeScript, this);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    public final void runEditScript() {
        try {
            if (editScript != null && editScript.length() > 0)
                ActionEvaluator.evaluate(editScript, this);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    public final void runKeyDownScript() {
        try {
            if (keyDownScript != null && keyDownScript.length() > 0)
                ActionEvaluator.evaluate(keyDownScript, this);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    public final void screenChanged() {
        owner.repaintNode(this);
    }
}
