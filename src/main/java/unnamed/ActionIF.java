package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.Locale;

/**
 * A script's telephony action: places a call (or, with the option "dial", opens the dialer with the number)
 * and reports the call's states to the event callback as "OffHook", "Ringing" and finally "Idle".
 */
public class ActionIF implements IBase {
    public Context context;
    public IEvent events;
    public String options;
    public String event;
    public String id;
    public TelephonyManager telephonyManager;
    public boolean inCall = false;

    public PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String number) {
            // Listening reports the current state at once; the call is followed from its first off-hook
            // or ringing state back to idle.
            if (state == TelephonyManager.CALL_STATE_IDLE && !inCall) {
                return;
            }
            String name = state == TelephonyManager.CALL_STATE_OFFHOOK ? "OffHook"
                    : state == TelephonyManager.CALL_STATE_RINGING ? "Ringing" : "Idle";
            inCall = state != TelephonyManager.CALL_STATE_IDLE;
            if (!inCall) {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
            if (event != null && event.length() > 0) {
                events.OnControlEvent(id, event, "\"" + name + "\"", 0);
            }
        }
    };

    public ActionIF(Context context, IEvent events, String options, String event) {
        this.context = context;
        this.events = events;
        this.options = options != null ? options.toLowerCase(Locale.ROOT) : "";
        this.event = event;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void call(String number) {
        Intent intent = new Intent(options.contains("dial") ? Intent.ACTION_DIAL : Intent.ACTION_CALL,
                Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        inCall = false;
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        context.startActivity(intent);
    }
}
