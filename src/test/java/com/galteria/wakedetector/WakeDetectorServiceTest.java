package com.galteria.wakedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class WakeDetectorServiceTest {

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private WakeDetectorService service;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        service = Robolectric.buildService(WakeDetectorService.class).create().startCommand(0, 1).get();
    }

    private int screenTimeout() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    @Test
    public void startListensToTheAccelerometerAndSetsTheTimeout() throws Exception {
        assertEquals("com.galteria.wakedetector", context.getPackageName());
        context.getPackageManager().getServiceInfo(new ComponentName(context, WakeDetectorService.class), 0);
        assertTrue(shadowOf(sensorManager).hasListener(service, accelerometer));
        assertEquals(7000, screenTimeout());
    }
}
