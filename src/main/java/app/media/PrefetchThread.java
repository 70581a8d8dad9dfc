package app.media;

import java.util.Vector;

final class PrefetchThread extends Thread
{
	Vector pending;
	boolean forceFirst;

	private int cursor;
	private String current;

	int remaining;
	int processed;
	String[] lastItems;

	final CacheManager loader;

	PrefetchThread(CacheManager loader, boolean forceFirst)
	{
		this.loader = loader;
		pending = new Vector();
		cursor = 0;
		this.forceFirst = forceFirst;
	}

	final void add(String url)
	{
		pending.addElement(url);
	}

	final boolean hasPending()
	{
		int counted;
		int index;
		String url;
		ItemList block;

		if (cursor == 0 && forceFirst)
		{
			remaining = pending.size();
			return (remaining > 0);
		}

		for (index = cursor, counted = 0; index < pending.size(); index++)
		{
			url = (String)pending.elementAt(index);

			if ((block = loader.getBlock(url)) == null || !block.complete)
			{
				if (counted == 0)
					cursor = index;

				counted++;
			}
		}

		remaining = processed + counted;
		return (counted > 0);
	}

	public final void run()
	{
		try
		{
			processed = 0;

			while (hasPending())
			{
				current = (String)pending.elementAt(cursor++);
				processed++;

				if (!CacheManager.fetchBlockFor(loader, current, processed == 1 && forceFirst))
					return;
			}
		}
		catch (Throwable e)
		{
			if (CacheManager.listenerOf(loader) != null)
				CacheManager.listenerOf(loader).accept(-1, 0, 0, 0);
		}
		finally
		{
			if (CacheManager.listenerOf(loader) != null)
				CacheManager.listenerOf(loader).accept('\f', 100, 0, 0);
		}
	}
}
