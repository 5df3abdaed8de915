// Stand-in for cardview's CardViewDelegate (package-private there), with the methods unnamed.CardViewImpl uses.
package unnamed;

public interface CardDelegate {
    boolean getPreventCornerOverlap();

    void setShadowPadding(int left, int top, int right, int bottom);
}
