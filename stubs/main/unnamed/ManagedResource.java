// Stand-in for Google datatransport's EventStore: a store that is closed with its component.
package unnamed;

import java.io.Closeable;

public interface ManagedResource extends Closeable {
}
