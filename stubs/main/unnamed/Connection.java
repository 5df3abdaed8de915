// Stand-in for ConstraintLayout's solver Dependency: what a dependency node connects to.
package unnamed;

public interface Connection {
}
