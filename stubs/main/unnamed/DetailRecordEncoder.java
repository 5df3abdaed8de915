// Stand-in for the firebase-encoders encoder of Google datatransport's LogSourceMetrics (unnamed.DetailRecord).
package unnamed;

public enum DetailRecordEncoder {
    INSTANCE
}
