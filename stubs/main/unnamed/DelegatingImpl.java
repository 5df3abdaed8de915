// Stand-in for Material's OffsetEdgeTreatment: an edge treatment that draws another one shifted along the edge.
package unnamed;

public class DelegatingImpl extends CardViewImpl {
    public final CardViewImpl other;
    public final float offset;

    public DelegatingImpl(CardViewImpl other, float offset) {
        this.other = other;
        this.offset = offset;
    }

    @Override
    public void getEdgePath(float length, float center, float fraction, ShapeCanvas path) {
        other.getEdgePath(length, center - offset, fraction, path);
    }
}
