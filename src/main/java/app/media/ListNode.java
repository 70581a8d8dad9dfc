/*
 * Doubly linked node holding one arbitrary value; its links are public and maintained by the code
 * that uses it.
 */
package app.media;

public final class ListNode
{
	public ListNode prev;
	public ListNode next;
	public Object value;

	public ListNode(Object value)
	{
		this.value = value;
	}
}
