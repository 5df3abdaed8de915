/*
 * Immutable holder of an optional default Long and TimeZone, taken in that order; EMPTY leaves
 * both null.
 */
package unnamed;

import java.util.TimeZone;

public class DateConfig
{
  public final TimeZone defaultZone;
  public final Long defaultLong;
  public static final DateConfig EMPTY=new DateConfig(null,null);
  

  public DateConfig(Long defaultLong, TimeZone defaultZone)
  {
    this.defaultLong = defaultLong;
    this.defaultZone = defaultZone;
  }
}
