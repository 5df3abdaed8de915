package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Close works only for subclasses that are also ResourceReferenceHolder; any other subclass throws
 * ClassCastException.
 */
public abstract class ClosableResourceWrapper implements Closeable {

    // Closes the resource referenced by the concrete subclass
    @Override
    public void close() throws IOException {
        ((ManagedResource) ((ResourceReferenceHolder) this).resource.get()).close();
    }

}
