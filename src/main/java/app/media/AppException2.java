package app.media;

public class AppException2 extends Exception
{
	public AppException2() { }

	public AppException2(String message)
	{
		super(message);
	}

	public AppException2(String message, Throwable cause)
	{
		super(message);
	}
}
