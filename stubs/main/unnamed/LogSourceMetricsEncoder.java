// Stand-in for the firebase-encoders encoder of Google datatransport's LogSourceMetrics (unnamed.LogSourceMetrics).
package unnamed;

public enum LogSourceMetricsEncoder {
    INSTANCE
}
