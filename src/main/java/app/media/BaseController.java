package app.media;

/**
 * Controlador de la aplicación (player.controllerClass): se registra como
 * manejador "control" de las acciones de los documentos.
 */
public abstract class BaseController implements ActionHandler {
    /** Reproductor al que está unido el controlador. */
    public MultimediaPlayer player;

    /** Une el controlador al reproductor. */
    public void attach(MultimediaPlayer player) {
        // attach, init and setup each pass on to the next, so a subclass can override any level
        // and still reach setup, which stores the player.
        init(player);
    }

    public void init(MultimediaPlayer player) {
        setup(player);
    }

    public void setup(MultimediaPlayer player) {
        this.player = player;
    }

    public boolean handle(String prefix, String qualifier, String method, String[] params, Object target)
            throws ActionException {
        // Actions go handle to handleAction to handleCommand, so overriding any one of them
        // intercepts every action below it.
        return handleAction(prefix, qualifier, method, params, target);
    }

    public boolean handleAction(String prefix, String qualifier, String method, String[] params, Object target)
            throws ActionException {
        return handleCommand(prefix, qualifier, method, params, target);
    }

    /** Las acciones desconocidas se dan por ejecutadas. */
    public boolean handleCommand(String prefix, String qualifier, String method, String[] params, Object target)
            throws ActionException {
        return true;
    }

    /** Progreso de la precarga de recursos; false la cancela. */
    public boolean accept(int code, int progress, int processed, int total) {
        // The default never cancels the preload.
        return true;
    }
}
