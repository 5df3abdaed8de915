/*
 * Keeps a progress dialog that is set up at construction but not shown; whoever posts showRunnable
 * chooses when it appears. When the task reports its result, the hide work runs on the main
 * thread.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The delayed progress dialog of a background task: shown by showRunnable, dismissed by the task's result. */
public class ProgressPopup implements TaskListener {
    public Thread task;
    /**
     * Bound to the main looper, so the dialog is dismissed on the UI thread even when the task
     * reports from its own thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable showRunnable;
    private final ProgressDialog dialog;

    public ProgressPopup(Context context, SearchTask task, String message, boolean showProgress, boolean cancellable) {
        this.task = task;
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(showProgress ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(cancellable);
        showRunnable = new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        };
    }

    @Override
    public void onTaskResult(int code, Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If showRunnable is still waiting in this handler's queue, removing it stops the
                // dialog from appearing after the task has already finished.
                handler.removeCallbacks(showRunnable);
                dialog.dismiss();
            }
        });
    }
}
