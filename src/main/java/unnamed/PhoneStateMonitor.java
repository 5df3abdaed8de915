/*
 * Watches Android telephony events and reports each one to a script callback as a call string in
 * JavaScript form. The constructor stores a lowercased filter of event kinds. startListening turns
 * that filter into a listen mask and registers the shared listener with the TelephonyManager, and
 * stopListening removes the registration. Each callback maps the platform's numeric codes to names
 * and builds a call such as id('CallState',{...}) for event.OnEvent, but only once setEventId has
 * given a non-null id. stopListening needs startListening to have run first, since
 * telephonyManager is set only there.
 */
package unnamed;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

public class PhoneStateMonitor implements IBase{

	/**
	 * True while listener is registered; startListening checks it to remove the old registration
	 * before adding a new one.
	 */
	public boolean listening = false;
	public Context context;
	public IEvent event;
	/**
	 * Name of the script function to call; while it is null, callbacks may still log but pass
	 * nothing on.
	 */
	public String eventId;
	public String filter;
	public TelephonyManager telephonyManager;

	/**
	 * A single listener instance is used for both registering and unregistering, so
	 * listen(listener, LISTEN_NONE) removes the same registration.
	 */
	public PhoneStateListener listener = new PhoneStateListener() {

		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {
			if (CardViewImpl.logEnabled) Log.d("nxt", "CALL FORWARDING");
			// Sends a bare boolean, e.g. id('CallForwarding',true).
			if (eventId != null)
				event.OnEvent(eventId + "('CallForwarding'," + cfi + ")");
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any state code outside the three handled ones is reported as Idle.
			String status = "Idle";
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					status = "Idle";
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					status = "OffHook";
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					status = "Ringing";
					break;
			}

			// The number is escaped so quotes, backslashes and control characters cannot end the
			// quoted literal; a null number becomes number:'null'.
			String info = "{" +
					"state:'" + status + "'" +
					",number:'" + escapeJsString(incomingNumber) + "'" +
					"}";
			if (CardViewImpl.logEnabled) Log.d("nxt", info);
			if (eventId != null)
				event.OnEvent(eventId + "('CallState'," + info + ")");
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			// Only a GsmCellLocation has a cell id and area code; others (CDMA) and null are skipped.
			if (!(location instanceof GsmCellLocation)) return;
			GsmCellLocation gsm = (GsmCellLocation)location;
			int cellId = gsm.getCid();
			int areaCode = gsm.getLac();
			gsm.getPsc();

			// Numbers go in unquoted, e.g. {cellId:1234,areaCode:56}.
			String info = "{" +
					"cellId:" + cellId +
					",areaCode:" + areaCode +
					"}";
			if (CardViewImpl.logEnabled) Log.d("nxt", info);
			if (eventId != null)
				event.OnEvent(eventId + "('CellLocation'," + info + ")");

		}

		@Override
		public void onDataActivity(int direction) {
			if (CardViewImpl.logEnabled) Log.d("nxt", "DATA");
			// Any other code, including no activity, is reported as None.
			String dir = "None";
			switch (direction) {
				case TelephonyManager.DATA_ACTIVITY_IN:
					dir = "In";
					break;
				case TelephonyManager.DATA_ACTIVITY_OUT:
					dir = "Out";
					break;
				case TelephonyManager.DATA_ACTIVITY_INOUT:
					dir = "InOut";
					break;
				case TelephonyManager.DATA_ACTIVITY_DORMANT:
					dir = "Dormant";
					break;
			}

			if (eventId != null)
				event.OnEvent(eventId + "('DataActivity','" +  dir + "')");
		}

		@Override
		public void onDataConnectionStateChanged(int state, int type) {
			// Any state code outside the four handled ones is reported as Unknown.
			String status = "Unknown";
			switch (state) {
				case TelephonyManager.DATA_DISCONNECTED:
					status = "Disconnected";
					break;
				case TelephonyManager.DATA_CONNECTED:
					status = "Connected";
					break;
				case TelephonyManager.DATA_CONNECTING:
					status = "Connecting";
					break;
				case TelephonyManager.DATA_SUSPENDED:
					status = "Suspended";
					break;
			}

			// Only the listed network types are named; any other type code is reported as Unknown,
			// e.g. {state:'Connected',networkType:'LTE'}.
			String networkType = "Unknown";
			switch (type) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					networkType = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					networkType = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					networkType = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					networkType = "EHRPD";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					networkType = "EVDO_0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					networkType = "EVDO_B";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					networkType = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					networkType = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					networkType = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					networkType = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					networkType = "IDEN";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					networkType = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					networkType = "UMTS";
					break;
			}

