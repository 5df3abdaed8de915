// Stand-in for Material's ShapePath: the outline that corner and edge treatments draw into.
package unnamed;

import android.graphics.Path;

public class ShapeCanvas {
    public final Path path = new Path();

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }
}
