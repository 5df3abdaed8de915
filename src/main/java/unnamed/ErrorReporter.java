package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IEvent;

/** Reports a failed call: logs it and passes the message to the script's OnError. */
public final class ErrorReporter {
    public static void report(Exception e, StringBuilder prefix, IEvent events) {
        String msg = prefix.append(e.toString()).toString();
        Log.e("Nxt", msg, e);
        if (events != null) {
            events.OnError(msg);
        }
    }
}
