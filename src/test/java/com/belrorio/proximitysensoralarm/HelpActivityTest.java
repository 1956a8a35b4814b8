/*
 * Robolectric tests of how HelpActivity uses its HELP_* intent extras. The first test gives every
 * extra and checks that each text lands in its view and that the help link, tutorials link and
 * support row start intents with the matching data or mail action. The second gives only some
 * extras, one of them blank, and checks the fallback title and which views are hidden.
 */
package com.belrorio.proximitysensoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * No looper idle is done; views and started intents are read straight after setup.
     */
    private HelpActivity launch(Intent intent) {
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheExtrasAndOpensTheLinkSupportMailAndTutorials() {
        HelpActivity activity = launch(new Intent()
                .putExtra("HELP_TITLE", "Title").putExtra("HELP_DETAIL", "Detail")
                .putExtra("HELP_LINK", "https://help.example/page").putExtra("HELP_LINK_TITLE", "Link title")
                .putExtra("HELP_LINK_DETAIL", "Link detail").putExtra("HELP_TUTORIALS_LINK", "https://videos.example/list"));

        assertEquals("Title", ((TextView) activity.findViewById(R.id.tHelpTitle)).getText().toString());
        assertEquals("Detail", ((TextView) activity.findViewById(R.id.tHelpDetail)).getText().toString());
        assertEquals("Link title", ((TextView) activity.findViewById(R.id.tHelpLinkTitle)).getText().toString());
        assertEquals("Link detail", ((TextView) activity.findViewById(R.id.tHelpLinkDetail)).getText().toString());

        // Each click queues one started intent and getNextStartedActivity takes them off in order,
        // so every check must follow its own click.
        activity.findViewById(R.id.vHelp).performClick();
        assertEquals(Uri.parse("https://help.example/page"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.vTutorials).performClick();
        assertEquals(Uri.parse("https://videos.example/list"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.vSupport).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aMissingValueHidesItsViewAndAMissingTitleFallsBackToTheAppName() {
        // HELP_LINK_DETAIL is a single space, so a blank value is expected to count as missing
        // just like an absent one.
        HelpActivity activity = launch(new Intent().putExtra("HELP_DETAIL", "Detail").putExtra("HELP_LINK_DETAIL", " "));

        // Without HELP_TITLE, the app name is expected as the title.
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tHelpTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tHelpDetail).getVisibility());
        // The link row, its title and detail, and the tutorials row are expected GONE when their
        // extras are absent or blank.
        for (int id : new int[]{R.id.vHelp, R.id.tHelpLinkTitle, R.id.tHelpLinkDetail, R.id.vTutorials}) {
            assertTrue(activity.findViewById(id).getVisibility() == View.GONE);
        }
    }
}
