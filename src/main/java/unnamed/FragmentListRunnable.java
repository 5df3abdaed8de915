package unnamed;

import java.util.ArrayList;

/**
 * Holds the list by reference; run() passes it on with the constant 4.
 */
public class FragmentListRunnable implements Runnable
{
    public final ArrayList fragments;
    public FragmentListRunnable(ArrayList list) {
        this.fragments = list;
    }

    @Override
    public void run() {
        androidx.fragment.app.x.o(this.fragments, 4);
    }
}
