package fr.quamevik.app.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Heading from the accelerometer and the magnetic field sensor. Both readings go through a light
 * low-pass filter; each new reading gives the listener the azimuth in degrees (0-360, 0 = magnetic
 * north), the pitch and the roll in degrees.
 */
public class Compass2 implements SensorEventListener {

    public interface CompassListener {
        void onOrientationChanged(float orientation, float pitch, float roll);
    }

    // Share of the new reading kept by the low-pass filter.
    private static final float ALPHA = 0.15f;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private CompassListener listener;

    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;
    private float[] rotation = new float[9];
    private float[] inclination = new float[9];
    private float[] orientation = new float[3];

    public Compass2(Context context, CompassListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    /**
     * Registers for both sensors. A device without one of them never reports a heading.
     */
    public void start() {
        if (sensorManager == null) return;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Unregisters from both sensors. Call start() again to resume.
     */
    public void stop() {
        if (sensorManager == null) return;
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            filter(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            filter(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return;
        }

        if (!hasGravity || !hasGeomagnetic) return;

        if (SensorManager.getRotationMatrix(rotation, inclination, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            float azimuth = (float) Math.toDegrees(orientation[0]);
            azimuth = (azimuth + 360) % 360;
            float pitch = (float) Math.toDegrees(orientation[1]);
            float roll = (float) Math.toDegrees(orientation[2]);
            if (listener != null) {
                listener.onOrientationChanged(azimuth, pitch, roll);
            }
        }
    }

    /**
     * The first reading is taken as is; later ones move the kept value by ALPHA of the difference.
     */
    private void filter(float[] input, float[] output, boolean initialised) {
        for (int i = 0; i < 3; i++) {
            if (initialised) {
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            } else {
                output[i] = input[i];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
