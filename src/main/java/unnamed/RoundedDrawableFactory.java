package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Makes the solid, round-cornered backgrounds of dialog windows. */
public class RoundedDrawableFactory {

    /** A rectangle filled with color whose corners have the given radius in pixels. */
    public static Drawable create(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
