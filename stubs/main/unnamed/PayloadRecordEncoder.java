// Stand-in for the firebase-encoders encoder of Google datatransport's TimeWindow (unnamed.PayloadRecord).
package unnamed;

public enum PayloadRecordEncoder {
    INSTANCE
}
