/*
 * Drives PSService through a Robolectric service controller, with a fake proximity sensor whose
 * maximum range is 5 and a ring volume of 2. The tests feed distance readings and check the static
 * serviceStatus field, the ring volume, the private timer field, the wake lock and the sensor
 * listener. The status values seen are -1 after destroy, 0 once started, 1 after a near reading
 * and 2 after the far reading that follows it. The service state is static and lasts across tests
 * in one process, so setUp resets it before each test.
 */
package com.belrorio.proximitysensoralarm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.belrorio.proximitysensoralarm.MainActivity;
import com.belrorio.proximitysensoralarm.util.Processor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {
    private Application app;
    private Sensor proximity;
    private AudioManager audio;
    private ServiceController<PSService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetServiceState();
        // The sensor has to be registered with the sensor manager before the service starts so
        // that the service can find a proximity sensor. In the tests a reading of 5, the maximum
        // range, counts as far and a reading of 0 counts as near.
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
        audio = app.getSystemService(AudioManager.class);
        // A known starting volume of 2 lets the tests see whether the alarm raised it and whether
        // it was put back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
    }

    /** The service's state is static; a new test process would start with these values. */
    public static void resetServiceState() {
        PSService.serviceStatus = -1;
        PSService.isRunning = false;
        PSService.isStoppedByUser = false;
        PSService.listenerStarted = false;
        PSService.alarmStarted = false;
    }

    private PSService start(boolean policyAccess) {
        // Notification-policy access decides whether the service may change the ring volume, as
        // the last test shows.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(policyAccess);
        // The service is created and then started with flags 0 and start id 1, the way the system
        // would do it.
        controller = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void sense(float distance) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{distance}).build());
        // Idling runs any handler work that the reading triggered before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsForegroundNotificationOpeningTheMainScreen() {
        PSService service = start(true);

        // A recorded foreground notification shows that the service called startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, PSService.serviceStatus);
        assertTrue(PSService.isRunning());
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service));
    }

    @Test
    public void nearThenFarRingsAtFullVolumeAndUserStopRingsOff() {
        PSService service = start(true);

        sense(0);
        assertEquals(1, PSService.serviceStatus);
        sense(5);
        assertEquals(2, PSService.serviceStatus);
        // Once the alarm starts, the ring volume is raised from 2 to the stream maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertNotNull(ReflectionHelpers.getField(service, "timer"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Robolectric only records the stop request, so controller.destroy() is what runs the
        // service's onDestroy.
        Processor.stopPSService(app);
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();

        // Destroying the service restores the status to -1, puts the volume back to 2, clears the
        // timer, releases the wake lock and unregisters the listener.
        assertEquals(-1, PSService.serviceStatus);
        assertFalse(PSService.isRunning());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertNull(ReflectionHelpers.getField(service, "timer"));
        assertFalse(wakeLock.isHeld());
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service));
    }

    @Test
    public void onlyTheFirstFarReadingAfterANearOneStartsTheAlarm() {
        start(true);

        // A far reading without a near reading before it leaves the status at 0.
        sense(5);
        assertEquals(0, PSService.serviceStatus);

        sense(0);
        sense(5);
        sense(0);
        sense(5);
        // A second near and far pair still ends at 2, so once the alarm has started it stays on.
        assertEquals(2, PSService.serviceStatus);
    }

    @Test
    public void readingsDuringACallAreIgnored() {
        start(true);
        // While a call is in progress, the near reading is ignored, so the status stays at 0.
        audio.setMode(AudioManager.MODE_IN_CALL);

        sense(0);
        assertEquals(0, PSService.serviceStatus);

        audio.setMode(AudioManager.MODE_NORMAL);
        sense(5);
        // Because the near reading during the call was never counted, the far reading after the
        // call does not start the alarm.
        assertEquals(0, PSService.serviceStatus);
    }

    @Test
    public void withoutNotificationPolicyAccessTheVolumeStays() {
        start(false);

        sense(0);
        sense(5);

        // The alarm still starts (status 2), but without policy access the volume stays at 2.
        assertEquals(2, PSService.serviceStatus);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }
}
