package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import org.json.JSONObject;

/** A script's location object: reports the device's position fixes from GPS and network to its change callback. */
public class LocationIF implements IBase, LocationListener {
    public Context context;
    public IEvent events;
    public LocationManager locationManager;
    public String id;
    public String changeCallback;
    // Smallest time between two updates of a provider, in seconds (0 = as often as the provider reports).
    public float rate = 0;

    public LocationIF(Context context, IEvent events) {
        this.context = context;
        this.events = events;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public void setOnChange(String callback) {
        changeCallback = callback;
    }

    /** Sets the update rate in seconds; it applies from the next start(). */
    public void setRate(float seconds) {
        rate = seconds;
    }

    /** Listens to the enabled GPS and network providers; a second start replaces the first. */
    public void start() {
        locationManager.removeUpdates(this);
        for (String provider : locationManager.getProviders(true)) {
            if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(provider, (long) (rate * 1000), 0, this, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    /** Sends the fix as one object: provider, latitude, longitude, accuracy (m), altitude (m), speed (m/s), bearing, time. */
    @Override
    public void onLocationChanged(Location location) {
        if (changeCallback == null) {
            return;
        }
        String info = "{provider:" + JSONObject.quote(location.getProvider())
                + ",latitude:" + location.getLatitude()
                + ",longitude:" + location.getLongitude()
                + ",accuracy:" + location.getAccuracy()
                + ",altitude:" + location.getAltitude()
                + ",speed:" + location.getSpeed()
                + ",bearing:" + location.getBearing()
                + ",time:" + location.getTime() + "}";
        events.OnControlEvent(id, changeCallback, info, 0);
    }
}
