package app.media;

public final class RuntimeAppException extends RuntimeException
{
	public RuntimeAppException(String message)
	{
		super(message);
	}
}
