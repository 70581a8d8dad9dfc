package app.media;

import java.util.Vector;

/**
 * An internal class used for storing a named collection of values.
 *
 */
final class ItemList
{
    /**
     * The name of the collection.
     */
    String name;

	boolean selected;

    /**
     * The values in this collection.
     */
	Vector items = new Vector();

	ItemList() {}

    ItemList(String name, boolean selected)
    {
		this.name = name;
		this.selected = selected;
	}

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
