// Stand-in for Material's CutCornerTreatment (corner family 1 of unnamed.CardViewImpl.createForVersion).
package unnamed;

public class VariantImpl extends CardViewImpl {
    @Override
    public void buildCornerPath(ShapeCanvas path, float angle, float interpolation, float radius) {
        float size = radius * interpolation;
        path.path.moveTo(0.0F, size);
        path.lineTo((float) (Math.sin(Math.toRadians(angle)) * size), (float) (Math.sin(Math.toRadians(90 - angle)) * size));
    }
}
