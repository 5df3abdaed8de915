// Stand-in for Material's MaterialShapeDrawable and its state, as unnamed.CardViewImpl names them:
// shadowOffset = elevation, parentElevation = parent absolute elevation, onStateChanged = updateZ.
package unnamed;

public class RoundRectDrawable extends CardBackground {
    public final State state = new State();

    public static class State {
        public float shadowOffset;
        public float parentElevation;
        public ShadowConfig shadowConfig;
    }

    public void onStateChanged() {
        elevation = state.shadowOffset;
        recomputeBounds(null);
        invalidateSelf();
    }
}
