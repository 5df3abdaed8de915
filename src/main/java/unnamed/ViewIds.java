/*
 * Exposes R.id.view_tree_lifecycle_owner as a constant set in a static initializer.
 */
package unnamed;

public final class ViewIds {
    public static final int view_tree_lifecycle_owner;
    
    static {
        view_tree_lifecycle_owner = R.id.view_tree_lifecycle_owner;
    }
}
