// Stand-in for the delegate that unnamed.Wrapper holds, with the kind of delegate it is made for.
package unnamed;

public interface Delegate {
    enum Type {
    }
}
