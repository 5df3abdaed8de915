// Stand-in for the library base class that unnamed.DefaultConfig extends (it adds only a constant).
package unnamed;

public class BaseDefaults {
}
