/*
 * An event that signals a close and carries no data.
 */
package app.media;

public final class CloseEvent implements Event
{
	public CloseEvent()
	{
	}
}
