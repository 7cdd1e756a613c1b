// Stand-in for the VR player module's VRUtil: motion modes need a gyroscope.
package com.kaltura.playkitvr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.kaltura.playkit.player.vr.VRInteractionMode;

public class VRUtil {

    public static boolean isModeSupported(Context context, VRInteractionMode mode) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }
}
