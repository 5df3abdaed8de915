// Stand-in for Guava's RegularImmutableMap: an ImmutableMap with its size.
package unnamed;

public abstract class RegularImmutableMap extends ImmutableMapBase {
    public int size;
}
