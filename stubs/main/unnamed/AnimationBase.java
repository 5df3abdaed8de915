// Stand-in for AndroidX dynamicanimation's DynamicAnimation: its MassState, a position and velocity.
package unnamed;

public abstract class AnimationBase {
    public static final class State {
        public float value;
        public float velocity;
    }
}
