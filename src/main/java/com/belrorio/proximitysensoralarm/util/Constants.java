/*
 * Holds the app-wide constants: preference file names, keys and defaults, service status codes,
 * durations in milliseconds, notification ids and channels, broadcast actions and in-app product
 * ids. All are static final primitives or strings, so the compiler copies their values into the
 * code that uses them, and a change needs those classes rebuilt.
 */
package com.belrorio.proximitysensoralarm.util;

public class Constants {

    public static final int STANDARD_NOTIFICATION_ID = 0;
    public static final int GENERIC_ERROR_NOTIFICATION_ID = 1;
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "ServiceChannel";

    public static final String GENERAL_XML_FILENAME = "preferences";

    public static final String RINGTONE_PATH_XML_KEY = "ringtone_path";
    public static final boolean SERVICE_ENABLED_DEFAULT = false;
    public static final String SERVICE_ENABLED_XML_KEY = "service_enabled";

    /**
     * These codes are stored in PSService.serviceStatus and announced by the status-changed
     * broadcast. Their values rise with each stage, from disabled through enabled and armed to
     * ringing.
     */
    public static final int SERVICE_DISABLED = -1;
    public static final int SERVICE_ENABLED = 0;
    public static final int SERVICE_LISTENER_STARTED = 1;
    public static final int SERVICE_ALARM_STARTED = 2;

    /**
     * These are the Timer.schedule arguments in PSService.startTimer: the first ring comes at
     * once, then one every 1000 ms.
     */
    public static final long ALARM_TIMER_DELAY = 0;
    public static final long ALARM_TIMER_PERIOD = 1000;

    public static final int TASK_REPEATER_ALARM_ID = 2;
    public static final int TASK_REPEATER_ALARM_MODE = 2;
    public static final long TASK_REPEATER_FUTURE = 30 * 60 * 1000L; // 30 minutes
    public static final long TASK_REPEATER_DELAY = 6 * 60 * 1000L; // 6 minutes
    public static final long TASK_REPEATER_INTERVAL = 6 * 60 * 1000L; // 6 minutes
    public static final String TASK_REPEATER_ENABLED_XML_KEY = "task_repeater_enabled";
    public static final boolean TASK_REPEATER_ENABLED_DEFAULT = true;

    public static final int BOOT_ALARM_ID = 1;
    public static final int BOOT_ALARM_MODE = 1;
    public static final long BOOT_DELAY = 3 * 1000L; // 3 seconds
    public static final long ALARM_MANAGER_INTERVAL_MINUTE = 60 * 1000L; // minute
    /**
     * The int product 30*24*60*60 = 2,592,000 is computed first and only then widened by 1000L,
     * giving 2,592,000,000. The year value works the same way: 31,536,000 * 1000L =
     * 31,536,000,000. Both are correct only because the int part stays below about 2.1 billion, so
     * the L must not move to a later factor.
     */
    public static final long ALARM_MANAGER_INTERVAL_MONTH = 30 * 24 * 60 * 60 * 1000L; // 30 days - Monthly
    public static final long ALARM_MANAGER_INTERVAL_YEAR = 365 * 24 * 60 * 60 * 1000L; // 365 days - Yearly

    public static final String RINGTONE_PATH_DEFAULT = "";
    /**
     * PSService sends these actions. The sensor action carries a float DISTANCE extra, the running
     * action a long ID and a boolean STATUS, and the status action no extras.
     */
    public static final String BROADCAST_ACTION_ON_SENSOR_CHANGED = "com.belrorio.proximitysensoralarm.ON_SENSOR_CHANGED";
    public static final String BROADCAST_ACTION_SERVICE_RUNNING = "com.belrorio.proximitysensoralarm.SERVICE_RUNNING";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.proximitysensoralarm.SERVICE_STATUS_CHANGED";

    public static final String NOTIFICATION_ICON_DEFAULT = "ic_lightbulb_outline_white_18dp";

    public static final boolean SERVICE_PERSISTENT_DEFAULT = true;

    /**********************************************************************************************/
    /**
     * FOREGROUND SERVICE ID
     */
    public static final int PS_FOREGROUND_SERVICE_NOTIFICATION_ID = 10;

    /**********************************************************************************************/

    public static final String APP_PACKAGE_NAME = "com.belrorio.proximitysensoralarm";
    public static final String ADS_PUBLISHER_IDS = "pub-0000000000000000";

    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "NotificationChannel";
    public static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";

    public static final String INAPP_XML_FILENAME = "inapp";

    public static final String ITEM_SKU_TEST = "android.test.purchased"; // test SKU
    public static final String ITEM_SKU_DONATE = "com.belrorio.proximitysensoralarm.inapp.donate"; // donate SKU
    public static final String ITEM_SKU_PREMIUM = "com.belrorio.proximitysensoralarm.inapp.premium"; // premium SKU

    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";

    public static final String MAX_MEDIA_VOLUME_XML_KEY = "max_media_volume";
    public static final boolean MAX_MEDIA_VOLUME_DEFAULT = true;

    public static final String SUPPORT_EMAIL = "support@mail.example";
    public static final String TUTORIALS_PLAYLIST_LINK = "https://www.youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID";

    // Other
    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=com.belrorio.proximitysensoralarm";
    public static final String PLAY_STORE_APP_LINK = "market://details?id=com.belrorio.proximitysensoralarm";

    public static final String PRIVACY_LINK = "https://docs.example/p/privacy-policy-general.html";

    public static final String TROUBLESHOOTING_LINK = "https://docs.example/p/troubleshooting-general.html";
    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=PLACEHOLDER_DEVELOPER_ID";
}
