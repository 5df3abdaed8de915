/*
 * Pairs a string value with a Locale, passing both unchanged to LocaleBase.
 */
package unnamed;

import java.util.Locale;

public class LocaleHolder extends LocaleBase {
   public LocaleHolder(String value, Locale locale) {
      super(value, locale);
   }
}
