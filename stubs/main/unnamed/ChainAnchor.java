// Stand-in for ConstraintLayout's DependencyNode: an edge of a widget with its margin and connections.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ChainAnchor implements Connection {
    public final Widget owner;
    public int margin;
    public final List<Connection> connections = new ArrayList<>();

    public ChainAnchor(Widget owner) {
        this.owner = owner;
    }
}
