/*
 * Enumerates the values of a singly linked ListNode chain, starting at the given node. Each
 * nextElement returns the current value and advances to next. A null start gives an empty
 * enumeration, and reading past the end throws NoSuchElementException.
 */
package app.media;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class NodeEnumeration implements Enumeration {
   private ListNode node;

   public NodeEnumeration(ListNode node) {
      this.node = node;
   }

   public final boolean hasMoreElements() {
      return this.node != null;
   }

   public final Object nextElement() {
      if (this.node == null) {
         throw new NoSuchElementException();
      } else {
         ListNode current = this.node;
         Object value = current.value;
         this.node = this.node.next;
         return value;
      }
   }
}
