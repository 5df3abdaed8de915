// Stand-in for Material Components' SwipeDismissBehavior, with the members that unnamed.CardViewImpl
// uses: the alpha start/end swipe distances, the swipe direction and clamp.
package com.google.android.material.behavior;

public class SwipeDismissBehavior {
    public float alphaStartSwipeDistance = 0.0F;
    public float alphaEndSwipeDistance = 0.5F;
    public int swipeDirection = 2;

    public static float clamp(float min, float value, float max) {
        return Math.min(Math.max(min, value), max);
    }
}
