/*
 * Singly linked list of StringUtil nodes, unique by name, kept in descending priority order. put
 * first removes any node with the same name and then inserts the node after every node of equal or
 * higher priority. As a result, equal priorities keep their insertion order.
 */
package app.media;

final class PriorityList
{
	StringUtil head;

	private int size;

	final void put(String name, short priority)
	{
		StringUtil current;
		StringUtil node;
		StringUtil prev;

		// A name that is put again reuses its node; remove has already decremented size, so the
		// increment below leaves the count unchanged.
		if ((node = remove(name)) == null)
			node = new StringUtil(name, priority);
		else
			node.priority = priority;

		if (head == null)
		{
			head = node;
		}
		else
		{
			prev = null;
			current = head;

			// The >= test places the new node after its equals: with priorities 5, 3, 3, a new 3
			// becomes the fourth node.
			while (current != null && current.priority >= node.priority)
			{
				prev = current;
				current = current.next;
			}

			node.next = current;

			if (prev == null)
				head = node;
			else
				prev.next = node;
		}

		size++;
	}

	final StringUtil remove(String name)
	{
		StringUtil current;
		StringUtil node;

		if (head == null)
			return null;

		if (head.name.equals(name))
		{
			node = head;
			head = node.next;
			node.next = null;
			size--;
			return node;
		}

		// The loop stops on the node just before the match, or on null when the name is absent.
		for (current = head; current != null && (current.next == null || !current.next.name.equals(name)); current = current.next)
		{
		}

		if (current == null)
			return null;

		node = current.next;
		current.next = node.next;
		node.next = null;
		size--;
		return node;
	}

	final void clear()
	{
		StringUtil current;
		StringUtil node;

		node = head;

		while (node != null)
		{
			current = node;
			node = node.next;
			current.next = null;
		}

		head = null;
		size = 0;
	}
}
