// Stand-in for the firebase-encoders encoder of Google datatransport's LogEventDropped (unnamed.LogEventDropped).
package unnamed;

public enum LogEventDroppedEncoder {
    INSTANCE
}
