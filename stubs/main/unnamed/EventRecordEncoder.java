// Stand-in for the firebase-encoders encoder of Google datatransport's LogEventDropped (unnamed.EventRecord).
package unnamed;

public enum EventRecordEncoder {
    INSTANCE
}