			String info = "{" +
					"state:'" + status + "'" +
					",networkType:'" + networkType + "'" +
					"}";
			if (CardViewImpl.logEnabled) Log.d("nxt", info);
			if (eventId != null)
				event.OnEvent(eventId + "('DataConnection'," + info + ")");

		}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {
			if (CardViewImpl.logEnabled) Log.d("nxt", "MESSAGE WAITING");
			if (eventId != null)
				event.OnEvent(eventId + "('MessageWaiting'," + mwi + ")");
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (CardViewImpl.logEnabled) Log.d("nxt", "SERVICE STATE CHANGED");
			// Get Service state
			int state = serviceState.getState();
			// Any state outside the four handled codes is reported as None.
			String status = "None";
			switch (state) {
				case ServiceState.STATE_IN_SERVICE:
					status = "InService";
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					status = "OutOfService";
					break;
				case ServiceState.STATE_EMERGENCY_ONLY:
					status = "EmergencyOnly";
					break;
				case ServiceState.STATE_POWER_OFF:
					status = "PowerOff";
					break;
			}

			if (eventId != null)
				event.OnEvent(eventId + "('ServiceState','" + status + "')");
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// GSM signal strength runs 0 to 31, so this scales it to 0.0 to 1.0, e.g. 15 gives
			// about 0.484. The value 99, which the standard uses for an unknown level, gives 0.
			int gsmStrength = signalStrength.getGsmSignalStrength();
			float signalStrengh = (gsmStrength == 99 ? 0 : gsmStrength) / 31.0f;
			if (CardViewImpl.logEnabled) Log.d("nxt", "SignalStrength: " + signalStrengh);
			if (eventId != null)
				event.OnEvent(eventId + "('SignalStrength'," + signalStrengh + ")");
		}
	};


	/**
	 * Only types is kept, and nothing is registered until startListening. Both types and
	 * sensorName must be non-null, since both are lowercased here.
	 */
	public PhoneStateMonitor(Context context, IEvent event, String types, String sensorName) {
		this.context = context;
		this.event = event;
		// Lowercased so the substring checks in startListening ignore case. One name may hold
		// several kinds, e.g. "CallState,SignalStrength". types must not be null.
		this.filter = types.toLowerCase();

		sensorName.toLowerCase();
	}
	
	/**
	 * The id is ignored; the callback name comes from setEventId instead.
	 */
	@Override
	public void SetId(String id) {}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * Can be called again: it first removes the current registration, then re-reads the filter and
	 * registers anew.
	 */
	public void startListening() {
		if (listening) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
			listening = false;
		}
		// Fetched on every call, and it must be set before the listen calls below.
		telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		// Each kind named in the filter adds its flag, e.g. "callstate,signalstrength" gives
		// LISTEN_CALL_STATE | LISTEN_SIGNAL_STRENGTHS. A filter naming none gives 0, the same as
		// LISTEN_NONE, so nothing is reported.
		int listenFilter = 0;
		if (filter.contains("callforwarding"))
			listenFilter |= PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR;
		if (filter.contains("callstate"))
			listenFilter |= PhoneStateListener.LISTEN_CALL_STATE;
		if (filter.contains("celllocation"))
			listenFilter |= PhoneStateListener.LISTEN_CELL_LOCATION;
		if (filter.contains("dataactivity"))
			listenFilter |= PhoneStateListener.LISTEN_DATA_ACTIVITY;
		if (filter.contains("dataconnection"))
			listenFilter |= PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
		if (filter.contains("messagewaiting"))
			listenFilter |= PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR;
		if (filter.contains("servicestate"))
			listenFilter |= PhoneStateListener.LISTEN_SERVICE_STATE;
		if (filter.contains("signalstrength"))
			listenFilter |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

		telephonyManager.listen(listener, listenFilter);
		listening = true;
	}

	/**
	 * Needs a prior startListening, because telephonyManager is set only there.
	 */
	public void stopListening() {
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		listening = false;
	}

	private static String escapeJsString(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"')
				sb.append('\\').append(c);
			else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
