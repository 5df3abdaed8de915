package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;

/** Device network facts for the development server. */
public class NetworkUtils {
    /** The Wi-Fi interface's hardware address ("aa:bb:..."), else the one the Wi-Fi service reports. */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (nif.getName().equalsIgnoreCase("wlan0") && mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            // no interface list: ask the Wi-Fi service
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null ? wifi.getConnectionInfo().getMacAddress() : null;
    }
}
