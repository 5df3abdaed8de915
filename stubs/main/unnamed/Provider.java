// Stand-in for javax.inject's Provider (Dagger), which the main class path does not hold: gives an instance.
package unnamed;

public interface Provider<T> {
    T get();
}
