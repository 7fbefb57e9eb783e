/*
 * Turns accelerometer samples into screen wake and sleep decisions by running a small state
 * machine while the screen is off and after it wakes. onStartCommand registers a batched
 * accelerometer listener and a screen-off receiver; onSensorChanged turns each sample into a
 * Position in a 52-entry rolling buffer and calls stateMachine once the buffer is full or a tap
 * has been seen. A wrist turn in a valid orientation, followed by a still period, wakes the
 * screen; an all-zero sample counts as a tap and wakes it directly. Tilting the roll past 40
 * degrees, or a system screen-off, returns the machine to SCREEN_OFF. Each wake or sleep is
 * announced as a local broadcast carrying "true" or "false".
 */
package com.galteria.wakedetector;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WakeDetectorService extends Service implements SensorEventListener {

    private static boolean tapReceived = false; /* Whether or not tap IRQ received */
    /**
     * Makes stateMachine run on every sample even before the buffer is full, and selects the tap
     * branch of SCREEN_OFF_EVALUATING; screenOff clears it.
     */
    private static boolean onFromTap = false;

    /**
     * Milliseconds after screenOn during which the woken states make no decision.
     */
    private static final long CHECK_DELAY = 1000;

    
    private static final boolean DEBUG = false;
    private static final double VARIANCE_THRESHOLD_STILL = 3.0;
    /**
     * An infinite bound decides its comparison by itself: a > test against negative infinity
     * passes every finite value, and a > test against positive infinity (the LWA bound here) fails
     * every finite value.
     */
    private static final double AVG_VARIANCE_THRESHOLD_SHAKE = Double.NEGATIVE_INFINITY;
    private static final double AVG_LWA_THRESHOLD_SHAKE = Double.POSITIVE_INFINITY;
    private static final double AVG_EWA_THRESHOLD_SHAKE = Double.NEGATIVE_INFINITY;
    private static final double AVG_DELTA_THRESHOLD_SHAKE = Double.NEGATIVE_INFINITY;
    /**
     * The still bounds are tested with <, so positive infinity lets every finite average pass and
     * only the three per-axis variances decide stillness.
     */
    private static final double AVG_LWA_THRESHOLD_STILL = Double.POSITIVE_INFINITY;
    private static final double AVG_EWA_THRESHOLD_STILL = Double.POSITIVE_INFINITY;
    private static final double AVG_DELTA_THRESHOLD_STILL = Double.POSITIVE_INFINITY;

    /**
     * Both values are microseconds as SensorManager.registerListener takes them: a 9615 us period
     * is about 104 samples per second, and samples may be held back in batches for up to 0.5 s.
     */
    private static final int SAMPLING_PERIOD = 9615;
    private static final int BATCH_DELAY = 500000;


    /**
     * Partial wake lock held from a tap or buffer marker until a woken state or screenOff releases
     * it. It is not reference counted, so one release drops it however often it was acquired.
     */
    private PowerManager.WakeLock tempWL;


    private static final long VALID_ORIENTATION_TIMEOUT = 4000; /* MS */
    /**
     * Screen-off timeout, in ms, restored once the user is judged to be using the phone; screenOn
     * sets VALID_ORIENTATION_TIMEOUT instead.
     */
    private static final long USER_ACTIVITY_TIMER_TIMEOUT = 7000; /* MS */

    
    /**
     * Indices into SensorEvent.values: Y reads values[0] and X reads values[1]. The second group
     * are keys into the map returned by bufferNoiseRejectionCalculations.
     */
    private static final int Y = 0;
    private static final int X = 1;
    private static final int Z = 2;
    private static final int AVG_VARIANCE = 0;
    private static final int AVG_DELTA = 1;
    private static final int AVG_LWA = 2;
    private static final int AVG_EWA = 3;
    private static final int X_VARIANCE = 4;
    private static final int Y_VARIANCE = 5;
    private static final int Z_VARIANCE = 6;

    /**
     * Degrees per second of roll decrease needed for wristTurnFound to report a flick.
     */
    private static final double MIN_ANGULAR_VELOCITY = 60.0;


    /**
     * Open bounds, in degrees, used by validOrientation.
     */
    private static final int MIN_VALID_PITCH = -40; /* Degrees */
    private static final int MAX_VALID_PITCH = 40;

    private static final int MIN_VALID_ROLL = -90;
    private static final int MAX_VALID_ROLL = 30;

    public static final String WDS_MESSAGE = "com.galteria.wakedetector.WakeDetectorService.WDS_MSG";
    public static final String WDS_RESULT = "com.galteria.wakedetector.WakeDetectorService.REQUEST_PROCESSED";
    static LocalBroadcastManager broadcaster;

    /**
     * Sends a local broadcast with action WDS_RESULT; screenOn passes "true" and screenOff passes
     * "false" as the WDS_MESSAGE extra. A null message sends the action with no extra.
     */
    public void sendResult(String message) {
        Intent intent = new Intent(WDS_RESULT);
        if(message != null)
            intent.putExtra(WDS_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private SensorManager mSensorManager = null;
    private Sensor mSigMotionSensor = null;

    private PowerManager mPowerManager = null;

    private BroadcastReceiver mScreenStateReceiver;

    private static final String READ_REG = "/sys/bus/iio/devices/iio:device0/read_reg";
    private static final String IRQ_SRC = "/sys/bus/iio/devices/iio:device0/irq_source";

    /**
     * Oldest sample at the head, newest at the tail; pushToQueue trims it to BUFFER_SIZE.
     */
    private LinkedList<Position> posBuffer = new LinkedList<Position>();
    int pushedToQueueCount = 0;
    private static final int BUFFER_SIZE = 52;

    long onStart = 0;

    /**
     * SCREEN_OFF waits for a wrist turn, PENDING_EVALUATION waits for more samples, EVALUATING
     * decides, the two WOKEN states watch the first seconds after wake, and INUSE only watches for
     * active off.
     */
    private enum State {
        SCREEN_OFF,
        SCREEN_OFF_PENDING_EVALUATION,
        SCREEN_OFF_EVALUATING,
        SCREEN_WOKEN_GESTURE,
	SCREEN_WOKEN_TAP,
        SCREEN_INUSE,
    }

    private State currentState = State.SCREEN_OFF;


    /**
     * Nanosecond time of the latest onSensorChanged entry; zero means no sample yet. stateMachine
     * also reads it to time its own run.
     */
    long onSensorChangedLastCalledTime = 0;
    long maxStateMachineTime = 0;

    long lastTapIRQTime = 0;
    long lastTapAndroidTime = 0;
    long bufferFillFinishTime = 0;
    long bufferFillStartTime = 0;
    /**
     * Only the first all-zero sample after a screenOff counts as a tap; later ones are dropped
     * until screenOff resets this.
     */
    boolean isFirstTap = true;

    /**
     * Samples seen in SCREEN_OFF_PENDING_EVALUATION; reset to zero when evaluation starts.
     */
    int sampleWaitCount = 0;
    private static final int SAMPLES_TO_WAIT = 10;

    /**
     * The still check uses the newest 10 samples and the shake check the oldest 42.
     */
    private static final int STILL_SET_SIZE = 10;
    private static final int SHAKE_SET_SIZE = BUFFER_SIZE - STILL_SET_SIZE;

    long startedGathering = 0;
    long startedEvaluating = 0;
    long finishedEvaluating = 0;

    private ContentResolver mContentResolver;

    boolean wristTurnFound;
    boolean validOrientation;
    boolean success = false;
    String failureMode;

    private float totalScreenOnTime = 0.0f;

    boolean firstGather = true;


    @Override
    public void onCreate() {
	super.onCreate();

	ALog.setLevel(ALog.Level.W);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

	mContentResolver = getContentResolver();

        // A 1-second timeout on each acquire releases the lock even if no state releases it.
        tempWL = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.galteria.tempWL");
	tempWL.setReferenceCounted(false);

	// Sets the system screen-off timeout to 7000 ms at creation.
	setUAT(USER_ACTIVITY_TIMER_TIMEOUT);

        registerReceiver(mScreenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each start re-registers the accelerometer and replaces the screen-off receiver, so a
     * redelivered start leaves exactly one receiver registered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

 	if (mSensorManager == null)
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if (mPowerManager == null)
            mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

	if(mContentResolver == null)
	    mContentResolver = getContentResolver();

        // Registers only the first accelerometer in the list, then stops searching.
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        for(Sensor snsr : sensors){
            if(snsr.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                mSensorManager.registerListener(this,
                        snsr ,
                        SAMPLING_PERIOD,
			BATCH_DELAY);

                break;
            }
        }

	if (mScreenStateReceiver != null)
	    unregisterReceiver(mScreenStateReceiver);

        // A system screen-off forces SCREEN_OFF from any state and resets the tap and timing state
        // through screenOff without forcing sleep.
        mScreenStateReceiver = new BroadcastReceiver() {
            @Override       //Set current state machine state on screen-off.
            public void onReceive(Context context, Intent intent) {

		WakeDetectorService.this.currentState = State.SCREEN_OFF;
		WakeDetectorService.this.screenOff(WakeDetectorService.this.currentState, false);
            }
        };

        registerReceiver(mScreenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

	// Asks the system to restart the service and redeliver the last intent if the process is
	// killed.
	return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
	super.onDestroy();

	if (mScreenStateReceiver != null)
	    unregisterReceiver(mScreenStateReceiver);

	// Stops all sensor callbacks to this listener.
	mSensorManager.unregisterListener(this);
    }

    private final void getWakeLock() {
        if(!tempWL.isHeld()) {
            tempWL.acquire(1000);
	    ALog.d("Acquired wakelock.");
	}
    }

    private final void releaseWakeLock() {
	if (tempWL.isHeld()) {
	    tempWL.release();
	    ALog.d("Released wakelock.");
	}
    }

    /**
     * Drops all buffered samples so the buffer refills from the next batch; the fill counter
     * restarts at zero.
     */
    private void clearBuffer() {
	pushedToQueueCount = 0;
	posBuffer.clear();
	justWoke = true;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if(event != null) {
            Sensor sensor = event.sensor;
            if(sensor != null) {
		long onSensorChangedCalledTime = SystemClock.elapsedRealtimeNanos();

		if(onSensorChangedLastCalledTime == 0)
		    onSensorChangedLastCalledTime = onSensorChangedCalledTime;

		// Nanoseconds divided by 1,000,000 give ms; the first call yields 0 because the last time
		// was just set to now.
		long gap = (onSensorChangedCalledTime - onSensorChangedLastCalledTime)/1000000;

		onSensorChangedLastCalledTime = onSensorChangedCalledTime;

		if (gap > 200)
		    ALog.d("SMALLISH OSC CALLED GAP: %d", gap);

		/* Magic buffer update indicator... */

	        if(event.values[X] ==  0.153088f &&
		    event.values[Y] ==  0.153088f &&
		    event.values[Z] ==  0.153088f) {

		    // A sample whose three axes all equal the fixed marker value is treated as a
		    // buffer-update indicator, not as motion: it takes the wake lock, empties the buffer
		    // and stops here.
		    ALog.i("BUFFER UPDATE GAP: %d", gap);
		    ALog.i("x: %f, y: %f, z: %f, time: %d",
			    event.values[X],event.values[Y], event.values[Z], event.timestamp);

		    getWakeLock();
		    clearBuffer();
		    return;
	        }

		switch(sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
			/* TAP received */
                        if(event.values[X] ==  0.0f &&
                            event.values[Y] ==  0.0f &&
                            event.values[Z] ==  0.0f) {
				// An all-zero sample is treated as a tap interrupt. Difference between the event
				// timestamp and the current elapsed-realtime clock gives the tap delivery latency
				// in ms.
				if (isFirstTap) {
					getWakeLock();
					lastTapIRQTime = event.timestamp;
					lastTapAndroidTime = SystemClock.elapsedRealtimeNanos();
					long irqToAndroidTime = (lastTapAndroidTime - lastTapIRQTime)/1000000;

					ALog.i("TAP received (%d)", irqToAndroidTime);
					/* TAP received */
					tapReceived = true;
					onFromTap = true;
					// Jumps straight to evaluation; with onFromTap set, the next stateMachine call
					// below wakes the screen without gesture checks.
					currentState = State.SCREEN_OFF_EVALUATING; 
					isFirstTap = false;
				} else {
					return;
				}
                        } else {
				// Ordinary samples count toward fill progress and enter the rolling buffer.
				// Control then falls into the empty default branch.
				pushedToQueueCount++;
		            	pushToQueue(event);
			}

                    default:
			break;
                }


                // Until the buffer holds 52 samples, and unless a tap arrived, no decision is
                // made; only fill progress is logged.
                if(posBuffer.size() == BUFFER_SIZE || onFromTap) {
		    stateMachine();

	            justWoke = false;	
                } else {
		    Position lastPos = posBuffer.peekLast();

		    if (!posBuffer.isEmpty()) 
		        ALog.d("FILLING BUFFER # %d, TS: %d, %s", pushedToQueueCount, lastPos.timeStamp, lastPos.toString()); 

		    // Counts 1 and 51 mark when filling began and when the buffer was one sample short of
		    // full; screenOn reports them as latencies.
		    if(pushedToQueueCount == 1) {
	    		bufferFillStartTime = SystemClock.elapsedRealtimeNanos();
			ALog.i("STARTING FILL BUFFER.");
                    }

		    if(pushedToQueueCount == BUFFER_SIZE - 1) {
	    		bufferFillFinishTime = SystemClock.elapsedRealtimeNanos();
		    }
	        }
	    }
        }
    }

    /**
     * Logs per-state details; it needs lastPosition, which validOrientation sets, so nothing is
     * logged before the first orientation check.
     */
    void printCurrentStateInfo(State cState) {
	long currentUptime = SystemClock.elapsedRealtimeNanos();

	if(lastPosition == null) return;

	switch(cState) {
	    case SCREEN_OFF:
		ALog.d(cState.toString() + ", CT:%d, VO?:%b, P:%f, R:%f, WTF?:%b, AV:%f",
                    currentUptime, validOrientation, lastPosition.pitch, lastPosition.roll,
                                wristTurnFound, lastAngularVelocity);
                 break;
            case SCREEN_OFF_PENDING_EVALUATION:
                ALog.d(cState.toString() + ", CT:%d, Sample#:%d",
                            currentUptime, sampleWaitCount);
                break;
            case SCREEN_OFF_EVALUATING:
                ALog.d(cState.toString() + ", CT:%d, P:%f, R:%f, TAP?:%s, RES:%s, Fail:%s",
                            currentUptime, lastPosition.pitch, lastPosition.roll,
				onFromTap ? "YES":"NO",success?"PASS":"FAIL", failureMode);
		if (!onFromTap) {
		    ALog.d("SCREEN_shaky: " + shakyData);
		    ALog.d("SCREEN_still: " + stillData);
		}
		break;
	}
    }

    double lastAngularVelocity = 0.0;
    boolean justWoke = false;


    /**
     * Called once per qualifying sample. It computes the next state into newState and commits it
     * at the end, so most transitions take effect on the following sample.
     */
    private final void stateMachine() {
        // Wall-clock ms, because onStart is recorded with the same clock in screenOn.
        long currentTime = System.currentTimeMillis();
	

        State newState = currentState;

        switch(currentState) {
            case SCREEN_OFF:

		// Both checks read the newest samples; wristTurnFound needs a full 52-entry buffer, which
		// the caller guarantees in this state.
		validOrientation = validOrientation();
                wristTurnFound = wristTurnFound();

                if(validOrientation && wristTurnFound)
                    newState = State.SCREEN_OFF_PENDING_EVALUATION;
                else
                    screenOff(currentState, false);

		if(lastAngularVelocity > 20.0) {

		    printCurrentStateInfo(currentState);
		    ALog.i("Last Angular velocity: %f", lastAngularVelocity);
		}
                break;

            case SCREEN_OFF_PENDING_EVALUATION:
		if(firstGather) {
		    startedGathering = SystemClock.elapsedRealtimeNanos();
		    ALog.i("started gather %d", startedGathering);
		    firstGather = false;
		}

		printCurrentStateInfo(currentState);
                // Samples with counts 0 through 10 only increment, so the 12th sample in this
                // state sees 11 and falls through into evaluation, about 106 ms later at the 9.615
                // ms sampling period.
                if(sampleWaitCount > SAMPLES_TO_WAIT) {
                    /* Enough samples gathered: evaluate right away on this one. */
                    currentState = State.SCREEN_OFF_EVALUATING;

                    sampleWaitCount = 0;
                }
                else {
                    sampleWaitCount++;
                    break;
		}

            // Entered either by a tap or by the fall-through above; firstGather is re-armed so the
            // next gathering phase records its start time again.
            case SCREEN_OFF_EVALUATING:	
		startedEvaluating = SystemClock.elapsedRealtimeNanos();
		firstGather = true;

		ALog.d("started eval %d", startedEvaluating);


		if(onFromTap) {
		    success = true; /*Evaluating was a formality. */
		    finishedEvaluating = SystemClock.elapsedRealtimeNanos();

		    printCurrentStateInfo(currentState);
                    newState = State.SCREEN_WOKEN_TAP;
                    screenOn();
		} else {
		    failureMode = "";

		    boolean shakeDetected = checkForShake();
		    boolean stillDetected = checkForStill();
		    boolean orientationStillValid = validOrientation();

		    // A gesture wakes only when the newest samples are still, the older ones are not shaky
		    // and the orientation is still valid; anything else goes back to SCREEN_OFF.
		    if(stillDetected && !shakeDetected && orientationStillValid) {
			success = true;
			finishedEvaluating = SystemClock.elapsedRealtimeNanos();
			failureMode = "N/A";

			printCurrentStateInfo(currentState);

			ALog.i("Successful gesture.");

			newState = State.SCREEN_WOKEN_GESTURE;
			screenOn();
		    }
		    else {
			success = false;
			finishedEvaluating = SystemClock.elapsedRealtimeNanos();
			// Reasons are joined in a fixed order, so a moving and tilted phone logs
			// "notStill|badOrientation".
			if(!stillDetected) {failureMode += "notStill|";}
			if(shakeDetected) {failureMode += "shaky|";}
			if(!orientationStillValid) {failureMode += "badOrientation";}
			ALog.i("Failed: %s", failureMode);
                    
			printCurrentStateInfo(currentState);
			newState = State.SCREEN_OFF;
			screenOff(currentState, false);
		    }
		}
                break;

            case SCREEN_WOKEN_GESTURE:

		releaseWakeLock();
		// onStart and currentTime both come from System.currentTimeMillis, so this is ms since
		// screenOn.
		long timeSinceLaunched = currentTime - onStart;

		// Within the first second after wake nothing is decided. From 1 s to 4 s leaving the valid
		// orientation moves to INUSE; after 5 s the state moves to INUSE and the 7 s timeout
		// returns; between 4 s and 5 s only active off is acted on.
		if(timeSinceLaunched >= CHECK_DELAY){
		    if(isActiveOff()) {
			ALog.i("WOKEN (GESTURE): ACTIVE OFF");

			// Forced off because the screen is still on and must be put to sleep here.
			newState = State.SCREEN_OFF;
			screenOff(currentState, true);	
		    }	
		    else if(timeSinceLaunched <= VALID_ORIENTATION_TIMEOUT) {
			if (!validOrientation()) {
			    ALog.i("WOKEN (GESTURE): INVALID ORIENTATION: %d", timeSinceLaunched);
			    newState = State.SCREEN_INUSE;
			}
		    }
		    else if(timeSinceLaunched > (VALID_ORIENTATION_TIMEOUT + 1000)) {
			ALog.d("WOKEN (GESTURE): VALID ORIENTATION TIMEOUT: %d", timeSinceLaunched);
		        newState = State.SCREEN_INUSE;
			setUAT(USER_ACTIVITY_TIMER_TIMEOUT);
		    }
		}

                break;

	    case SCREEN_WOKEN_TAP:
		releaseWakeLock();
		timeSinceLaunched = currentTime - onStart;

		// Taps skip the orientation window: after 1 s only active off counts, and after 5 s the
		// state becomes INUSE.
		if(timeSinceLaunched >= CHECK_DELAY) { 
		    if(isActiveOff()) {

			ALog.i("WOKEN (TAP): ACTIVE OFF");

			newState = State.SCREEN_OFF;
			screenOff(currentState,true);
		    }
		    else if(timeSinceLaunched > 5000) {
			setUAT(USER_ACTIVITY_TIMER_TIMEOUT);
			newState = State.SCREEN_INUSE;
		    }
		}
		break;

	    // Stays here until the roll passes the active-off limit or the screen-off receiver resets
	    // the state.
	    case SCREEN_INUSE:
		if(isActiveOff()) {
		    ALog.i("INUSE: ACTIVE OFF");
		    newState = State.SCREEN_OFF;
		    screenOff(currentState,true);
		}
		break;
        }

	long endTime = SystemClock.elapsedRealtimeNanos();
	// Measures from the start of the current onSensorChanged call to here, in microseconds, and
	// keeps the largest value seen.
	long executionTimeInMicroseconds = (endTime - onSensorChangedLastCalledTime)/1000;

	if(executionTimeInMicroseconds > maxStateMachineTime)
	    maxStateMachineTime = executionTimeInMicroseconds;

        currentState = newState;
    }

    /**
     * Reads the newest sample; roll above 40 degrees (MAX_VALID_ROLL plus 10) counts as the user
     * turning the phone away.
     */
    private final boolean isActiveOff() {

	Position currentPosition = posBuffer.peekLast();

        double currentRoll = currentPosition.roll;

        return currentRoll > MAX_VALID_ROLL + 10;
    }

    private void setUAT(long ms) {
	// Writes the system screen-off timeout in ms, narrowed to int.
	Settings.System.putInt(mContentResolver,
	    Settings.System.SCREEN_OFF_TIMEOUT,(int) ms);
    }

    private final void screenOn() {

	// A 4000 ms timeout lets the screen go dark soon if the user does not keep using it; the woken
	// states restore 7000 ms later.
	setUAT(VALID_ORIENTATION_TIMEOUT);

        long enterScreenOn = SystemClock.elapsedRealtimeNanos();
        mPowerManager.wakeUp(SystemClock.uptimeMillis());

	// Wall-clock start of this on-period, read by the woken states and by screenOff; zero means
	// the screen was not woken here.
	onStart = System.currentTimeMillis();
	
	long screenOnDone = SystemClock.elapsedRealtimeNanos();

	sendResult("true");

	ALog.d("---------<TIME IN A BOTTLE>--------");

        // All figures are nanosecond differences divided by 1,000,000 to give ms; the tap lines
        // are logged only for a tap wake.
        long irqToAndroidTime = (lastTapAndroidTime - lastTapIRQTime)/1000000;
	long androidTapToBufferFillTime = (bufferFillFinishTime - lastTapAndroidTime)/1000000;

	long startGatherToStartEvalTime = (startedEvaluating - startedGathering)/1000000;
	long startEvalToFinishEvalTime = (finishedEvaluating - startedEvaluating)/1000000;
	long enterOnToExitonTime = (screenOnDone - enterScreenOn)/1000000;
        long enterOnToScreenOnTime = (screenOnDone - lastTapIRQTime)/1000000;

	long startFillToFinishUICallTime = (screenOnDone - bufferFillStartTime)/1000000;

	if(onFromTap) {
            ALog.d("IRQ to AndroidTap: %d ms", irqToAndroidTime);
	    ALog.d("AndroidTap to BufferFillDone: %d ms", androidTapToBufferFillTime);
	}

	ALog.d("gather time: %d ms", startGatherToStartEvalTime);
	ALog.d("eval time: %d ms", startEvalToFinishEvalTime);
	ALog.d("so time: %d ms", enterOnToExitonTime);

	if(onFromTap)
	    ALog.d("tap to screen on: %d ms", enterOnToScreenOnTime);
	else
	    ALog.d("Android on (buffer start) to screen on: %d ms", startFillToFinishUICallTime);

	ALog.d("---------</TIME IN A BOTTLE>--------");
    }

    private final void screenOff(State calledFrom, boolean forceOff) {
        ALog.d("Screen off");

	releaseWakeLock();
	// Adds this on-period to the running total in seconds: an onStart 2500 ms ago adds 2.50.
	if(onStart > 0) {

	    long currentTimeStamp = System.currentTimeMillis();
	    float screenOnTime = (currentTimeStamp - onStart)/1000.0f;
	    totalScreenOnTime += screenOnTime;
	    ALog.d("screenOff: screenOntime = %.02fs, totalScreenOnTime = %.02fs",
		    screenOnTime, totalScreenOnTime);
	}

        // Resets the tap state so the next all-zero sample is accepted as a new tap.
        tapReceived = false;
	onFromTap = false;
	onStart = 0;
	isFirstTap = true;
	sendResult("false");
       	
	/* Needed for active off */
	if(forceOff && mPowerManager.isScreenOn()) { 
	    // Only an active off forces sleep; a system screen-off or a failed check just resets
	    // state.
	    mPowerManager.goToSleep(SystemClock.uptimeMillis());
	}
    }

    private Position lastPosition;

    /**
     * Tests the newest sample and stores it in lastPosition for logging. Valid means pitch
     * strictly between -40 and 40, roll strictly between -90 and 30, and a positive z reading;
     * flat face up (x = y = 0, z = 9.8) gives pitch 0 and roll 0 and passes.
     */
    private final boolean validOrientation() {
        Position pos = posBuffer.peekLast();

        lastPosition = pos;

        double currentRoll = pos.roll;
        double currentPitch = pos.pitch;
        double Az = pos.Az;

	if (currentPitch > MIN_VALID_PITCH && currentPitch < MAX_VALID_PITCH &&
	    currentRoll > MIN_VALID_ROLL && currentRoll < MAX_VALID_ROLL &&
	    Az>0){
	    return true;
	}
	return false;

    }

    /**
     * Compares roll at index 25 with roll at index 51, the newest sample, over a time of 25
     * sampling periods (0.240375 s). A roll falling from 20 to -5 degrees gives -25 / 0.240375 *
     * -1 = 104 deg/s, above 60, so a flick is found; rising roll gives a negative velocity.
     */
    private final boolean wristTurnFound() {
        List<Position> bufferList = new ArrayList<Position>(posBuffer);

        int startSampleIdx = BUFFER_SIZE / 2 - 1;
	int endSampleIdx = BUFFER_SIZE -1;

        double timeForSamples = 0.009615 * startSampleIdx;

	double endRoll = bufferList.get(endSampleIdx).roll;
	double startRoll = bufferList.get(startSampleIdx).roll;

	double deltaRoll = endRoll - startRoll;

	double angularVelocity = (deltaRoll/timeForSamples) * -1.0;

	boolean flickFound = (angularVelocity > MIN_ANGULAR_VELOCITY);

	lastAngularVelocity = angularVelocity;

        return flickFound;
    }

    private long timeBufferLastUpdated = 0;

    /**
     * Samples pushed more than 50 ms of wall time after the previous one are flagged as the start
     * of a new sensor batch.
     */
    private final void pushToQueue(SensorEvent event) {

	boolean isBatchStart = false;

	if(timeBufferLastUpdated == 0)
 	    timeBufferLastUpdated = System.currentTimeMillis();
	else {
	    long now = System.currentTimeMillis();

	    if(now - timeBufferLastUpdated > 50)
	        isBatchStart = true;

	    timeBufferLastUpdated = now;
	}

	Position newPos = new Position(event, isBatchStart);

        posBuffer.add(newPos);

        // Drops the oldest sample so the buffer never exceeds 52 entries.
        if(posBuffer.size() > BUFFER_SIZE)
            posBuffer.remove();
    }

    /* Shaky data is classified when the average variance, LWA, EWA and delta
       exceed their thresholds.*/

    String shakyData = "";

    /**
     * Uses the oldest 42 samples, a view into posBuffer, and needs every average to exceed its
     * threshold; a shorter buffer returns false.
     */
    private final boolean checkForShake() {
        boolean isShaking = false;

	if(posBuffer.size() < SHAKE_SET_SIZE) {
		return isShaking;
	}

        List<Position> bufferList  = posBuffer.subList(0,SHAKE_SET_SIZE);

	Map<Integer, Double> vals = bufferNoiseRejectionCalculations(bufferList, true)	;

	double avg_variance = vals.get(AVG_VARIANCE);
        double avg_lwa = vals.get(AVG_LWA);
	double avg_ewa =  vals.get(AVG_EWA);
	double avg_delta = vals.get(AVG_DELTA);

        if(	(avg_variance > AVG_VARIANCE_THRESHOLD_SHAKE) &&
	 	(avg_lwa > AVG_LWA_THRESHOLD_SHAKE) &&
		(avg_ewa > AVG_EWA_THRESHOLD_SHAKE) &&
		(avg_delta > AVG_DELTA_THRESHOLD_SHAKE)) {
            isShaking = true;
        }
        return isShaking;
    }

    String stillData = "";


    /* Still data is classified as such if all values are below a particular threshold. */

    private final boolean checkForStill() {
        // Uses only the newest 10 samples and needs a full buffer; stillness requires each axis
        // variance below 3.0 and the averages below their bounds.
        boolean isStill = false;

	if(posBuffer.size() < BUFFER_SIZE) {
		return isStill;
	}

        List<Position> bufferList  = posBuffer.subList(BUFFER_SIZE - STILL_SET_SIZE,BUFFER_SIZE);

	Map<Integer, Double> vals = bufferNoiseRejectionCalculations(bufferList, false);

	double avg_lwa = vals.get(AVG_LWA);
	double avg_ewa = vals.get(AVG_EWA);
	double avg_delta = vals.get(AVG_DELTA);
	double x_variance = vals.get(X_VARIANCE);
	double y_variance = vals.get(Y_VARIANCE);
	double z_variance = vals.get(Z_VARIANCE);

        if(	(x_variance < VARIANCE_THRESHOLD_STILL) &&
            	(y_variance < VARIANCE_THRESHOLD_STILL) &&
            	(z_variance < VARIANCE_THRESHOLD_STILL) && 
		(avg_lwa < AVG_LWA_THRESHOLD_STILL) &&
            	(avg_ewa < AVG_EWA_THRESHOLD_STILL) &&
            	(avg_delta < AVG_DELTA_THRESHOLD_STILL)) {

            isStill = true;
        }

        return isStill;
    }

    /**
     * Computes per-axis motion statistics for a sample list in one pass for deltas and sums and a
     * second pass for variances. The flag chooses which summary string is kept for logging:
     * shakyData for the shake set, stillData for the still set.
     */
    private final Map<Integer, Double> bufferNoiseRejectionCalculations(List<Position> bufferList,
									boolean isShaking) {

	    int listSize = bufferList.size();

	    Map<Integer, Double> ret = new HashMap<Integer, Double>();
	    int iter = 0;

	    double sum_ax = 0.0, sum_ay = 0.0, sum_az = 0.0;

	    double lastAx = 0.0, lastAy = 0.0, lastAz = 0.0;
	    double deltaX = 0.0, deltaY = 0.0, deltaZ = 0.0;
	    boolean first = true;
	    int idx = 0;

	    double EMA_LWAX=0.0, EMA_LWAY=0.0, EMA_LWAZ=0.0;
	    double EMA_EWAX=0.0, EMA_EWAY=0.0, EMA_EWAZ=0.0;

	    Iterator<Position> bIt = bufferList.iterator();

	    while(bIt.hasNext()) {
		Position p = bIt.next();
		// iter counts all samples, while idx counts only the differences after the first, so it
		// ends at listSize - 1.
		iter++;

		sum_ax += p.Ax;
		sum_ay += p.Ay;
		sum_az += p.Az;

		if(first) {
		    lastAx = p.Ax;
		    lastAy = p.Ay;
		    lastAz = p.Az;
		    
		    first = false;
		}
		else {
		    // deltaX, deltaY and deltaZ are running totals of absolute changes, so each weighted
		    // term below multiplies the total so far, not a single step.
		    deltaX += Math.abs(p.Ax - lastAx);
		    deltaY += Math.abs(p.Ay - lastAy);
		    deltaZ += Math.abs(p.Az - lastAz);
		    /* LWA varaibles */
	    	    double LWAN = 1.0 - 0.04*(listSize - idx);
		    // Linear weight 1 - 0.04 * (listSize - idx): for 42 samples it runs from -0.68 at idx
		    // 0 to 0.92 at idx 40.
		    double EMA_LWA = LWAN;
		    /* EWA varaibles */
		    double EWAN = listSize - idx;
		    // Exponential weight 0.85^(listSize - idx): for 10 samples it runs from 0.85^10 (about
		    // 0.197) to 0.85^2 (0.7225).
		    double EMA_EWA = Math.pow(0.85, EWAN);

		    EMA_LWAX += EMA_LWA*deltaX; 
		    EMA_LWAY += EMA_LWA*deltaY;
		    EMA_LWAZ += EMA_LWA*deltaZ;

		    EMA_EWAX += EMA_EWA*deltaX; 
		    EMA_EWAY += EMA_EWA*deltaY;
		    EMA_EWAZ += EMA_EWA*deltaZ;

		    lastAx = p.Ax;
		    lastAy = p.Ay;
		    lastAz = p.Az;

		    idx++;

		}
	    }

	    // Mean absolute step per axis, averaged over the three axes; a list of one sample would
	    // leave idx at 0, but the callers pass 42 or 10.
	    double deltaLengthX = deltaX/idx;
	    double deltaLengthY = deltaY/idx;
	    double deltaLengthZ = deltaZ/idx;
	    double deltaLengthT = (deltaLengthX + deltaLengthY + deltaLengthZ)/3;

	    double LWAT = (EMA_LWAX + EMA_LWAY + EMA_LWAZ)/3;
	    double EWAT = (EMA_EWAX + EMA_EWAY + EMA_EWAZ)/3;

	    if(isShaking) {
		shakyData = String.format("lwaX: %.2f, lwaY: %.2f, lwaZ: %.2f, lwaT: %.2f",
			EMA_LWAX, EMA_LWAY, EMA_LWAZ, LWAT);
	    }


	    // Population variance per axis: squared deviations from the mean divided by the sample
	    // count.
	    double avg_ax  = sum_ax/iter;
	    double avg_ay  = sum_ay/iter;
	    double avg_az  = sum_az/iter;

	    double Vx = 0.0;
	    double Vy = 0.0;
	    double Vz = 0.0;

	    Iterator<Position> it = bufferList.iterator();

	    while(it.hasNext()) {
		Position p = it.next();
		Vx += Math.pow((p.Ax - avg_ax), 2);
		Vy += Math.pow((p.Ay - avg_ay), 2);
		Vz += Math.pow((p.Az - avg_az), 2);
	    }

	    Vx /= iter;
	    Vy /= iter;
	    Vz /= iter;

	    double avg_variance = (Vx + Vy + Vz)/3;

	    if(!isShaking) {
		stillData = String.format("VX: %.2f, VY: %.2f, VZ: %.2f, VT: %.2f", 
				Vx, Vy, Vz, avg_variance);
	    }

	    ret.put(AVG_VARIANCE, avg_variance);
	    ret.put(X_VARIANCE, Vx);
	    ret.put(Y_VARIANCE, Vy);
	    ret.put(Z_VARIANCE, Vz);

	    ret.put(AVG_DELTA, deltaLengthT);
	    ret.put(AVG_LWA, LWAT);
	    ret.put(AVG_EWA, EWAT);
    	    return ret;
    	}

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * One accelerometer sample with raw axes and derived tilt angles; fields are read directly by
     * the outer class.
     */
    private class Position {
        private double pitch;
        private double roll;
        private double Az;
	private double Ax;
	private double Ay;
        private long timeStamp;
	private boolean batchStart;

        public Position(SensorEvent event, boolean isBatchStart) {

            // X reads values[1] and Y reads values[0], following the index constants above.
            float x = event.values[X];
            float y = event.values[Y];
            float z = event.values[Z];

            // Pitch and roll lie in (-90, 90) degrees: each is the arctangent of one axis over the
            // magnitude of the other two, so x = 1, y = 0, z = 1 gives a pitch of 45.
            double pitch = Math.atan((x)/Math.sqrt(Math.pow(y,2) + Math.pow(z, 2)));
			pitch = Math.toDegrees(pitch);

            double roll = Math.atan((y)/Math.sqrt(Math.pow(x, 2) + Math.pow(z, 2)));
			roll = Math.toDegrees(roll);

            this.pitch = pitch;
            this.roll = roll;
            this.Az = z;
	    this.Ax = x;
	    this.Ay = y;
            this.timeStamp = event.timestamp;

	    this.batchStart = isBatchStart;

        }

        @Override public String toString() {
	    return String.format("Pos: XYZ(%.2f, %.2f, %.2f), P/R(%.2f, %.2f)", Ax, Ay, Az, pitch, roll);
        }
    }
}
