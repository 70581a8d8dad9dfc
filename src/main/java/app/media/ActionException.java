package app.media;

/**
 * An <code>ActionException</code> signals that a problem occurred while posting an action.
 */
public final class ActionException extends AppException {
	
	/**
	 * Constructs an <code>ActionException</code> with no detailed message, or cause.
	 */
	public ActionException() {}
	
	/**
	 * Constructs an <code>ActionException</code> with the specified message and cause.
	 * 
	 * @param string the detail message.
	 * @param cause  the cause
	 */
	public ActionException(String string, Throwable cause) {
		super(string, cause);
	}
	
	/**
	 * Constructs an ActionException with the specified detail message and no cause.
	 */
	public ActionException(String string) {
		super(string);
	}	
}
