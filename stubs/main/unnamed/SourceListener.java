// Stand-in for the listener type of unnamed.EventSource's listener list.
package unnamed;

public interface SourceListener {
}
