/*
 * Named integer constants for notification text appearances and a few widget styles, so callers
 * refer to them by name instead of by raw value.
 */
package unnamed;

public final class NotificationIds
{
  /**
   * The five text-appearance entries take consecutive values.
   */
  public static final int TextAppearance_Compat_Notification = 2131689827;
  public static final int TextAppearance_Compat_Notification_Info = 2131689828;
  public static final int TextAppearance_Compat_Notification_Line2 = 2131689829;
  public static final int TextAppearance_Compat_Notification_Time = 2131689830;
  public static final int TextAppearance_Compat_Notification_Title = 2131689831;
  public static final int Widget_Compat_NotificationActionContainer = 2131690064;
  public static final int Widget_Compat_NotificationActionText = 2131690065;
  public static final int Widget_Support_CoordinatorLayout = 2131690191;
}
