// Stand-in for Material's RoundedCornerTreatment (corner family 0 of unnamed.CardViewImpl.createForVersion).
package unnamed;

import android.graphics.RectF;

public class StandardImpl extends CardViewImpl {
    @Override
    public void buildCornerPath(ShapeCanvas path, float angle, float interpolation, float radius) {
        float size = radius * interpolation;
        path.path.moveTo(0.0F, size);
        path.path.arcTo(new RectF(0.0F, 0.0F, 2 * size, 2 * size), 180.0F, angle);
    }
}
