package com.belrorio.proximitysensoralarm.util;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belrorio.proximitysensoralarm.BuildConfig;
import com.belrorio.proximitysensoralarm.R;

/**
 * Helpers shared by the screens, the service and the receivers: preferences, toasts, intents and
 * system checks.
 */
public class Globals {

    public static boolean loadBooleanPreferences(String key, String fileName, Context context, boolean defaultValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static String loadStringPreferences(String key, String fileName, Context context, String defaultValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void savePreferences(String key, boolean value, String fileName, Context context) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Saves the value, or defaultValue when the value is null.
     */
    public static void savePreferences(String key, String value, String fileName, Context context, String defaultValue) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
                .putString(key, (value != null) ? value : defaultValue).apply();
    }

    /**
     * The flag that the billing queries and the premium screen save for the premium SKU.
     */
    public static boolean isPremiumUser(Context context) {
        return loadBooleanPreferences(Constants.ITEM_SKU_PREMIUM, Constants.INAPP_XML_FILENAME, context, false);
    }

    /**
     * The location that the last consent update reported; unknown, and so true, until one has.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        return loadBooleanPreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, Constants.GENERAL_XML_FILENAME, context, true);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getStringFromResources(int resourceId, Context context) {
        return context.getResources().getString(resourceId);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null) && networkInfo.isConnected();
    }

    /**
     * Opens the address with the given action, such as Intent.ACTION_VIEW.
     */
    public static void startExternalActivity(String url, String action, Context context) {
        startActivity(new Intent(action, Uri.parse(url)), context);
    }

    /**
     * Shares the link through the system chooser.
     */
    public static void startExternalActivity(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);

        startActivity(Intent.createChooser(intent, null), context);
    }

    public static void startGenericActivity(Context context, Bundle bundle, int flags, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.addFlags(flags);

        context.startActivity(intent);
    }

    public static void startEmailActivity(Context context, String[] to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(intent, context);
    }

    /**
     * The app's name and version, so that support knows which build the mail is about.
     */
    public static String getSupportEmailSubject(Context context) {
        return getStringFromResources(R.string.app_name, context) + " " + BuildConfig.VERSION_NAME;
    }

    /**
     * Changing the ring volume needs notification policy access.
     */
    public static boolean checkNotificationPolicyAccess(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager.isNotificationPolicyAccessGranted();
    }

    public static boolean isValidValue(String value) {
        return (value != null) && !value.trim().isEmpty();
    }

    public static void sendGenericBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);

        context.sendBroadcast(intent);
    }

    private static void startActivity(Intent intent, Context context) {
        // Callers may pass any context, so the activity opens in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
