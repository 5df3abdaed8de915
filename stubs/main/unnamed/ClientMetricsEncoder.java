// Stand-in for the firebase-encoders encoder of Google datatransport's ClientMetrics (unnamed.ClientMetrics).
package unnamed;

public enum ClientMetricsEncoder {
    INSTANCE
}
