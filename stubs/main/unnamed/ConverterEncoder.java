// Stand-in for the firebase-encoders encoder of Google datatransport's ClientMetrics (unnamed.Converter).
package unnamed;

public enum ConverterEncoder {
    INSTANCE
}
