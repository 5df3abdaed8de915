package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/** A script's alert (createAlert): a message with an OK button, under a title when one is given. */
public class AlertIF {
    private final AlertDialog dialog;

    public AlertIF(Context context, String message, String title, String options) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
