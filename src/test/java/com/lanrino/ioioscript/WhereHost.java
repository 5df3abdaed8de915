/*
 * Feeds Robolectric's location and telephony shadows in one go: a GPS fix at 51.5, -0.12, a
 * ringing call from a number, an in-service state and a signal strength whose GSM part is set by
 * reflection. act only sets this state and does not wait for the app to react.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The device gets a GPS fix, a call comes in, the phone is in service with a GSM signal of 15 (of 31). */
public class WhereHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+44 20 7946 0000");
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(phone).setServiceState(service);
        SignalStrength signal = new SignalStrength();
        // SignalStrength has no public setter for its GSM part, so the field is replaced. The
        // arguments are RSSI, bit error rate and timing advance; the level follows as (rssi + 113)
        // / 2 = (-83 + 113) / 2 = 15 on the 0 to 31 scale.
        ReflectionHelpers.setField(signal, "mGsm", new CellSignalStrengthGsm(-83, 0, 0));
        shadowOf(phone).setSignalStrength(signal);
    }
}
