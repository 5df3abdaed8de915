// Stand-in for Guava's ImmutableMap: the lookup its views use.
package unnamed;

public abstract class ImmutableMapBase {
    public abstract Object get(Object key);
}
