package app.media;

public abstract class InputWidget extends InfoLabel implements ScriptHooks {
    private String enterPath;
    private String idlePath;
    private String exitPath;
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

    public final int getGameAction2(int uKey) {
        return owner.getSurface().getGameAction(uKey);
    }

    public final boolean isFocusable() {
        return true;
    }

    public void reset() {
        super.reset();
        exitPath = null;
        enterPath = null;
        idlePath = null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        if (s != null)
            super.setValue(s);
    }

    public final void setEnterPath(String s) {
        enterPath = s;
    }

    public final void setIdlePath(String s) {
        idlePath = s;
    }

    public final void setExitPath(String s) {
        exitPath = s;
    }

    public final void dispatchEnter() {
        try {
            if (enterPath != null && enterPath.length() > 0)
                ActionEvaluator.evaluate(enterPath, this);
        } catch (AppException appexception2) {
            appexception2.printStackTrace();
        }
    }

    public final void dispatchExit() {
        try {
            if (exitPath != null && exitPath.length() > 0)
                ActionEvaluator.evaluate(exitPath, this);
        } catch (AppException appexception2) {
            appexception2.printStackTrace();
        }
    }

    public final void dispatchIdle() {
        try {
            if (idlePath != null && idlePath.length() > 0)
                ActionEvaluator.evaluate(idlePath, this);
        } catch (AppException appexception2) {
            appexception2.printStackTrace();
        }
    }

    public final void registerKeys() {
        owner.repaintNode(this);
    }
}
