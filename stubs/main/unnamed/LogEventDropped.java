// Stand-in for Google datatransport's LogEventDropped, one of the types whose encoder unnamed.TypeRegistry registers.
package unnamed;

public abstract class LogEventDropped {
}
