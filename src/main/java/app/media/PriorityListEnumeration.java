/*
 * Walks a chain of StringUtil nodes through their next links. It returns each node's name when
 * namesOnly is set and the node itself otherwise, and past the last node it throws
 * NoSuchElementException.
 */
package app.media;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class PriorityListEnumeration implements Enumeration{
    private StringUtil node;
    private boolean namesOnly;

    public PriorityListEnumeration(StringUtil node, boolean namesOnly) {
        this.node = node;
        this.namesOnly = namesOnly;
    }

    public final boolean hasMoreElements() {
        if(node !=null)
            return true;
        else
            return false;
    }

    public final Object nextElement() {
        if(node == null)
            throw new NoSuchElementException();
        Object obj;
        if(namesOnly == true)
            obj = node.name;
        else
            obj = node;
        node = node.next;
        return obj;
    }
}
