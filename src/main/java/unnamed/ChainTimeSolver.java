package unnamed;

import java.util.ArrayList;

/**
 * Computes the earliest and latest positions reachable from an anchor by
 * following its connections and the widgets' lengths.
 */

public class ChainTimeSolver {
  /**
   * Incremented by every construction across all instances and never reset here.
   */
  public static int instanceCount =0;
  public Widget root = null;
  public ChainTimeSolver(Widget root, int orientation){
  instanceCount++;
    this.root = root;
  }


  public ArrayList<Widget> chains = new ArrayList<Widget>();

  /**
   * Smallest position reachable from firstAnchor, starting at timeLimit. Each connected anchor
   * adds its own margin. Anchors on the same widget are skipped, so a widget's edges reach each
   * other only through the end-edge case below.
   */
  public final long findEarliest(ChainAnchor firstAnchor, long timeLimit) {
    long min = timeLimit;
    Widget widget = firstAnchor.owner;

    // The walk stops at a guideline and returns the limit unchanged.
    if (widget instanceof GuidelineWidget) {
      return min;
    }
    int numAnchors = firstAnchor.connections.size(); // number of outgoing connection from this anchor

    for (int i = 0; i < numAnchors; i++) {
      Connection connection = firstAnchor.connections.get(i);
      if (connection instanceof ChainAnchor) { // Anchor connection, just take the min of itself and child.
        ChainAnchor next = (ChainAnchor) connection;
        if (next.owner != widget) {
          min = Math.min(min, findEarliest(next, timeLimit + next.margin));
        }
      }
    }
    // size changes affect the edge they are attached to
    if (firstAnchor == widget.end) {  // Special case the end edge.
      long len = widget.getLength();
      // The start lies one length before the end. For example, timeLimit 100 and length 30 give
      // 70, and a start margin of 5 then gives 65.
      long startLimit = timeLimit - len;
      min = Math.min(min, findEarliest(widget.start, startLimit));
            /*
             * Details: Consider an margin > width.
             * This makes the guide time to the left of start edge
             * <br>General Solver<br>
             * f = function giving the earliest time the view can go
             * start < f ( ... any connections ... )
             * start < f( end ) - margin
             * start < -width
             * end < f( start ) + margin
             * *
             * so we have
             * <br>
             * start < - width + end - margin
             * <br>
             * start < end - (width + margin)
             */
      min = Math.min(min, startLimit - widget.start.margin);
    }
    return min;
  }

  /**
   * Mirror of findEarliest: the largest reachable position, walking from a start edge toward the
   * end.
   */
  public final long findLatest(ChainAnchor startAnchor, long timeLimit) {
    long max = timeLimit;
    Widget widget = startAnchor.owner;

    if (widget instanceof GuidelineWidget) {
      return max;
    }
    int numAnchors = startAnchor.connections.size();

    for (int i = 0; i < numAnchors; i++) {
      Connection connection = startAnchor.connections.get(i);
      if (connection instanceof ChainAnchor) {
        ChainAnchor next = (ChainAnchor) connection;
        if (next.owner != widget) {
          max = Math.max(max, findLatest(next, timeLimit + next.margin));
        }
      }
    }
    if (startAnchor == widget.start) {  // Special case the start edge.
      long len = widget.getLength();
      // From the start edge the end is one length later. For example, 40 + 30 = 70, then the end
      // margin is subtracted.
      long endLimit = timeLimit + len;
      max = Math.max(max, findLatest(widget.end, endLimit));
      max = Math.max(max, endLimit - widget.end.margin);
    }
    return max;
  }
}
