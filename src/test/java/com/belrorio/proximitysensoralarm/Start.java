/*
 * Launches the app's launcher activity under Robolectric and prints a text snapshot of the main
 * screen: the two status texts, both switches with their on or off state, the ringtone button's
 * label, the visible options-menu items and the items of any dialog still showing. The media-info
 * provider is set before the activity is built. The main looper is idled after setup so that
 * posted work finishes before any view is read.
 */
package com.belrorio.proximitysensoralarm;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric, from the launcher intent, and prints what the main
 * screen then shows. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The host plays any sound file, so that ringtones load and show their titles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the app's manifest, so the test follows whatever activity
        // is declared as the launcher rather than naming one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass makes the class name resolve to an Activity type, so that
        // Robolectric.buildActivity accepts it.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and becoming visible, so the
        // views and the options menu exist afterwards.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Started " + screen.getSimpleName() + " from " + launch);
        System.out.println("Status:      " + text(activity, R.id.tServiceStatus));
        System.out.println("Status info: " + text(activity, R.id.tServiceStatusInfo));
        for (int id : new int[]{R.id.sServiceEnabled, R.id.sPersistentService}) {
            Switch s = activity.findViewById(id);
            System.out.println("Switch:      " + s.getText() + " [" + (s.isChecked() ? "on" : "off") + "]");
        }
        System.out.println("Ringtone:    " + text(activity, R.id.bRingtone));
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        // The options menu can be null if the activity never created one, so the loop checks it
        // before calling size().
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu:        " + menu.getItem(i).getTitle());
            }
        }
        // The latest dialog may already be dismissed, so its items print only while it is still
        // showing.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:      " + java.util.Arrays.toString(Shadows.shadowOf(dialog).getItems()));
        }
    }

    private static CharSequence text(Activity activity, int id) {
        // Switches and buttons are TextView subclasses, so one cast serves the status texts, the
        // switch labels and the ringtone button.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
