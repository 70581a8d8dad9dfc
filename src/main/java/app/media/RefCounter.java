/*
 * Keeps a synchronized reference count that can be marked closed once.
 */
package app.media;

public final class RefCounter
{
	private int refCount = 0;
	private boolean closed;

	public final synchronized void acquire()
	{
		refCount++;
	}

	public final synchronized boolean releaseRef()
	{
		refCount--;
		// True only when the count lands exactly on zero and close has not yet run.
		if (refCount == 0 && !closed)
			return true;

		return false;
	}

	public final synchronized boolean close()
	{
		if (closed)
			return false;

		closed = true;
		return true;
	}
}
