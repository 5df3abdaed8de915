package unnamed;

import android.os.Handler;
import android.view.View;

import com.lanrino.ioioscript.IOIOScript;

/** A view of a script whose layout work runs later, on the UI thread, through its dispatcher. */
public class ViewHost {
    /** Runs deferred actions on the UI thread, in the order they were dispatched. */
    public static class Dispatcher {
        public final Handler handler;

        public Dispatcher(Handler handler) {
            this.handler = handler;
        }

        public void dispatch(DeferredAction action) {
            handler.post(action);
        }
    }

    public final View view;
    public final IOIOScript script;
    public final Dispatcher dispatcher;

    public ViewHost(View view, IOIOScript script) {
        this.view = view;
        this.script = script;
        this.dispatcher = new Dispatcher(script.handler);
    }
}
