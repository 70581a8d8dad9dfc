package app.media;

/**
 * Manejador de acciones {@link ActionHandler}, de activación. Encapsula el
 * manejador de acciones. Intercepta y resuelve las acciones de activación. Cede el
 * resto al manejador adaptado, pasando como argumento el objeto obtenido de
 * {@link MultimediaPlayer#getSoftMenu(MultimediaPlayer)}.
 */
final class ActivationHandler implements ActionHandler {

  /** Appcontext actual. */
  private final MultimediaPlayer owner;

  /** Manejador adaptado. */
  private final ActionHandler wrappedHandler;

  /** Constructor básico.
   *
   * @param owner Appcontext actual, para obtener la vista.
   * @param wrappedHandler Manejador adaptado.
   */
  ActivationHandler (MultimediaPlayer owner, ActionHandler wrappedHandler) {

    this.owner = owner;
    this.wrappedHandler = wrappedHandler;
  }

  // Implementación de ActionHandler

  public final boolean handle ( String prefix, String qualifier,
    String method, String[] params, Object target)
    throws ActionException {

    // Only these three methods are handled here. "activenavkeys" passes a null view when the
    // target is neither a view nor a widget.
    if ("activate".equals( method)) {
      this.owner.pauseDocument();
    }
    else if ("deactivate".equals( method)) {
      this.owner.resumeDocument();
    }
    else if ("activenavkeys".equals( method)) {
      DocumentView view = null;
      if (target instanceof DocumentView) {
        view = (DocumentView)target;
      }
      else if (target instanceof Widget) {
        view = ((Widget)target).owner;
      }
      this.owner.setNavKeys( params, view);
    }
    else {
        // Other methods go to the wrapped handler. The original target is replaced by the soft
        // menu object of the player.
        return wrappedHandler.handle(
            prefix, qualifier, method, params, MultimediaPlayer.getSoftMenu( this.owner));
    }
    return true;

  } // handle

/* end */
}
