/*
 * Reads the saved service-enabled flag from the general preferences file, with a default of false,
 * on any broadcast it receives. It starts the proximity service through Processor when the flag is
 * true and keeps the context in mContext. It then writes the same debug line for every broadcast,
 * whether or not the service was started.
 */
package com.belrorio.proximitysensoralarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;
import com.belrorio.proximitysensoralarm.util.Processor;

public class PackageChangeReceiver extends BroadcastReceiver {
    public static final String TAG = "PackageChangeReceiver";

    public Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        boolean status = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, context, Constants.SERVICE_ENABLED_DEFAULT);
        if (status) {
            Processor.startPSService(mContext);
        }

        Log.d(TAG, "Package has been replaced");
    }
}
