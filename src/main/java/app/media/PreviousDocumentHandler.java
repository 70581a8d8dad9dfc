package app.media;

/**
 * Adaptador de manejador de acciones {@link ActionHandler} que pasa como
 * argumento el objeto obtenido a través de
 * {@link MultimediaPlayer#getPreviousDocument()}.
 */
final class PreviousDocumentHandler implements ActionHandler {

  /** Appcontext actual. */
  private final MultimediaPlayer owner;

  /** Manejador adaptado. */
  private final ActionHandler wrappedHandler;

  /** Constructor básico.
   *
   * @param owner Appcontext actual, para obtener la vista.
   * @param wrappedHandler Manejador adaptado.
   */
  PreviousDocumentHandler (MultimediaPlayer owner, ActionHandler wrappedHandler) {

    this.owner = owner;
    this.wrappedHandler = wrappedHandler;
  }

  // Implementación de ActionHandler

  public final boolean handle ( String prefix, String qualifier,
    String method, String[] params, Object target)
    throws ActionException {

    // The incoming target is ignored; the previous document is read on each call, so it matches
    // the owner's state at that moment.
    return wrappedHandler.handle(
        prefix, qualifier, method, params, this.owner.getPreviousDocument());
  }

/* end */
}
