// Stand-in for ConstraintLayout's WidgetContainer: a widget that holds others.
package unnamed;

public abstract class WidgetContainer extends Widget {
}
