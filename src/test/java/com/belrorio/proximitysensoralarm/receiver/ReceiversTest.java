/*
 * Checks the app's receivers under Robolectric. Boot-completed and package-replaced broadcasts
 * start PSService only when the saved service_enabled preference is true. AlarmReceiver.setAlarm
 * schedules a repeating wake-up alarm whose firing starts the service, and cancelAlarm clears it.
 * An AlarmReceiver intent whose MODE extra is 2 starts nothing.
 */
package com.belrorio.proximitysensoralarm.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrorio.proximitysensoralarm.service.PSService;
import com.belrorio.proximitysensoralarm.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The preference is saved before the broadcast so that the receiver reads it. Idling the main
     * looper delivers the broadcast. The started-service intent that comes back is taken off
     * Robolectric's queue, so each call sees only the starts made since the previous one, and it
     * is null when nothing started.
     */
    private Intent broadcast(String action, boolean serviceEnabled) {
        Globals.savePreferences("service_enabled", serviceEnabled, "preferences", app);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootAndPackageReplacedStartTheServiceOnlyWhenSavedAsEnabled() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The disabled case runs first, so a null result here cannot be hidden by a start left
            // over from the enabled case.
            assertNull(action, broadcast(action, false));
            assertEquals(action, PSService.class.getName(), broadcast(action, true).getComponent().getClassName());
        }
    }

    @Test
    public void setAlarmSchedulesARepeatingStartThatCancelAlarmRemoves() throws Exception {
        AlarmReceiver.setAlarm(app, 1000L);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(1000L, alarm.getTriggerAtMs());
        // The repeat interval is 300,000 ms, which is five minutes.
        assertEquals(300000L, alarm.getIntervalMs());

        // Sending the PendingIntent stands in for the system firing the alarm, and the idle lets
        // AlarmReceiver handle it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AlarmReceiver.cancelAlarm(app, 1, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anAlarmBroadcastWithoutMode1StartsNothing() {
        // onReceive is called directly, without a broadcast, with MODE set to 2 instead of 1.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("MODE", 2));

        assertNull(shadowOf(app).getNextStartedService());
    }
}
