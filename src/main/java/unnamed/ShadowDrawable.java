package unnamed;

import android.graphics.drawable.Drawable;

public abstract class ShadowDrawable extends Drawable {
    public static final double COS_45 = Math.cos(Math.toRadians(45));

    /**
     * Adds (1 - cos 45°) of the corner radius for corners, e.g. shadow 4 and radius 10 give about
     * 6.93.
     */
    public static float computeInset(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
        } else {
            return maxShadowSize;
        }
    }

    public static float computeScaledInset(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        // The shadow size is scaled by 1.5 first, so shadow 4 counts as 6.
        maxShadowSize *= 1.5f;
        if (addPaddingForCorners) {
            return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
        } else {
            return maxShadowSize;
        }
    }
}
