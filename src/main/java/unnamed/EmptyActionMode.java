/*
 * Implements ActionMode with no visible bar. Title, subtitle and custom view are only stored and
 * read back. The menu is a real Menu taken from a PopupMenu that this class never shows, so
 * callers can add items to it.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

/**
 * An action mode that shows no bar, so that text selection in a view brings up no actions.
 */
public class EmptyActionMode extends ActionMode {
    public final View view;
    public final Menu menu;
    public CharSequence title, subtitle;
    public View customView;

    public EmptyActionMode(View view) {
        this.view = view;
        // The PopupMenu serves only to obtain a concrete Menu instance tied to the view's context.
        menu = new PopupMenu(view.getContext(), view).getMenu();
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void setTitle(int resId) {
        title = view.getContext().getText(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId) {
        subtitle = view.getContext().getText(resId);
    }

    @Override
    public void setCustomView(View view) {
        customView = view;
    }

    @Override
    public void invalidate() {
        // No bar is shown, so there is nothing to redraw.
    }

    @Override
    public void finish() {
        // Finishing empties the menu and drops the custom view but keeps the title and subtitle.
        menu.clear();
        customView = null;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public View getCustomView() {
        return customView;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Returns a fresh inflater on each call, bound to the view's context.
        return new MenuInflater(view.getContext());
    }
}
