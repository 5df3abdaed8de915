// Stand-in for the firebase-encoders encoder of Google datatransport's GlobalMetrics (unnamed.ServiceHolder).
package unnamed;

public enum ServiceHolderEncoder {
    INSTANCE
}
