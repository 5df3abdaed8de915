// Stand-in for cardview's CardViewDelegate, with the obfuscated method names unnamed.CardViewImpl uses.
package unnamed;

public interface CardDelegate {
    /** getPreventCornerOverlap. */
    boolean a();

    /** setShadowPadding. */
    void b(int left, int top, int right, int bottom);
}
