/*
 * Adds a default flags value of zero to the inherited BaseDefaults.
 */
package unnamed;

public class DefaultConfig extends BaseDefaults {

    public static final int DEFAULT_FLAGS = 0;
}
