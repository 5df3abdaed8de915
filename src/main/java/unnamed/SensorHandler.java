/*
 * Wraps one Android sensor chosen by a type name and turns its readings into script events. The
 * constructor stores the listener, the names and the system SensorManager; start picks the
 * sampling rate and sensor from those names and registers this object, and stop unregisters it.
 * Each onSensorChanged reading is inverted or converted to orientation angles as start configured,
 * forwarded to eventListener when it changed enough and enough time has passed, and always stored
 * for the getters. The public fields are shared between start and the callback, so the flags start
 * sets shape every later reading.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.List;

public class SensorHandler implements IBase, SensorEventListener {
  public SensorManager sensorManager;
  public Context context;
  /**
   * Axis values of the last event actually sent; new readings are compared against these, not
   * against the previous reading.
   */
  public float sentX = 0.0f;
  public float sentY = 0.0f;
  public float sentZ = 0.0f;
  /**
   * Minimum change on any one axis that counts as a new value while useThreshold is on.
   */
  public float threshold = 0.1f;
  public float valueX = 0.0f;
  public float valueY = 0.0f;
  public float valueZ = 0.0f;
  public float timestamp = 0.0f;
  /**
   * Minimum milliseconds between two sent events; readings inside that window are dropped, not
   * queued.
   */
  public float intervalMs = 20;
  public IEvent eventListener;
  public String rateName;
  public String eventName;
  public String sensorType;
  /**
   * Wall-clock time of the last sent event; starting at zero lets the first qualifying reading
   * pass the interval check.
   */
  public long lastSendTime = 0;
  public boolean useThreshold = true;
  public boolean invertX = false;
  public boolean invertY = false;
  public boolean invertZ = false;
  /**
   * Set by start when orientation must be computed from accelerometer data; cleared again at the
   * beginning of every start call.
   */
  public boolean useRotationMatrix = false;

  public final float[] gravity = new float[3];
  // fixed geomagnetic vector used together with the accelerometer reading
  public final float[] angles = new float[3];

  public final float[] rotationMatrix = new float[9];
  public final float[] orientationAngles = new float[3];

  /**
   * Joins every sensor name the manager lists with commas and no trailing separator; returns an
   * empty string when the list is empty.
   */
  public String getSensorNames() {
    String s = "";
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (Sensor sensor:sensors) {
      if (s.length() > 0) s = Conversions.concat(s, ",");
      s = LogStringBuilder.of(s).append(sensor.getName()).toString();
    }
    return s;
  }

  public float getValueX() { return valueX; }
  public float getValueY() { return valueY; }
  public float getValueZ() { return valueZ; }

  /**
   * Formats the last stored reading as [timestamp,x,y,z], which holds even when that reading was
   * never sent.
   */
  public String getValuesString() {
    return LogStringBuilder.of("[").append(timestamp).append(",").append(valueX).append(",").append(valueY).append(",").append(valueZ).append("]").toString();
  }

  @Override
  public void SetId(String id) {
  }
  public void setIntervalMs(float interval) { intervalMs = interval;
          }
  @Override
  public void finalize() {
  }
  public void setThreshold(float threshold) { this.threshold = threshold;
          }
  public void setEventName(String name) { eventName = name;
          }

  public SensorHandler(Context context, IEvent eventListener, String sensorType, String rateName) {
    this.context = context;
    this.eventListener = eventListener;
    this.sensorType = sensorType;
    // Lowercased once here so the substring checks in start match any capitalisation.
    this.rateName = rateName.toLowerCase();
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  public void start() {

    int sensorDelay;
    useRotationMatrix = false;
    // fastest is tested before fast because any name containing fastest also contains fast;
    // swapping the two checks would map it to the game rate.
    if (rateName.indexOf("fastest") > -1) {
      sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
    }
    else if (rateName.indexOf("fast") > -1) {
      sensorDelay = SensorManager.SENSOR_DELAY_GAME;
    }
    else if (rateName.indexOf("medium") > -1) {
      sensorDelay = SensorManager.SENSOR_DELAY_UI;
    }
    else if (rateName.indexOf("slow") > -1) {
      sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
    }
    else
    {
      // Unrecognised rate names get the same normal delay as slow.
      sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
    }

    Sensor sensor = null;

    // Type names compare case-insensitively; the first match decides the sensor and which flags
    // are set.
    if (sensorType.compareToIgnoreCase("Accelerometer") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      invertX=true;
    }
    else if (sensorType.compareToIgnoreCase("MagneticField") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    else if (sensorType.compareToIgnoreCase("Orientation") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      invertY=true; invertZ=true;
      Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      if(CardViewImpl.logEnabled) Log.d("Nxt", "Orientation sensor: "+orientation);
      // Without an orientation sensor the accelerometer is used instead, and onSensorChanged
      // derives pitch and roll itself through the rotation matrix.
      if (orientation == null){
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        useRotationMatrix = true;
      }

    }
    else if (sensorType.compareToIgnoreCase("Light") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }
    else if (sensorType.compareToIgnoreCase("Proximity") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }
    else if (sensorType.compareToIgnoreCase("Temperature") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    }
    else if (sensorType.compareToIgnoreCase("GameRotation") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    }
    else if (sensorType.compareToIgnoreCase("GeomagneticRotation") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    }
    else if (sensorType.compareToIgnoreCase("Gravity") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    }
    else if (sensorType.compareToIgnoreCase("Gyroscope") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }
    else if (sensorType.compareToIgnoreCase("HeartRate") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
    }
    else if (sensorType.compareToIgnoreCase("Acceleration") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }
    else if (sensorType.compareToIgnoreCase("Pressure") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }
    else if (sensorType.compareToIgnoreCase("Humidity") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
    }
    else if (sensorType.compareToIgnoreCase("Rotation") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }
    else if (sensorType.compareToIgnoreCase("Motion") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }
    else if (sensorType.compareToIgnoreCase("StepCounter") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }
    else if (sensorType.compareToIgnoreCase("StepDetector") == 0) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
      // With the threshold off, every step reading passes the change test even when it repeats the
      // previous value; only the interval still limits sending.
      useThreshold = false;
    }
    else {
      // Any other name goes through ScriptUtils.parseRoundedInt and the result is used as a
      // numeric sensor type.
      sensor = sensorManager.getDefaultSensor(ScriptUtils.parseRoundedInt(sensorType));
    }
    sensorManager.registerListener(this, sensor, sensorDelay);
  }
  public void stop() {
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Missing second and third values stay zero, so single-value sensors such as light still yield
    // three axes.
    float x = event.values[0];
    float y = 0;
    float z = 0;
    if (event.values.length > 1)
      y = event.values[1];
    if (event.values.length > 2)
      z = event.values[2];

    if (invertX) x = -x;
    if (invertY) y = -y;
    if (invertZ) z = -z;

    // The inversions above have no effect in this branch, since x, y and z are all replaced by
    // values derived from the matrix.
    if (useRotationMatrix) {

      // The first three readings become the gravity vector, paired with the fixed vector in
      // angles.
      System.arraycopy(event.values, 0, gravity, 0, gravity.length);
      this.angles[0] = 60;
      this.angles[1] = 30;
      this.angles[2] = 30;
      // Get the rotation matrix, which is needed to get orientation angles.
      sensorManager.getRotationMatrix(rotationMatrix, null, gravity, angles);
      // Get the orientation angles (rotation around z-axis, x-axis, and y-axis).
      sensorManager.getOrientation(rotationMatrix, orientationAngles);

      // x is zeroed; y becomes the negated pitch and z the roll, both converted from radians to
      // degrees.
      x = 0;
      y = -(float)Math.toDegrees(orientationAngles[1]);
      z = (float)Math.toDegrees(orientationAngles[2]);
    }

      // Without an event name nothing is sent, but the values are still stored below.
      if (eventName != null) {

      float diffX = Math.abs(x - sentX);
      float diffY = Math.abs(y - sentY);
      float diffZ = Math.abs(z - sentZ);

      boolean crossedThreshold = false;
      // Example with threshold 0.1 and last sent (1.0, 0, 0): a reading (1.05, 0.02, 0) moves no
      // axis by 0.1 and is not sent, while (1.12, 0, 0) is.
      if (!useThreshold || diffX >= threshold || diffY >= threshold || diffZ >= threshold) {
        crossedThreshold = true;
      }

      if (crossedThreshold) {

        // With intervalMs 20 and a last send at 1000 ms, a reading at 1015 ms is dropped and sentX
        // to sentZ keep their values, so the next reading is still compared with the last one
        // sent.
        if (System.currentTimeMillis() - lastSendTime > intervalMs) {
          // Message takes the form name(x,y,z,ms), the sensor timestamp converted from nanoseconds
          // to milliseconds by integer division.
          eventListener.OnEvent(eventName + "(" + x + "," + y + "," + z + "," + event.timestamp/1000000 + ")");
          sentX = x;
          sentY = y;
          sentZ = z;
          lastSendTime = System.currentTimeMillis();
        }
      }
      }

    // Stored on every reading, sent or not, so the getters always reflect the latest sample.
    valueX = x;
    valueY = y;
    valueZ = z;
    timestamp = event.timestamp/1000000;
}
}
