package app.media;

/**
 * Adaptador de manejador de acciones {@link Validator} que pasa como
 * argumento el objeto obtenido a través de
 * {@link MultimediaPlayer#getRootDocument()}.
 */
final class StateAwareHandler implements Validator {

  /** Appcontext actual. */
  private final MultimediaPlayer owner;

  /** Manejador adaptado. */
  private final Validator wrappedHandler;

  /** Constructor básico.
   *
   * @param owner Appcontext actual, para obtener la vista.
   * @param wrappedHandler Manejador adaptado.
   */
  StateAwareHandler (MultimediaPlayer owner, Validator wrappedHandler) {

    this.owner = owner;
    this.wrappedHandler = wrappedHandler;
  }

  // Implementación de Validator

  public final boolean validate ( String prefix, String handler,
    String method, String[] params, Object object)
    throws ActionException {

    return wrappedHandler.validate(
        prefix, handler, method, params, this.owner.getRootDocument());
  }

}
