package app.media;

import java.util.Hashtable;

/**
 * Evaluador de acciones. Se encarga de de "expandir" las expresiones
 * utilizadas en el texto de las acciones, y de elegir el manejador que ha de
 * ejecutarlas y los argumentos con los que ha de ejecutarlas.
 */
public final class ActionEvaluator {

  /** Marca de inicio de una expresión. */
  private static String expressionStart = "${";

  /** Recopilación de manejadores de acciones. */
  private static Hashtable handlers = new Hashtable();

  /** Añade un nuevo manejador al objeto evaluador de acciones.
   * @param prefix Prefijo identificativo del manejador en las expresiones.
   * @param handler Manejador de acciones que se deberán identificar con el prefijo.
   */
  public static void registerHandler (String prefix, ActionHandler handler) {
    // The table is static and shared by every evaluator. Registering the same prefix again
    // replaces the earlier handler.
    handlers.put( prefix, handler);
  }

  /** Manejador por defecto, utilizado para todas las acciones que comienzan
   *  con un prefijo que no tiene un manejador especial asignado. Si no hay
   *  manejador, la acción se da por ejecutada. Por defecto, ninguno. */
  private static ActionHandler defaultHandler;

  /** Establece el manejador por defecto, utilizado cuando no hay un manejador
   *  especial asignado para un prefijo.
   * @param handler Manejador por defecto
   */
  public static void setDefaultHandler (ActionHandler handler) {
    defaultHandler = handler;
  }

  /**
   * Expande las expresiones del texto con las variables de la vista del
   * objeto dado (si la hay) y evalúa una a una las acciones separadas por
   * punto y coma.
   *
   * @param text Acciones.
   * @param target Objeto sobre el que se ejecutan.
   *
   * @return <code>false</code> en cuanto una acción no se valida.
   */
  public static boolean evaluate (String text, Object target)
    throws ActionException {
    // A null text counts as a successful evaluation.
    if (text == null) {
      return true;
    }
    boolean result = true;
    String expr = text.trim();
    DocumentView doc = null;
    if (target instanceof Widget) {
        doc = ((Widget) target).owner;
    } else if (target instanceof DocumentView) {
        doc = (DocumentView) target;
    }
    // Expansion runs before splitting, so a variable whose value contains ';' produces extra
    // clauses.
    if (doc != null) {
        expr = expand(expr,doc, doc.getSurface());
    }
    // Empty clauses, as in "a;;b", are skipped. The first clause that returns false stops the
    // rest, which are not run.
    int end, start = 0;
    // Las acciones van separadas por punto y coma
    while ((end = expr.indexOf( ';', start)) >= 0) {
      String clausula = expr.substring( start, end).trim();
      if( clausula.length() > 0) {
        result = evaluateSingle( clausula, target);
        if (!result) {
          return false;
        }
      }
      start = end + 1;
    }
    // Text after the last ';' is the final clause. A trailing ';' leaves nothing more to run.
    if( start < expr.length()) {
      result = evaluateSingle( expr.substring( start), target);
    }
    return result;
  } // evaluate

