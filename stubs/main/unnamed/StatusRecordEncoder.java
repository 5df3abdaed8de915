// Stand-in for the firebase-encoders encoder of Google datatransport's StorageMetrics (unnamed.StatusRecord).
package unnamed;

public enum StatusRecordEncoder {
    INSTANCE
}
