package app.media;

/**
 * Manejador de acciones {@link ActionHandler} de navegación hacia atrás y de
 * borrado del historial.
 */
final class BackActionHandler implements ActionHandler {

  /** Appcontext actual. */
  private final MultimediaPlayer owner;

  /** Constructor básico.
   *
   * @param owner Appcontext actual.
   */
  BackActionHandler ( MultimediaPlayer owner) {
    this.owner = owner;
  }

  // Implementación de ActionHandler

  public final boolean handle ( String prefix,  String qualifier,
                                  String method,  String[] params,
                                  Object target) {

    if ("back".equals( method)) {
      if (params.length > 0) {
        boolean reset = true;
        String destino = null;
        // Only the first two parameters are read. "true" or "false", in any case, sets reset, and
        // anything else becomes the destination with its case kept. back:home,false calls
        // navigateTo("home", false).
        for( int i = 0; i < params.length && i < 2; ++i) {
          String param = params[i].toLowerCase();
          if ("true".equals( param) || "false".equals( param)) {
            reset = "true".equals( param);
          }
          else {
            destino = params[i];
          }
        }
        if (destino == null) {
          owner.goBack( reset);
        }
        else {
          owner.navigateTo( destino, reset);
        }
      }
      else {
        // With no parameters, back() is used rather than goBack.
        owner.back();
      }
    }
    else if ("clear".equals( method)) {
      owner.clearHistory();
    }
    return true;

  } // handle

/* end */
}
