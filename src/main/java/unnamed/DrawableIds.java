/*
 * Holds a set of named int constants for drawable entries; as static final primitives set from
 * literals, they are compile-time constants that callers inline.
 */
package unnamed;

public final class DrawableIds {
  public static final int abc_vector_test = 2131230804;
  /**
   * From here the entries take consecutive values, each one more than the last, in alphabetical
   * order of name.
   */
  public static final int notification_action_background = 2131230925;
  public static final int notification_bg = 2131230926;
  public static final int notification_bg_low = 2131230927;
  public static final int notification_bg_low_normal = 2131230928;
  public static final int notification_bg_low_pressed = 2131230929;
  public static final int notification_bg_normal = 2131230930;
  public static final int notification_bg_normal_pressed = 2131230931;
  public static final int notification_icon_background = 2131230932;
  public static final int notification_template_icon_bg = 2131230933;
  public static final int notification_template_icon_low_bg = 2131230934;
  public static final int notification_tile_bg = 2131230935;
  public static final int notify_panel_notification_icon_bg = 2131230936;
}
