// Stand-in for the firebase-encoders encoder of Google datatransport's StorageMetrics (unnamed.StorageMetrics).
package unnamed;

public enum StorageMetricsEncoder {
    INSTANCE
}
