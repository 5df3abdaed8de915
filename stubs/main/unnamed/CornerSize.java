// Stand-in for Material Components' shape CornerSize: a corner size worked out from a shape's bounds.
package unnamed;

import android.graphics.RectF;

public interface CornerSize {
    float getCornerSize(RectF bounds);
}
