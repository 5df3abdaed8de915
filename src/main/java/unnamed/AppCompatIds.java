/*
 * Two named integer constants with consecutive values, referenced by name.
 */
package unnamed;

public final class AppCompatIds
{
  public static final int abc_action_bar_embed_tabs = 2131034112;
  public static final int abc_config_actionMenuItemAllCaps = 2131034113;
}
