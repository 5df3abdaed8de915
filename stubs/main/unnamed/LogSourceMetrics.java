// Stand-in for Google datatransport's LogSourceMetrics, one of the types whose encoder unnamed.TypeRegistry registers.
package unnamed;

public abstract class LogSourceMetrics {
}
