package app.media;

import java.util.Vector;

/**
 * An internal class used for storing the information of one cache block:
 * its release, whether it is complete, and the URIs of its resources.
 *
 */
final class ItemList
{
    /**
     * The release of the block.
     */
    String release;

	boolean complete;

    /**
     * The URIs of the block's resources.
     */
	Vector items = new Vector();

	ItemList() {}

    ItemList(String release, boolean complete)
    {
		this.release = release;
		this.complete = complete;
	}

    /**
     * A new array sized to the current count, in insertion order; an empty list gives a
     * zero-length array.
     */
    final String[] toArray()
    {
        String[] list = new String[items.size()];
        items.copyInto(list);
        return list;
    }

    final int size()
    {
        return items.size();
    }
}
