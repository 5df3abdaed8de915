// Stand-in for Material's ElevationOverlayProvider: whether the theme's elevation overlay is on.
package unnamed;

public class ShadowConfig {
    public boolean enabled;

    public ShadowConfig(boolean enabled) {
        this.enabled = enabled;
    }
}
