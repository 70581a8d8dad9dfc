package app.media;

public final class Placeholder implements Event
{
	public Placeholder()
	{
	}
}
