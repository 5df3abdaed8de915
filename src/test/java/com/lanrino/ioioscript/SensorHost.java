/*
 * Gives the app an accelerometer before Start is pressed, so the app finds it when it registers.
 * It then sends the three READINGS to every registered listener 100 ms apart and presses Check.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

/** The device's accelerometer: present when the user presses Start, then three readings 0.1 s apart. */
public class SensorHost implements ScriptHost.Action {
    /**
     * x, y, z in m/s²: only x changes, 1 to 1.2 to 3.
     */
    public static final float[][] READINGS = {{1f, 2f, 9.8f}, {1.2f, 2f, 9.8f}, {3f, 2f, 9.8f}};

    @Override
    public void act(ScriptHost host) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("Test Accelerometer");
        shadowOf(manager).addSensor(sensor);
        host.click("Start");
        // Timestamps are in nanoseconds. The readings carry 5.0 s, 5.1 s and 5.2 s, so the app
        // sees exactly 0.1 s between them.
        long time = 5_000_000_000L;
        for (float[] values : READINGS) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values.clone()).setTimestamp(time).build());
            time += 100_000_000L;
            host.run(100);
        }
        host.click("Check");
    }
}
