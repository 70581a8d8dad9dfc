package app.media;

public interface ScriptHooks {
    void dispatchEnter();

    void dispatchExit();

    void dispatchIdle();

    void registerKeys();
}
