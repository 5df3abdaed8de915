/*
 * Presents the values of an immutable map as a read-only collection backed by a prepared list.
 * Membership, copying and iteration all go to that list, and only the size comes from the map.
 */
package unnamed;

import java.util.Iterator;

import javax.annotation.CheckForNull;

public final class ImmutableMapValues extends ImmutableCollectionBase {
   public final transient ImmutableMapBase map;
   public final transient ImmutableListBase list;

   @Override
   public final int size() {
      // The map must be a RegularImmutableMap, or this cast throws ClassCastException.
      return ((RegularImmutableMap)this.map).size;
   }

   public ImmutableMapValues(ImmutableMapBase map, ImmutableListBase list) {
      this.map = map;
      this.list = list;
   }

   @Override
   public final boolean contains(@CheckForNull Object element) {
      boolean found;
      if (this.list.contains(element)) {
         found = true;
      } else {
         found = false;
      }

      return found;
   }

   @Override
   public final int copyIntoArray(Object[] destination, int offset) {
      return this.list.copyIntoArray(destination, offset);
   }

   @Override
   public final ImmutableListBase asList() {
      return this.list;
   }

   @Override
   public final Iterator iterator() {
      return this.list.listIterator(0);
   }
}
