package com.jaltanor.appyou.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.jaltanor.appyou.base.C;

/**
 * Device heading from the accelerometer and the magnetic field sensor, reported on the UI thread
 * in degrees. The heading is the negative azimuth of the screen's top edge, the angle by which a
 * drawing clockwise from north turns to stay true on screen. Without the sensors it never reports.
 */
public abstract class Compass implements SensorEventListener {

    private SensorManager sensors;
    private float[] gravity, magnetic;

    protected abstract void headingUpdated(float heading);

    public Compass() {
        sensors = (SensorManager) C.activity().getSystemService(Context.SENSOR_SERVICE);
        Handler main = new Handler(Looper.getMainLooper());
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI, main);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI, main);
    }

    public void close() {
        sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
        else
            magnetic = event.values.clone();

        float[] rotation = new float[9], orientation = new float[3];
        if (gravity == null || magnetic == null || !SensorManager.getRotationMatrix(rotation, null, gravity, magnetic))
            return;

        // The azimuth is that of the device's natural top; each quarter turn of the display moves
        // the screen's top edge by 90 degrees clockwise.
        SensorManager.getOrientation(rotation, orientation);
        float azimuth = (float) Math.toDegrees(orientation[0]) + 90 * C.activity().getWindowManager().getDefaultDisplay().getRotation();
        headingUpdated(((-azimuth % 360) + 360) % 360);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
