/*
 * Turns the TelephonyManager's call, SIM and data state codes into fixed words for scripts and
 * passes on the operator name. The TelephonyManager is fetched once, in the constructor. start and
 * stop look after at most one PhoneStateMonitor at a time, and start stops any earlier monitor
 * first, so only the latest one keeps listening.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanrino.ioioscript.IEvent;

/**
 * A script's phone-state object: the phone's current call, SIM and data state and operator, and change
 * reports through a PhoneStateMonitor.
 */
public class PhoneStateIF {
    public Context context;
    public IEvent events;
    public TelephonyManager telephonyManager;
    /**
     * Null until start runs, and null again after stop; stop relies on this to know whether
     * anything is listening.
     */
    public PhoneStateMonitor monitor;

    public PhoneStateIF(Context context, IEvent events) {
        this.context = context;
        this.events = events;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getCallState() {
        // The default branch catches CALL_STATE_IDLE and any other code, so the result is always
        // one of three words.
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "OffHook";
            case TelephonyManager.CALL_STATE_RINGING:
                return "Ringing";
            default:
                return "Idle";
        }
    }

    public String getSimState() {
        // SIM states not listed here, such as not ready, all report "Unknown".
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return "Absent";
            case TelephonyManager.SIM_STATE_READY:
                return "Ready";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return "PinRequired";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return "PukRequired";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return "NetworkLocked";
            default:
                return "Unknown";
        }
    }

    public String getDataState() {
        // DATA_DISCONNECTED has its own case, so "Unknown" only comes from codes outside these
        // four.
        switch (telephonyManager.getDataState()) {
            case TelephonyManager.DATA_CONNECTED:
                return "Connected";
            case TelephonyManager.DATA_CONNECTING:
                return "Connecting";
            case TelephonyManager.DATA_SUSPENDED:
                return "Suspended";
            case TelephonyManager.DATA_DISCONNECTED:
                return "Disconnected";
            default:
                return "Unknown";
        }
    }

    public String getNetworkOperator() {
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Reports changes of the kinds that types names (e.g. "CallState,SignalStrength", as PhoneStateMonitor
     * reads them) to callback as callback('Kind', value). A second start replaces the first.
     */
    public void start(String types, String callback) {
        // Stopping first means the earlier monitor stops listening before it is replaced, so two
        // monitors never report to the script at once.
        stop();
        monitor = new PhoneStateMonitor(context, events, types, "");
        monitor.setEventId(callback);
        monitor.startListening();
    }

    public void stop() {
        if (monitor != null) {
            monitor.stopListening();
            // Clearing the field makes a second stop, or a stop before any start, do nothing.
            monitor = null;
        }
    }
}
