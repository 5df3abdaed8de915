package unnamed;

import android.app.Dialog;
import android.content.Context;

/** The app's plain dialog window (the loading dialog of showProgress), built with a theme. */
public class AppDialog extends Dialog {

    public AppDialog(Context context, int theme) {
        super(context, theme);
    }
}
