// Stand-in for the element interface that unnamed.Wrapper implements.
package unnamed;

public interface Element {
}
