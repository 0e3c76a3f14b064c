/*
 * Keeps the latest rotation-vector, humidity, pressure and temperature readings as strings in
 * static fields, so any code can read the most recent value. Each field stays null until its
 * sensor reports.
 */
package ie.velvinor.delphinus.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class DelphinusSensorStateListener implements SensorEventListener {
    public static String pressure;
    public static String humidity;
    public static String temperature;
    public static String roll;
    public static String pitch;
    public static String yaw;

    public DelphinusSensorStateListener() {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                // For a rotation vector, values 0 to 2 are the vector's x, y and z components,
                // stored as they are.
                roll = String.valueOf(event.values[0]);
                pitch = String.valueOf(event.values[1]);
                yaw = String.valueOf(event.values[2]);
                break;

            case Sensor.TYPE_RELATIVE_HUMIDITY:
                humidity = String.valueOf(event.values[0]) + "%";
                break;

            case Sensor.TYPE_PRESSURE:
                pressure = String.valueOf(event.values[0]) + "hPa";
                break;

            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                // Unlike humidity and pressure, temperature gets no unit suffix.
                temperature = String.valueOf(event.values[0]);
                break;
        }
    }
}
