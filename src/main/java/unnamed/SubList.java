/*
 * Presents length elements of another ImmutableListBase starting at offset, without copying.
 * Indexes are checked against length and shifted by offset into the source, and the backing-array
 * bounds are the source's, shifted the same way.
 */
package unnamed;

import com.google.common.base.Preconditions;

import javax.annotation.CheckForNull;

/** Wrapper that only exposes a subset of the base list. */
public final class SubList extends ImmutableListBase {
    public final ImmutableListBase source;
    public final transient int offset;
    public final transient int length;

    public SubList(ImmutableListBase source, int offset, int length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final int size() {
        return length;
    }

    @Override public final Object get(int index) {
        Preconditions.checkElementIndex(index, length, "index");
        return source.get(index + offset);
    }

    @Override public final ImmutableListBase subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, length);
        // For example, fromIndex 1 and toIndex 3 with offset 5 ask the source for 6 to 8.
        return source.subList(fromIndex + offset, toIndex + offset);
    }

    @CheckForNull
    @Override
    public final Object[] backingArray() {
        return source.backingArray();
    }

    @Override
    public final int arrayStart() {
        return source.arrayStart() + offset;
    }

    @Override
    public final int arrayEnd() {
        return source.arrayStart() + offset + length;
    }
}
