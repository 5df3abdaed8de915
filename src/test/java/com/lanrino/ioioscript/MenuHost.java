package com.lanrino.ioioscript;

import android.view.MenuItem;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenu;

/** The user opens the options menu and chooses the item -Ditem (the first when not given). */
public class MenuHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        System.out.println("Menu items: " + choose(host, System.getProperty("item")));
    }

    /** Opens the menu as the window does, chooses the named item (or the first) and returns the items' titles. */
    static List<String> choose(ScriptHost host, String name) {
        RoboMenu menu = new RoboMenu(host.activity);
        host.activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        List<String> titles = new ArrayList<>();
        if (!host.activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            return titles;
        }
        MenuItem chosen = menu.getItem(0);
        for (int n = 0; n < menu.size(); n++) {
            titles.add(menu.getItem(n).getTitle().toString());
            if (titles.get(n).equals(name)) {
                chosen = menu.getItem(n);
            }
        }
        host.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
        host.run(200);
        return titles;
    }
}
