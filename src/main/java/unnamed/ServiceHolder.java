/*
 * Holds one StorageMetrics reference, fixed at construction.
 */
package unnamed;

public final class ServiceHolder {

    public final StorageMetrics target;

    public ServiceHolder(StorageMetrics target) {
        this.target = target;
    }
}
