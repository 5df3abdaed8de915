package unnamed;

import android.os.PowerManager;

import com.lanrino.ioioscript.AppController;

/** Ends a temporary wake-up: releases the wake lock that the app took to turn the screen on. */
public class UnlockTask implements Runnable {
    public final AppController app;

    public UnlockTask(AppController app) {
        this.app = app;
    }

    @Override
    public void run() {
        PowerManager.WakeLock lock = app.wakeLock;
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        app.wakeLock = null;
    }
}
