package unnamed;

import android.graphics.drawable.Drawable;

public abstract class ShadowDrawable extends Drawable {
    public static final double COS_45 = Math.cos(Math.toRadians(45));

    /**
     * Adds (1 - cos 45°) of the shadow size for corners, e.g. radius 4 and shadow 10 give about
     * 6.93.
     */
    public static float computeInset(float cornerRadius, float maxShadowSize, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) (cornerRadius + (1 - COS_45) * maxShadowSize);
        } else {
            return cornerRadius;
        }
    }

    public static float computeScaledInset(float cornerRadius, float maxShadowSize, boolean addPaddingForCorners) {
        // Radius is scaled by 1.5 first, so radius 4 counts as 6.
        cornerRadius *= 1.5f;
        if (addPaddingForCorners) {
            return (float) (cornerRadius + (1 - COS_45) * maxShadowSize);
        } else {
            return cornerRadius;
        }
    }
}
