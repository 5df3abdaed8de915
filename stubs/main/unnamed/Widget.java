// Stand-in for ConstraintLayout's solver widget (ConstraintWidget together with its WidgetRun): the
// members that unnamed.GuidelineWidget and unnamed.ChainTimeSolver use.
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class Widget {
    public enum SizeMode {
        FIXED, WRAP_CONTENT
    }

    public final Anchor left = new Anchor();
    public final Anchor top = new Anchor();
    public ArrayList<Anchor> anchors = new ArrayList<>(Arrays.asList(left, top));
    public Anchor[] anchorArray = {left, top};
    public final ChainAnchor start = new ChainAnchor(this);
    public final ChainAnchor end = new ChainAnchor(this);
    public Widget parent;
    public int x, y, width, height;
    public SizeMode[] dimensionModes = {SizeMode.FIXED, SizeMode.FIXED};

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The widget's length along the horizontal run. */
    public long getLength() {
        return width;
    }

    /** Copies position, size and size modes; the parent becomes its copy in the map. */
    public void copy(Widget src, HashMap<Widget, Widget> map) {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
        dimensionModes = src.dimensionModes.clone();
        parent = map.get(src.parent);
    }

    public abstract void updateFromSolver(LinearSystem system);

    public abstract boolean isAllowed();

    public abstract Anchor getAnchor(Anchor.AnchorType type);

    public abstract void addToSolver(LinearSystem system);
}
