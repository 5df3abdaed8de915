// Stand-in for the firebase-encoders encoder of Google datatransport's TimeWindow (unnamed.TimeWindow).
package unnamed;

public enum TimeWindowEncoder {
    INSTANCE
}
