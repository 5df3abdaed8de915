package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * Holds the list by reference; run() makes the views in it invisible.
 */
public class FragmentListRunnable implements Runnable
{
    public final ArrayList views;
    public FragmentListRunnable(ArrayList views) {
        this.views = views;
    }

    @Override
    public void run() {
        androidx.fragment.app.FragmentTransition.setViewVisibility(this.views, View.INVISIBLE);
    }
}
