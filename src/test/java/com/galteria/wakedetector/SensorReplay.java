/*
 * Replays a text file of accelerometer samples into the service and prints how it reacts. replay
 * sets up a shadow accelerometer and starts the service. It then registers a local receiver for
 * WDS_RESULT before reading the file. Each data line goes through deliver, which steps the clock
 * and idles the looper, so the service has finished reacting before the timeout setting is read
 * back. events gives every printed line its sample number.
 */
package com.galteria.wakedetector;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Does the host's part: starts the real WakeDetectorService in Robolectric and feeds it the
 * accelerometer samples of the file that -Dsamples names, printing each result and timeout change.
 * Run: mvn -q test -Dtest=SensorReplay -Dsamples=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class SensorReplay {

    /**
     * Clock step per event, 9.615 ms, so sample counts stand for time: 520 samples is about 5.0 s.
     */
    private static final Duration SAMPLING_PERIOD = Duration.ofNanos(9615000);

    private int events = 0;
    /**
     * Only changed results are printed; starting at null makes the first result always print.
     */
    private String lastResult = null;

    @Test
    public void replay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        Robolectric.buildService(WakeDetectorService.class).create().startCommand(0, 1);

        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String result = intent.getStringExtra(WakeDetectorService.WDS_MESSAGE);
                if (!result.equals(lastResult))
                    System.out.println("sample " + events + ": result " + result);
                lastResult = result;
            }
        }, new IntentFilter(WakeDetectorService.WDS_RESULT));

        int timeout = screenTimeout(context);
        System.out.println("sample 0: screen timeout " + timeout);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("samples")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;

            // A screen-off line is broadcast and the looper idled, without stepping the clock or
            // counting a sample.
            if (line.equals("screen-off")) {
                context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                ShadowLooper.idleMainLooper();
                continue;
            }

            // Fields are x, y and z in SensorEvent.values order, plus an optional repeat count: '0
            // 0 9.81 5' sends five equal samples.
            String[] fields = line.split("\\s+");
            float[] values = {Float.parseFloat(fields[0]), Float.parseFloat(fields[1]), Float.parseFloat(fields[2])};
            int times = fields.length > 3 ? Integer.parseInt(fields[3]) : 1;

            for (int i = 0; i < times; i++) {
                events++;
                deliver(sensors, accelerometer, values);

                // Read after every event, so the printed number is that of the sample whose
                // handling changed the timeout.
                int current = screenTimeout(context);
                if (current != timeout) {
                    timeout = current;
                    System.out.println("sample " + events + ": screen timeout " + timeout);
                }
            }
        }
    }

    /** Delivers one event as the host does: one sampling period after the last, then idle. */
    static void deliver(ShadowSensorManager sensors, Sensor accelerometer, float... values) {
        // Stepping the shadow clock first makes each timestamp, read from elapsedRealtimeNanos,
        // exactly one period after the last.
        ShadowSystemClock.advanceBy(SAMPLING_PERIOD);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(values.clone())
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
        // Runs the tasks queued on the main looper, so any broadcasts and settings the event
        // causes are in place when deliver returns.
        ShadowLooper.idleMainLooper();
    }

    static int screenTimeout(Context context) {
        // -1 when the setting has not been written.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }
}
