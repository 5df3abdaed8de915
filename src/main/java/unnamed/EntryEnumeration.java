/*
 * Walks a linked chain of EntryList.Entry nodes from the given start node and returns each node's
 * value in order; the list argument is not stored. Once the chain ends, nextElement throws
 * NoSuchElementException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EntryEnumeration implements Enumeration {

    public EntryList.Entry next;

    public EntryEnumeration(EntryList list, EntryList.Entry next) {
        this.next = next;
    }

    @Override
    public boolean hasMoreElements() {
        return this.next != null;
    }

    @Override
    public Object nextElement() {
        EntryList.Entry current = this.next;
        if (current == null) {
            throw new NoSuchElementException();
        } else {
            this.next = current.next;
            return current.getValue();
        }
    }
}
