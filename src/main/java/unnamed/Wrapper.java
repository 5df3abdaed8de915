/*
 * Implements Element by holding the Delegate passed to its constructor, fixed after construction.
 */
package unnamed;

public class Wrapper implements Element {
    public final Delegate delegate;

    public Wrapper(Delegate.Type type, Delegate newDelegate) {
        this.delegate = newDelegate;
    }
}
