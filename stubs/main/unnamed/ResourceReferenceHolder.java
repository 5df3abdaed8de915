// Stand-in for Google datatransport's Dagger runtime component: it holds the provider of its event store.
package unnamed;

import javax.inject.Provider;

public abstract class ResourceReferenceHolder extends ClosableResourceWrapper {
    public Provider<?> resource;
}
