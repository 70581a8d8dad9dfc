/*
 * Checked exception type whose constructors forward an optional message to Exception.
 */
package app.media;

public class AppException extends Exception
{
	public AppException() { }

	public AppException(String message)
	{
		super(message);
	}

	public AppException(String message, Throwable cause)
	{
		super(message);
	}
}
