// Stand-in for Guava's ImmutableCollection: the members that its subclasses override.
package unnamed;

import java.util.AbstractCollection;

public abstract class ImmutableCollectionBase extends AbstractCollection<Object> {
    public abstract int copyIntoArray(Object[] destination, int offset);

    public abstract ImmutableListBase asList();
}
