/*
 * Declares the three script runners and the screen-change callback that InputWidget implements.
 */
package app.media;

public interface ScriptHooks {
    void runChangeScript();

    void runEditScript();

    void runKeyDownScript();

    void screenChanged();
}
