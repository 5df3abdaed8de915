// Stand-in for Google datatransport's StorageMetrics: held by unnamed.ServiceHolder, and one of the types whose encoder unnamed.TypeRegistry registers.
package unnamed;

public abstract class StorageMetrics {
}
