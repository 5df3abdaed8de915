// Stand-in for Google datatransport's TimeWindow, one of the types whose encoder unnamed.TypeRegistry registers.
package unnamed;

public abstract class TimeWindow {
}
