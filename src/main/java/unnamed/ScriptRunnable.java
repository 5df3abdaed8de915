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
        ScriptState ss = (ScriptState) this.holder.state;
        // when runOnce is set, the script is only notified the first time
        boolean force = ss.runOnce;
        if (force) {
            boolean contiguous = ss.hasRun;
            if (contiguous) {
                return;
            }
            // Set before notifying, so a second run returns early even if the callback throws.
            ss.hasRun = true;
        }
        ((IOIOScript) ss.script).onDownloadStarted();
    }
}
