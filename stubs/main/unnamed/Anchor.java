// Stand-in for ConstraintLayout's ConstraintAnchor and its Type, in the library's order (code switches on ordinals).
package unnamed;

public class Anchor {
    public enum AnchorType {
        NONE, LEFT, TOP, RIGHT, BOTTOM, BASELINE, CENTER, CENTER_X, CENTER_Y
    }
}
