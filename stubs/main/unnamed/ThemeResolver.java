// Stand-in for Material's MaterialAttributes: theme attribute lookups.
package unnamed;

import android.content.Context;
import android.util.TypedValue;

public class ThemeResolver {
    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    public static int resolveInt(Context context, int attr, String what) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            // Names the attribute by number; Material's message uses its resource name.
            throw new IllegalArgumentException(what + " requires the theme attribute " + attr);
        }
        return value.data;
    }
}
