package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.AppController;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.Timer;
import java.util.TimerTask;

/** A script timer: while it runs it calls its event every interval (ms). */
public class TimerIF implements IBase {
    public final IEvent events;
    public final String event;
    public String id;
    public Timer timer;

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
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                events.OnEvent(id, event, "", 0);
            }
        }, interval, interval);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
