// Stand-in for Material Components' AnimationUtils: linear interpolation between two ints.
package unnamed;

public final class AnimationUtils {
    public static int lerp(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }
}
