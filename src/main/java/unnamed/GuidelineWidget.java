/*
 * Positions a zero-thickness guideline inside a parent WidgetContainer through a linear constraint
 * solver. The widget has a single anchor that stands in for all of its sides. With orientation 1
 * the anchor is left and the line spans the parent's height at x. With orientation 0 it is top and
 * the line spans the width at y. addToSolver places the anchor by beginOffset, endOffset or
 * percent, where -1 marks a value as unset. updateFromSolver later reads the solved position back
 * into x or y.
 */
package unnamed;

import java.util.HashMap;

public class GuidelineWidget extends Widget {
    /**
     * The -1 sentinels on percent and both offsets mean "unset"; addToSolver uses the first one
     * that is set.
     */
    public float percent = -1.0f;
    public int beginOffset = -1;
    public int endOffset = -1;
    /**
     * Starts as top, which matches the default orientation 0.
     */
    public Anchor anchor = this.top;
    public int orientation = 0;

    /**
     * Both the anchor list and every slot of anchorArray hold the single anchor, so any side
     * lookup through them reaches it.
     */
    public GuidelineWidget() {
        this.anchors.clear();
        this.anchors.add(this.anchor);
        int length = this.anchorArray.length;
        for (int i = 0; i < length; i++) {
            this.anchorArray[i] = this.anchor;
        }
    }

    @Override
    public void updateFromSolver(LinearSystem system) {
        // Without a parent nothing is updated, because the line's length is copied from the
        // parent's size.
        if (this.parent == null) {
            return;
        }
        int position = system.getObjectVariableValue(this.anchor);
        if (this.orientation == 1) {
            this.x = position;
            this.y = 0;
            setHeight(this.parent.getHeight());
            setWidth(0);
        } else {
            this.x = 0;
            this.y = position;
            setWidth(this.parent.getWidth());
            setHeight(0);
        }
    }

    public void setOrientation(int orientation) {
        // Setting the same orientation changes nothing; otherwise the anchor switches between left
        // and top, and the list and array are rebuilt as in the constructor.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            this.anchors.clear();
            this.anchor = this.orientation == 1 ? this.left : this.top;
            this.anchors.add(this.anchor);
            int length = this.anchorArray.length;
            for (int i = 0; i < length; i++) {
                this.anchorArray[i] = this.anchor;
            }
        }
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void copy(Widget src, HashMap<Widget, Widget> map) {
        super.copy(src, map);
        // src must be a GuidelineWidget, or the cast throws ClassCastException.
        GuidelineWidget srcGuideline = (GuidelineWidget) src;
        this.percent = srcGuideline.percent;
        this.beginOffset = srcGuideline.beginOffset;
        this.endOffset = srcGuideline.endOffset;
        // Called after the other fields are copied so that the anchor list and array are rebuilt
        // for the copied orientation.
        setOrientation(srcGuideline.orientation);
    }

    @Override
    public Anchor getAnchor(Anchor.AnchorType type) {
        // Ordinals 0 and 5–8 always give null. Ordinals 1 and 3 give the anchor only with
        // orientation 1, and 2 and 4 only with orientation 0. Any other combination breaks out of
        // the switch and throws an AssertionError that names the type.
        switch (type.ordinal()) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
                return null;
            case 1:
            case 3:
                if (this.orientation == 1) {
                    return this.anchor;
                }
                break;
            case 2:
            case 4:
                if (this.orientation == 0) {
                    return this.anchor;
                }
                break;
            default:
                break;
        }
        throw new AssertionError(type.name());
    }

    @Override
    public void addToSolver(LinearSystem system) {
        // Nothing is added when there is no parent. A parent that is not a WidgetContainer fails
        // this cast.
        WidgetContainer container = (WidgetContainer) this.parent;
        if (container != null) {
            Anchor parentLeft = container.getAnchor(Anchor.AnchorType.LEFT);
            Anchor parentRight = container.getAnchor(Anchor.AnchorType.RIGHT);
            boolean parentWrap = this.parent != null && this.parent.dimensionModes[0] == Widget.SizeMode.WRAP_CONTENT;
            // Despite their names, parentLeft and parentRight hold the parent's start and end
            // along the guideline's axis. For orientation 0 they become top and bottom, and the
            // wrap check moves to dimensionModes[1].
            if (this.orientation == 0) {
                parentLeft = container.getAnchor(Anchor.AnchorType.TOP);
                parentRight = container.getAnchor(Anchor.AnchorType.BOTTOM);
                parentWrap = this.parent != null && this.parent.dimensionModes[1] == Widget.SizeMode.WRAP_CONTENT;
            }
            // beginOffset takes precedence over endOffset, which takes precedence over percent.
            // For example, beginOffset 20 with percent 0.3 only produces guide = start + 20, at
            // strength 8.
            if (this.beginOffset != -1) {
                SolverVariable guide = system.createObjectVariable(this.anchor);
                system.addEquality(guide, system.createObjectVariable(parentLeft), this.beginOffset, 8);
                // With a wrap-content parent, a weaker rule at strength 5 keeps the parent's end
                // at or after the guide.
                if (parentWrap) {
                    system.addGreaterThan(system.createObjectVariable(parentRight), guide, 0, 5);
                }
            } else if (this.endOffset != -1) {
                SolverVariable guide = system.createObjectVariable(this.anchor);
                SolverVariable parentEnd = system.createObjectVariable(parentRight);
                // The offset is subtracted from the end: endOffset 30 places the guide 30 before
                // the parent's end.
                system.addEquality(guide, parentEnd, -this.endOffset, 8);
                if (parentWrap) {
                    system.addGreaterThan(guide, system.createObjectVariable(parentLeft), 0, 5);
                    system.addGreaterThan(parentEnd, guide, 0, 5);
                }
            } else if (this.percent != -1.0f) {
                SolverVariable guide = system.createObjectVariable(this.anchor);
                SolverVariable parentEnd = system.createObjectVariable(parentRight);
                // The row holds only the guide, weighted -1, and the parent's end, weighted
                // percent (for example -1 and 0.5). It has no term for the parent's start.
                EquationRow row = system.createRow();
                // weights of the guide and of the parent's end anchor
                row.variables.put(guide, -1.0f);
                row.variables.put(parentEnd, this.percent);
                system.addConstraint(row);
            }
        }
    }
}
