/*
 * Reacts to a broadcast by reading the service-enabled flag from the general preferences file,
 * with a default of false. It starts the proximity service through Processor only when that flag
 * is true, and keeps the receiving context in the public mContext field.
 */
package com.belrorio.proximitysensoralarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;
import com.belrorio.proximitysensoralarm.util.Processor;

public class BootReceiver extends BroadcastReceiver {
    public Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        boolean status = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, context, Constants.SERVICE_ENABLED_DEFAULT);
        if (status) {
            Processor.startPSService(mContext);
        }
    }
}
