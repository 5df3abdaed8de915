package unnamed;

import com.lanrino.ioioscript.IOIOScript;

/**
 * Notifies the script that a download started; with runOnce set, only the first run reaches the
 * script.
 */
public class ScriptRunnable implements Runnable {
    public final ScriptHolder holder;

    public ScriptRunnable(ScriptHolder holder) {
        this.holder = holder;
    }

    public void run() {
        ScriptState state = (ScriptState) this.holder.state;
        // when runOnce is set, the script is only notified the first time
        if (state.runOnce) {
            if (state.hasRun) {
                return;
            }
            // Set before notifying, so a second run returns early even if the callback throws.
            state.hasRun = true;
        }
        ((IOIOScript) state.script).onDownloadStarted();
    }
}
