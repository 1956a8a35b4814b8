/*
 * Runs as a foreground service that watches the proximity sensor and rings the saved ringtone once
 * something that was near moves away. onCreate registers the sensor listener and gets the audio
 * and wake-lock handles. onSensorChanged then drives an arm-then-trigger sequence kept in static
 * flags; on trigger it raises the ring volume, holds a partial wake lock and starts a Timer that
 * replays the ringtone every second. releaseResources undoes all of this, and static fields plus
 * broadcasts report the running state and status to other components.
 */
package com.belrorio.proximitysensoralarm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.belrorio.proximitysensoralarm.R;
import com.belrorio.proximitysensoralarm.ServiceDynamics;
import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;
import com.belrorio.proximitysensoralarm.util.SoundHelper;
import com.belrorio.proximitysensoralarm.util.SystemNotification;

import java.util.Timer;
import java.util.TimerTask;

public class PSService extends Service implements SensorEventListener, ServiceDynamics {
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private Context mContext;
    private Resources res;
    private Timer timer;
    private TimerTask timerTask;
    private int originalVolume;
    private AudioManager mAudioManager;

    public static boolean isRunning = false;
    /**
     * Sent with every SERVICE_RUNNING broadcast; stays -1 until a start intent carries extras.
     */
    public static long id = -1;

    public static long getId() {
        return id;
    }

    public static void setId(long id) {
        PSService.id = id;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Updates the flag, then broadcasts it together with the given id under the keys ID and
     * STATUS.
     */
    public static void setRunning(boolean running, Context context, long id) {
        isRunning = running;

        Bundle bundle = new Bundle();
        bundle.putLong("ID", id);
        bundle.putBoolean("STATUS", running);

        Globals.sendGenericBroadcast(context, Constants.BROADCAST_ACTION_SERVICE_RUNNING, bundle);
    }

    /**
     * Holds the last code passed to sendServiceUpdateBroadcast, one of the SERVICE_* values; the
     * initial -1 equals SERVICE_DISABLED.
     */
    public static int serviceStatus = -1;
    /**
     * Must be true at onDestroy for teardown to happen; releaseResources sets it back to false.
     */
    public static boolean isStoppedByUser = false;
    public static boolean listenerStarted = false;
    public static boolean alarmStarted = false;

    /**
     * Holds only -1 or a far reading, because near readings return before it is assigned; -1 lets
     * the next far reading trigger.
     */
    public float lastProximitySensorDistance = -1;

    private Ringtone ringtone;
    /**
     * Remembers which path built the current Ringtone, so it is rebuilt only when the preference
     * changes.
     */
    private String currentRingtonePath = null;
    private boolean isNotificationPolicyAccessGranted = false;
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getBaseContext();
        res = mContext.getResources();

        startForeground(Constants.PS_FOREGROUND_SERVICE_NOTIFICATION_ID,
                SystemNotification.getForegroundServiceNotification(
                        mContext,
                        res.getString(R.string.app_name),
                        "Service running...",
                        Constants.PS_FOREGROUND_SERVICE_NOTIFICATION_ID,
                        Constants.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID));

        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Readings arrive in onSensorChanged until releaseResources unregisters this listener.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        mAudioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);

        // Checked once per service instance; both volume methods change the ring volume only when
        // this is true.
        isNotificationPolicyAccessGranted = Globals.checkNotificationPolicyAccess(mContext);

