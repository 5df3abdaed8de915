// Stand-in for Material Components' SwipeDismissBehavior, with the obfuscated member names that
// unnamed.CardViewImpl uses: e/f = alpha start/end swipe distance, c = swipe direction, t = clamp.
package com.google.android.material.behavior;

public class SwipeDismissBehavior {
    public float e = 0.0F;
    public float f = 0.5F;
    public int c = 2;

    public static float t(float min, float value, float max) {
        return Math.min(Math.max(min, value), max);
    }
}
