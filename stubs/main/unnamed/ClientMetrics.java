// Stand-in for Google datatransport's ClientMetrics, one of the types whose encoder unnamed.TypeRegistry registers.
package unnamed;

public abstract class ClientMetrics {
}
