/*
 * Turns one parsed action into a single call on the owning player, selected by the lowercased
 * method name and with string parameters parsed into flags, a timeout, a variable value or a key
 * code. Every branch, including an unknown method, returns true, so evaluation goes on to the
 * following clauses.
 */
package app.media;

/**
 * Manejador de acciones {@link ActionHandler} principal. Ejecuta sobre el
 * contexto de aplicación las acciones de navegación, reproducción, variables
 * y teclado.
 */
final class ActionDispatcher implements ActionHandler {

  /** Appcontext actual. */
  private final MultimediaPlayer owner;

  /** Constructor básico.
   *
   * @param owner Appcontext actual.
   */
  ActionDispatcher ( MultimediaPlayer owner) {

    this.owner = owner;
  }

  // Implementación de ActionHandler

  public final boolean handle ( String prefix,  String qualifier,
                                  String method,  String[] params,
                                  Object target) throws ActionException {

    if ("link".equals( method)) {
      if (params.length > 0) {
        String path = params[0];
        // Flags start at 1. A second parameter of "true" adds 2, and a third parameter other than
        // "true" subtracts 1. For example, "link:p,true,false" gives 1+2-1=2, and "link:p" gives
        // 1.
        int flags = 1;
        if (params.length > 1) {
          if ("true".equals( params[1])) {
            flags = flags + 2;
          }
          if (params.length > 2) {
            if (!"true".equals( params[2])) {
              --flags;
            }
          }
        }
        owner.navigateWithFlags( path, flags);
      }
    }
    else if ("close".equals( method)) {
      owner.postEvent( new CloseEvent());
    }
    else if ("reload".equals( method)) {
      owner.reload();
    }
    else if ("home".equals( method)) {
      owner.goHome();
    }
    else if ("end".equals( method)) {
      boolean confirm = true;
      // With no parameters this exits with confirm true and flags 0. Otherwise a second "true"
      // adds 2 and a third "true" adds 1, so "end:false,true,true" gives confirm false and flags
      // 3.
      int flags = 0;
      if (params.length > 0) {
        confirm = "true".equals( params[0]);
        if (params.length > 1) {
          if ("true".equals( params[1])) {
            flags = flags + 2;
          }
          if (params.length > 2 && "true".equals( params[2])) {
            ++flags;
          }
        }
      }
      owner.exit( confirm, flags);
    }
    else if ("home".equals( method)) {
      owner.goHome();
    }
    else if ("play".equals( method)) {
      this.owner.enableUpdates();
    }
    else if ("stop".equals( method)) {
      this.owner.disableUpdates();
    }
    else if ("repaint".equals( method)) {
      owner.markFullRepaint();
    }
    else if ("savenavstate".equals( method)) {
      long timeout = 0;
      if (params.length > 0) {
        try {
          // A non-numeric timeout throws, and evaluateSingle wraps the exception with the clause
          // text.
          timeout = Long.parseLong( params[0]);
        }
        catch (NumberFormatException e) {
          throw new ActionException( "Tiempo de expiración no válido: " + params[0]);
        }
      }
      owner.saveState( timeout);
    }
    else if ("setvar".equals( method)) {
      if (params.length > 1) {
        // Clauses are split on ';' and parameters on ',', so a value writes these characters as
        // '|' and '¬' and they are restored here.
        owner.setAttribute( params[0],
                            params[1].replace('|',';').replace('¬',','));
      }
    }
    else if ("keypress".equals( method)) {
      if (params.length > 0) {
        int keyCode = ClipParser.keyCode( params[0]);
        this.owner.keyPressed( keyCode);
      }
    }
    return true;

  } // handle

/* end */
}