        initWakeLock();
    }

    private void initRingtone() {
        try {
            String path = Globals.loadStringPreferences(Constants.RINGTONE_PATH_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, Constants.RINGTONE_PATH_DEFAULT);

            // Builds the Ringtone on first use or when the saved path differs, so later timer
            // ticks reuse the same instance.
            if ((currentRingtonePath == null) || (!path.equals(currentRingtonePath))) {
                Uri ringtoneUri = SoundHelper.getRingtoneUri(path, RingtoneManager.TYPE_RINGTONE);
                ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);

                currentRingtonePath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playRingtone() {
        Log.d("PSService", "playRingtone");
        try {
            initRingtone();

            // Stays null if no Ringtone was ever built, so the tick does nothing.
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        try {
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acquires the wake lock on every call, but creates a Timer only when none is pending, so a
     * repeated call does not start a second loop. With a delay of 0 and a period of 1000 ms,
     * playRingtone runs at once and then every second on the Timer thread.
     */
    protected void startTimer() {
        try {
            wakeLockAcquire();

            if (timerTask == null) {
                timer = new Timer();

                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        playRingtone();
                    }
                };

                timer.schedule(timerTask, Constants.ALARM_TIMER_DELAY, Constants.ALARM_TIMER_PERIOD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * restoreAudioProfile must run before alarmStarted is cleared, because it restores the volume
     * only while that flag is true.
     */
    public void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }

            // A cancelled Timer cannot schedule again, so both references are dropped and
            // startTimer builds new ones.
            timerTask = null;
            timer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopRingtone();

        restoreAudioProfile();

        listenerStarted = false;
        alarmStarted = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = null;
        // The intent can be null when the system restarts a sticky service.
        if (intent != null) {
            extras = intent.getExtras();
        }

        if (extras != null) {
            // Bundle.getLong gives 0 when the extras have no ID key.
            PSService.setId(extras.getLong("ID"));
        }

        // Each start command, including repeats, broadcasts the running state again and sets
        // serviceStatus to SERVICE_ENABLED.
        PSService.setRunning(true, mContext, PSService.getId());

        sendServiceUpdateBroadcast(Constants.SERVICE_ENABLED);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isStoppedByUser) {
            releaseResources();
        }

        PSService.setRunning(false, mContext, PSService.getId());
    }

    /**
     * After unregistering, no more readings arrive while stopTimer clears the flags; then the
     * recorded distance is reset, SERVICE_DISABLED is reported and the wake lock is released.
     */
    public void releaseResources() {
        isStoppedByUser = false;

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        stopTimer();

        lastProximitySensorDistance = -1;

        sendServiceUpdateBroadcast(Constants.SERVICE_DISABLED);

        wakeLockRelease();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Example with a maxRange of 5: a reading of 5 is ignored because nothing is armed; 0 arms
        // and reports LISTENER_STARTED; the next 5 finds the last distance at -1 and starts the
        // alarm.
        final float distance = event.values[0];
        float maxRange = mProximity.getMaximumRange();

        // do nothing if the alarm is already started
        if (alarmStarted) {
            return;
        }

        // do not enable the listener if the phone is in call mode
        if (isModeInCall(mContext)) {
            // Resetting to -1 lets the first far reading after re-arming trigger the alarm.
            lastProximitySensorDistance = -1;
            return;
        }

        // step 1: wait for the distance to be lower than the maxRange (ask the user to hover his finger over the sensor)
        if (distance < maxRange) {
            listenerStarted = true;
            sendServiceUpdateBroadcast(Constants.SERVICE_LISTENER_STARTED);

            return;
        }

        // do nothing if the listener is not started
        if (!listenerStarted) {
            return;
        }

        // step 2: when the distance is NOT lower than the maxRange (user removed his finger from the sensor)
        //         RECORD the moment NOT lower than the maxRange (the state change from finger hover to finger removal)
        if ((distance >= maxRange)
                && (lastProximitySensorDistance >= maxRange)) {

        } else if (distance >= maxRange) {
            // Reached only when the recorded distance is still -1, since it never holds a near
            // value. alarmStarted is set before setAudioProfile so that a later
            // restoreAudioProfile acts.
            alarmStarted = true;

            setAudioProfile();

            startTimer();

            sendServiceUpdateBroadcast(Constants.SERVICE_ALARM_STARTED);
        }

        lastProximitySensorDistance = distance;

        // send an update to the activity
        Intent intent = new Intent();
        // Sent only for far readings while armed, including the one that triggers; earlier returns
        // skip it.
        intent.setAction(Constants.BROADCAST_ACTION_ON_SENSOR_CHANGED);
        intent.putExtra("DISTANCE", distance);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public boolean isModeInCall (Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Only MODE_IN_CALL counts; other audio modes let the alarm arm.
        return (am.getMode() == AudioManager.MODE_IN_CALL);
    }

    public void setAudioProfile() {
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

        if (isNotificationPolicyAccessGranted) {
            // Flag 0 changes the volume without showing the volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        }
    }

    public void restoreAudioProfile() {
        // originalVolume is captured only on trigger, so with no alarm there is nothing to
        // restore.
        if (!alarmStarted) {
            return;
        }

        if (isNotificationPolicyAccessGranted) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, originalVolume, 0);
        }
    }

    public void sendServiceUpdateBroadcast(int status) {
        serviceStatus = status;

        // The intent carries no extras, so receivers read the new code from the static
        // serviceStatus.
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_ACTION_SERVICE_STATUS_CHANGED);
        mContext.sendBroadcast(intent);
    }

    private void initWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the Timer can keep
            // ringing; startTimer acquires it and releaseResources releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.APP_PACKAGE_NAME + ":wakelock");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void wakeLockAcquire() {
        try {
            // If initWakeLock failed, wakeLock is null and the exception is caught here.
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void wakeLockRelease() {
        try {
            if ((wakeLock != null) && (wakeLock.isHeld())) {
                wakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