  /**
   * Evalúa una acción y la pasa a su manejador.
   *
   * @param clause Sentencia.
   * @param target Objeto sobre el que se ejecuta.
   *
   * @return <code>true</code> if the clause was successfully evaluated,
   *   false otherwise.
   */
  public static boolean evaluateSingle
    (String clause, Object target) throws ActionException {

    boolean result = true;

    String controlName = null;
    String methodName = null;
    String paramString = null;

    // Sentencia no vacía
    int param;

    // Extrae parámetros
    if ((param = clause.indexOf( ':')) < 0) {
      // No hay parámetros en la sentencia
      methodName = clause;
    }
    else {
      // Only the first ':' separates the parameters, so "link:a:b" gives method "link" and the
      // single parameter "a:b".
      methodName = clause.substring( 0, param);
      paramString = clause.substring( param + 1);
    }

    // Extrae control y verbo
    ActionHandler handler = null;
    controlName = null;
    int idx;
    // The text before the first dot counts as a prefix only if a handler is registered for it.
    // Otherwise the whole name goes to the default handler with a null prefix. For example,
    // "view.btn.show" with "view" registered gives prefix "view", qualifier "btn" and method
    // "show".
    if ((idx = methodName.indexOf( '.')) >= 0) {
      // Hay calificador (control)
      String maybeControlName = methodName.substring( 0, idx);
      if ((handler = (ActionHandler)handlers.get( maybeControlName)) != null) {
        controlName = maybeControlName;
        methodName = methodName.substring( maybeControlName.length() + 1);
      }
    }
    // Verbo del método
    if (handler == null)
      handler = defaultHandler;
    // With neither a prefix handler nor a default handler, the clause is treated as done and
    // returns true.
    if (handler != null) {
      int lastDot;
      String qualifier;
      String method;
      if ((lastDot = methodName.lastIndexOf( '.')) < 0) { // Sin calificador intermedio
        qualifier = null;
        method = methodName;
      }
      else { // Con calificador
        qualifier = methodName.substring( 0, lastDot);
        method = methodName.substring( lastDot + 1);
      }
      String[] params;
      if (paramString == null) {
        params = new String[0];
      } else {
        // Crea array de parámetros
        params = StringUtil.split (paramString, ',');
      }
      try {
        // Only the method is lowercased, so handlers compare it against lowercase literals. The
        // prefix and qualifier keep their case.
        result = handler.handle
          ( controlName, qualifier, method.toLowerCase(), params, target);
      }
      catch( ActionException e) {
        // The clause text is added to the message and the original exception is kept as the cause.
        throw new ActionException("Error evaluando acción: " + clause + ", " +
            e.getMessage(), e);
      }
    }

    return result;

  } // evaluateSingle


  /**
   * Devuelve el texto indicado con todas sus marcas de expresión (...)
   * reemplazadas por el texto de sus variables correspondientes.
   *
   * @param text Texto, posiblemente con marcas $...
   * @param player Visor en el que se ejecuta.
   *
   * @return La cadena expandida.
   */
  public static String expand
    ( String text, MultimediaPlayer player) {

    return expand( text, null, player);
  }
  
  /**
   * Devuelve el texto indicado con todas sus marcas de expresión (...)
   * reemplazadas por el texto de sus variables correspondientes. Las
   * variables se buscan primero en la vista y después en el visor.
   *
   * @param text Texto, posiblemente con marcas $...
   * @param view Vista que envía a expandir.
   * @param player Visor en el que se ejecuta.
   *
   * @return La cadena expandida.
   */
  private static String expand
    ( String text, DocumentView view, MultimediaPlayer player) {

    // Each "${" runs up to the first following "}", so markers do not nest: "${a${b}}" looks up
    // "a${b". An unknown variable expands to nothing, and an unclosed "${" is copied unchanged.
    // With x=1, "a${x}b" becomes "a1b".
    int pos, next, end;
    pos = 0;
    StringBuffer buf = new StringBuffer();

    while (true) {
      next = text.indexOf( expressionStart, pos);
      if (next != -1 &&
          (end = text.indexOf( "}", (next += expressionStart.length())))
          != -1) {
        // At this point next already points past "${", so its length is taken off to copy only the
        // text before the marker.
        buf.append( text.substring( pos, next - expressionStart.length()));
        // Añade valor de la variable, sustituyendo la expresión
        String var = text.substring( next, end);
        Object variable = null;
        if (view != null) {
          variable = view.getProperty( var);
        }
        if (variable == null) {
          if (player != null) {
            variable = player.getAttribute( var);
          }
      }
        if (variable != null) {
          buf.append( variable.toString());
        }
        pos = end + "}".length();
      }
      else {
        break;
      }
    }
    // Copia final
    if (pos < text.length()) {
      buf.append( text.substring( pos));
    }
    // Salida
    return buf.toString();

  } // expand

  /** No permite instancias.
   */
  private ActionEvaluator (){}

/* end */
}
