package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrino.ioioscript.AppController;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

/** A script timer: while it runs it calls its event every interval (ms), on the main looper. */
public class TimerIF implements IBase {
    public final IEvent events;
    public final String event;
    public String id;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private int interval;

    /** One tick: posts the next one, then calls the event. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, interval);
            events.OnEvent(id, event, "", 0);
        }
    };

    public TimerIF(Context context, String event) {
        this.events = context instanceof IEvent ? (IEvent) context : AppController.instance;
        this.event = event;
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void start(int interval) {
        stop();
        this.interval = interval;
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
