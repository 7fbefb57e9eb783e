/*
 * Robolectric tests of WakeDetectorService. Each test starts the service with an accelerometer
 * registered, then feeds it samples through SensorReplay.deliver, one sampling period apart. It
 * checks the WDS_RESULT strings collected in results and the screen-off timeout setting. Helpers
 * turn roll or pitch angles into gravity vectors, so a count of samples stands for a span of time.
 */
package com.galteria.wakedetector;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class WakeDetectorServiceTest {

    /**
     * m/s²; roll and pitch split it over two axes, so every sample has magnitude G.
     */
    private static final double G = 9.81;

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ServiceController<WakeDetectorService> controller;
    /**
     * Every WDS_RESULT message in arrival order; tests compare the whole list, so an extra result
     * fails them.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        controller = Robolectric.buildService(WakeDetectorService.class).create().startCommand(0, 1);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getStringExtra(WakeDetectorService.WDS_MESSAGE));
            }
        }, new IntentFilter(WakeDetectorService.WDS_RESULT));
    }

    /** The tap flags are static and outlive the service: a screen-off clears them, as on a device. */
    @After
    public void screenOffForTheNextTest() {
        screenOff();
    }

    private void send(double v0, double v1, double v2, int times) {
        ShadowSensorManager sensors = shadowOf(sensorManager);
        for (int i = 0; i < times; i++)
            SensorReplay.deliver(sensors, accelerometer, (float) v0, (float) v1, (float) v2);
    }

    /** Face up, tilted by the given roll: values[0] is the service's Y axis. */
    private void roll(double degrees, int times) {
        double r = Math.toRadians(degrees);
        // Roll 15 sends about (2.54, 0, 9.48); pitch puts the same split on values[1].
        send(G * Math.sin(r), 0, G * Math.cos(r), times);
    }

    private void pitch(double degrees, int times) {
        double p = Math.toRadians(degrees);
        send(0, G * Math.sin(p), G * Math.cos(p), times);
    }

    private void tap() {
        // An all-zero reading, the sample the tests use as a tap.
        send(0, 0, 0, 1);
    }

    private void screenOff() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
    }

    /** 40 samples at the given roll, then 12 face up: the buffer is full with the turn in it. */
    private void turnFrom(double degrees) {
        roll(degrees, 40);
        roll(0, 12);
    }

    private int timeout() {
        return SensorReplay.screenTimeout(context);
    }

    private void wakeByTurn() {
        turnFrom(15);
        // These twelve still samples are the wait after the turn is seen in the full buffer.
        roll(0, 12);
        assertEquals(asList("true"), results);
    }

    @Test
    public void startListensToTheAccelerometerAndSetsTheTimeout() throws Exception {
        assertEquals("com.galteria.wakedetector", context.getPackageName());
        // Throws NameNotFoundException unless the service is declared in the manifest.
        context.getPackageManager().getServiceInfo(new ComponentName(context, WakeDetectorService.class), 0);
        assertTrue(shadowOf(sensorManager).hasListener(controller.get(), accelerometer));
        // The service sets 7000 on start; a wake lowers it to 4000.
        assertEquals(7000, timeout());
    }

    @Test
    public void wristTurnWakesTwelveSamplesAfterItIsSeen() {
        turnFrom(15);
        // Sample 52 fills the buffer with the turn in it; 11 more still samples give no result and
        // keep 7000.
        roll(0, 11);
        assertEquals(emptyList(), results);
        assertEquals(7000, timeout());

        roll(0, 1);
        assertEquals(asList("true"), results);
        assertEquals(4000, timeout());
    }

    @Test
    public void noTurnWithoutADropOfMoreThan14DegreesFromIndex25To51InAValidOrientation() {
        turnFrom(14);
        // Drop of 20 degrees, face down.
        send(G * Math.sin(Math.toRadians(20)), 0, -G * Math.cos(Math.toRadians(20)), 40);
        send(0, 0, -G, 12);
        // Drop of 20 degrees at a pitch of 45.
        send(G * Math.sin(Math.toRadians(20)), G * Math.sin(Math.toRadians(45)), G * Math.cos(Math.toRadians(45)), 40);
        pitch(45, 12);

        // Every full-buffer sample, from the 52nd on, gives "false".
        assertEquals(3 * 52 - 51, results.size());
        assertFalse(results.contains("true"));
        assertEquals(7000, timeout());
    }

    @Test
    public void gestureFailsWhenTheNewestSamplesAreNotStill() {
        turnFrom(15);
        for (int i = 0; i < 6; i++) {
            roll(0, 1);
            // 4.0 on values[0] breaks the stillness in every other sample of the 12-sample wait.
            send(4.0, 0, G, 1);
        }
        assertEquals(asList("false"), results);
        assertEquals(7000, timeout());
    }

    @Test
    public void gestureFailsWhenTheOrientationHasGoneBad() {
        turnFrom(15);
        // Pitch 45 during the wait turns the gesture into false.
        pitch(45, 12);
        assertEquals(asList("false"), results);
        assertEquals(7000, timeout());
    }

    @Test
    public void tapWakesAtOnceAndLaterTapsAreIgnored() {
        tap();
        assertEquals(asList("true"), results);
        assertEquals(4000, timeout());

        tap();
        // Neither a later tap nor these ten samples adds a result.
        roll(0, 10);
        tap();
        assertEquals(asList("true"), results);
    }

    @Test
    public void rollPast40DegreesTurnsTheScreenOffOnlyAfterTheFirstSecond() {
        wakeByTurn();
        // A roll past 40 one period after the wake changes nothing.
        roll(50, 1);
        roll(0, 100);
        assertEquals(asList("true"), results);

        roll(0, 5);
        // This roll arrives 107 periods, about 1.03 s, after the waking sample and gives false.
        roll(50, 1);
        assertEquals(asList("true", "false"), results);
    }

    /** Holds still: the 4 s timeout stands until 5 s after the wake, then 7 s comes back. */
    private void assertTimeoutRestoredAfterFiveSeconds() {
        // 515 periods after the wake is about 4.95 s, still under 5 s; 530 periods is about 5.10
        // s.
        roll(0, 515);
        assertEquals(4000, timeout());
        roll(0, 15);
        assertEquals(7000, timeout());
    }

    @Test
    public void gestureWakeRestoresTheTimeoutAfterFiveSeconds() {
        wakeByTurn();
        assertTimeoutRestoredAfterFiveSeconds();
    }

    @Test
    public void badOrientationWithinFourSecondsHandsOverToInUseKeepingTheTimeout() {
        wakeByTurn();
        roll(0, 110);
        pitch(45, 1);
        // By the end it is 611 periods, about 5.87 s, after the wake, yet the 4 s timeout stays,
        // because of the bad orientation at about 1.07 s.
        roll(0, 500);
        assertEquals(4000, timeout());

        roll(50, 1);
        assertEquals(asList("true", "false"), results);
    }

    @Test
    public void tapWakeRestoresTheTimeoutAfterFiveSeconds() {
        tap();
        assertTimeoutRestoredAfterFiveSeconds();
    }

    @Test
    public void systemScreenOffResetsTheStateAndReArmsTheTap() {
        // 52 still samples fill the buffer and give false; the tap then gives true.
        roll(0, 52);
        tap();
        assertEquals(asList("false", "true"), results);

        screenOff();
        // The screen-off itself broadcasts false, and so does the next sample.
        assertEquals(asList("false", "true", "false"), results);
        roll(0, 1);
        assertEquals(asList("false", "true", "false", "false"), results);

        // A second tap wakes again, so the screen-off re-armed it.
        tap();
        assertEquals(asList("false", "true", "false", "false", "true"), results);
    }

    @Test
    public void bufferUpdateMarkerTakesTheWakeLockAndNeedsAFreshBuffer() {
        roll(0, 30);
        // Marker reading that makes the service take its wake lock.
        send(0.153088, 0.153088, 0.153088, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        roll(15, 40);
        roll(0, 11);
        assertEquals(emptyList(), results);
        // No result comes within 51 samples after the marker, and the true comes 64 after it: 52
        // to fill the buffer with the turn, plus the 12-sample wait.
        roll(0, 13);
        assertEquals(asList("true"), results);
    }

    @Test
    public void destroyedServiceIgnoresScreenOffAndTheAccelerometer() {
        controller.destroy();
        // Destroying the service unregisters it from the accelerometer, and a later screen-off
        // broadcasts nothing.
        assertFalse(shadowOf(sensorManager).hasListener(controller.get(), accelerometer));
        screenOff();
        assertEquals(emptyList(), results);
    }
}
