// Stand-in for the library base class of unnamed.LocaleHolder: a value with its locale.
package unnamed;

import java.util.Locale;

public class LocaleBase {
    public final String value;
    public final Locale locale;

    public LocaleBase(String value, Locale locale) {
        this.value = value;
        this.locale = locale;
    }
}
