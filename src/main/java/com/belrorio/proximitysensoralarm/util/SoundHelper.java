package com.belrorio.proximitysensoralarm.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundHelper {

    /**
     * The saved path, or the default sound of the type (RingtoneManager.TYPE_*) when none is saved.
     */
    public static Uri getRingtoneUri(String path, int type) {
        if (Globals.isValidValue(path)) {
            return Uri.parse(path);
        }

        return RingtoneManager.getDefaultUri(type);
    }

    public static String getRingtoneName(String path, int type, Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, getRingtoneUri(path, type));

        return (ringtone != null) ? ringtone.getTitle(context) : "";
    }
}
