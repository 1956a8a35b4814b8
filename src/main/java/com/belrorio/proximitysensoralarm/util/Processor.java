package com.belrorio.proximitysensoralarm.util;

import android.content.Context;
import android.content.Intent;

import com.belrorio.proximitysensoralarm.service.PSService;

/**
 * Starts and stops the proximity sensor service.
 */
public class Processor {

    public static void startPSService(Context context) {
        context.startForegroundService(new Intent(context, PSService.class));
    }

    /**
     * Marks the stop as the user's, so that PSService.onDestroy releases the sensor listener, the
     * alarm and the wake lock.
     */
    public static void stopPSService(Context context) {
        PSService.isStoppedByUser = true;
        context.stopService(new Intent(context, PSService.class));
    }
}
