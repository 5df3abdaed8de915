// Stand-in for Guava's ImmutableList: the members that its subclasses override and that its users call.
package unnamed;

import java.util.AbstractList;

public abstract class ImmutableListBase extends AbstractList<Object> {
    @Override
    public abstract ImmutableListBase subList(int fromIndex, int toIndex);

    public abstract Object[] backingArray();

    public abstract int arrayStart();

    public abstract int arrayEnd();

    /** Copies the elements into the array from offset on and gives the index after the last. */
    public int copyIntoArray(Object[] destination, int offset) {
        for (int n = 0; n < size(); n++) {
            destination[offset + n] = get(n);
        }
        return offset + size();
    }
}
