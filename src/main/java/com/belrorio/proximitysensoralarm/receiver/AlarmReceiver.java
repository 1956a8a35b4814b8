/*
 * Schedules a repeating wake-up broadcast and, each time it arrives, starts the proximity sensor
 * service while holding a partial wake lock. setAlarm registers the broadcast with a MODE extra.
 * onReceive checks that extra before it calls Processor.startPSService. cancelAlarm removes the
 * schedule by rebuilding a matching PendingIntent.
 */
package com.belrorio.proximitysensoralarm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;

import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Processor;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String TAG = "AlarmReceiver";
    Resources res;
    Context mContext;
    private int mode;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.mContext = context;
        res = mContext.getResources();

        Bundle extras;

        // A partial wake lock keeps the CPU running while onReceive works, even when the alarm
        // woke the device.
        int wakeLockType = PowerManager.PARTIAL_WAKE_LOCK;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(wakeLockType, "com.belrorio.proximitysensoralarm:mywakelocktag");
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        extras = intent.getExtras();

        if (extras != null) {
            // If extras is null, mode keeps the value the field already holds, which is 0 for a
            // new instance.
            mode = extras.getInt("MODE", 0);
        }

        // Only BOOT_ALARM_MODE, which setAlarm puts on its intent, starts the service.
        if (mode == Constants.BOOT_ALARM_MODE) Processor.startPSService(mContext); // start proximity sensor service

        try {
            // The lock was taken without a timeout, so it must be released here or it stays held
            // after the broadcast.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAlarm(Context context, int id, int action) {

        // This matches setAlarm's PendingIntent only when id is BOOT_ALARM_ID, because intent
        // matching ignores extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, new Intent(context, AlarmReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void setAlarm(Context context, long startMillis) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent imessage = new Intent(context, AlarmReceiver.class);
        imessage.putExtra("MODE", Constants.BOOT_ALARM_MODE);

        // 300000 ms is five minutes, so the broadcast fires at startMillis, startMillis + 300000,
        // and so on.
        long interval = 300000;

        // Request code BOOT_ALARM_ID identifies this alarm, so cancelAlarm must be passed the same id.
        PendingIntent intentReceiverSet = PendingIntent.getBroadcast(context, Constants.BOOT_ALARM_ID, imessage, 0);
        // RTC_WAKEUP reads startMillis as wall-clock epoch time and wakes the device to deliver
        // the broadcast.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startMillis, interval, intentReceiverSet);
    }
}
