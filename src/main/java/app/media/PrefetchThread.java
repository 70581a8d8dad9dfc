/*
 * Background thread that fetches queued block ids through CacheManager, one after another. add
 * appends ids to pending, and run keeps asking hasPending for the next id whose block is missing
 * or incomplete, fetches it, and ends early once a fetch returns false. blockCount and processed
 * give the progress totals. On any Throwable the listener receives -1, and when the thread ends it
 * always receives 12 and 100.
 */
package app.media;

import java.util.Vector;

final class PrefetchThread extends Thread
{
	Vector pending;
	boolean forceFirst;

	private int cursor;
	private String currentBlock;

	int blockCount;
	int processed;
	String[] blockIds;

	final CacheManager cache;

	PrefetchThread(CacheManager cache, boolean forceFirst)
	{
		this.cache = cache;
		pending = new Vector();
		cursor = 0;
		this.forceFirst = forceFirst;
	}

	final void add(String blockId)
	{
		pending.addElement(blockId);
	}

	final boolean hasPending()
	{
		int counted;
		int index;
		String blockId;
		ItemList block;

		// On the first pass with forceFirst set, the cache is not checked, so the first id is
		// fetched even if it is cached; fetchBlockFor is told to force only when processed is 1.
		if (cursor == 0 && forceFirst)
		{
			blockCount = pending.size();
			return (blockCount > 0);
		}

		for (index = cursor, counted = 0; index < pending.size(); index++)
		{
			blockId = (String)pending.elementAt(index);

			// The cursor moves to the first id still needed, so ids that are already complete are
			// skipped.
			if ((block = cache.getBlock(blockId)) == null || !block.complete)
			{
				if (counted == 0)
					cursor = index;

				counted++;
			}
		}

		// Fetched so far plus still missing: 2 processed and 3 missing gives 5.
		blockCount = processed + counted;
		return (counted > 0);
	}

	public final void run()
	{
		try
		{
			processed = 0;

			while (hasPending())
			{
				currentBlock = (String)pending.elementAt(cursor++);
				processed++;

				if (!CacheManager.fetchBlockFor(cache, currentBlock, processed == 1 && forceFirst))
					return;
			}
		}
		catch (Throwable e)
		{
			if (CacheManager.listenerOf(cache) != null)
				CacheManager.listenerOf(cache).accept(-1, 0, 0, 0);
		}
		finally
		{
			if (CacheManager.listenerOf(cache) != null)
				CacheManager.listenerOf(cache).accept(12, 100, 0, 0);
		}
	}
}
