/*
 * Shows a help screen whose texts and links come from the starting intent's extras, and opens the
 * chosen link or a support email when tapped. onCreate reads every extra into fields, writes them
 * into the text views, and hides each text view and link button whose value Globals.isValidValue
 * rejects. onClick later reads the same helpLink and helpTutorialsLink fields, so its behaviour
 * depends on what onCreate stored.
 */
package com.belrorio.proximitysensoralarm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrorio.proximitysensoralarm.util.Constants;
import com.belrorio.proximitysensoralarm.util.Globals;

/**
 * The HelpActivity features help tips and ways to contact the developer for help, issues, feedback.
 */
public class HelpActivity extends Activity implements View.OnClickListener, ActivityDynamics
{
    public static final String TAG = "HelpActivity";

    private Activity activity;
    String helpTitle;
    String helpDetail;
    String helpLink;
    String helpLinkTitle;
    String helpLinkDetail;
    String helpTutorialsLink;

    //Views
    View vHelp;
    View vSupport;
    View vTutorials;

    //TextViews
    TextView tHelpTitle;
    TextView tHelpDetail;
    TextView tHelpLinkTitle;
    TextView tHelpLinkDetail;

    //Android resources
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //No title on screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set the content
        setContentView(R.layout.activity_help);

        this.activity = this;

        //Initialize the resources
        this.res = getResources();

        //init the views
        initViews();

        //Get the intent data
        Intent intent = getIntent();

        // With no intent or no extras, every field stays null and every view keeps the text and
        // visibility set by the layout.
        if(intent != null)
        {
            Bundle intentData = intent.getExtras();

            if(intentData != null)
            {
                // A missing key falls back to the app name for the title and to an empty string
                // for the rest. Bundle also returns the default when the key maps to null.
                this.helpTitle = intentData.getString("HELP_TITLE", res.getString(R.string.app_name));
                this.helpDetail = intentData.getString("HELP_DETAIL", "");
                this.helpLink = intentData.getString("HELP_LINK", "");
                this.helpLinkTitle = intentData.getString("HELP_LINK_TITLE", "");
                this.helpLinkDetail = intentData.getString("HELP_LINK_DETAIL", "");
                this.helpTutorialsLink = intentData.getString("HELP_TUTORIALS_LINK", "");

                //Update the text views
                tHelpDetail.setText(helpDetail);
                // Each view is shown only when its value passes Globals.isValidValue and is GONE
                // otherwise. vHelp and vTutorials follow the same rule on their links, so a button
                // is offered only when onClick has a link to open.
                tHelpDetail.setVisibility((Globals.isValidValue(helpDetail)) ? View.VISIBLE : View.GONE);

                tHelpTitle.setText(helpTitle);
                tHelpTitle.setVisibility((Globals.isValidValue(helpTitle)) ? View.VISIBLE : View.GONE);

                //Show the link buttons only if the link is populated
                vHelp.setVisibility((Globals.isValidValue(helpLink)) ? View.VISIBLE : View.GONE);

                tHelpLinkDetail.setText(helpLinkDetail);
                tHelpLinkDetail.setVisibility(Globals.isValidValue(helpLinkDetail) ? View.VISIBLE : View.GONE);

                tHelpLinkTitle.setText(helpLinkTitle);
                tHelpLinkTitle.setVisibility(Globals.isValidValue(helpLinkTitle) ? View.VISIBLE : View.GONE);

                //Adjust visibility based on value
                vTutorials.setVisibility(Globals.isValidValue(helpTutorialsLink) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        //Release resources
        releaseResources();
    }

    /**
     * onDestroy calls this the same way DonateActivity does; it has no work here because this
     * screen opens no connections or other resources.
     */
    @Override
    public void releaseResources()
    {
        //Nothing to release for this activity
    }

    /**
     Initialize all views
     */
    private void initViews()
    {
        //Set the onClickListener(s)

        //Views
        vHelp = findViewById(R.id.vHelp);
        vHelp.setOnClickListener(this);

        //TextViews
        tHelpTitle = findViewById(R.id.tHelpTitle);
        tHelpDetail = findViewById(R.id.tHelpDetail);

        tHelpLinkTitle = findViewById(R.id.tHelpLinkTitle);
        tHelpLinkDetail = findViewById(R.id.tHelpLinkDetail);

        //Views

        vSupport = findViewById(R.id.vSupport);
        // All three clickable views share onClick, which tells them apart by id.
        vSupport.setOnClickListener(this);

        vTutorials = findViewById(R.id.vTutorials);
        vTutorials.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Opens helpLink with ACTION_VIEW through Globals.startExternalActivity; this button
            // is hidden when that link is not valid.
            case R.id.vHelp:

                //Open help
                Globals.startExternalActivity(helpLink,  Intent.ACTION_VIEW, this.activity);

                break;

            case R.id.vSupport:

                //Get user dynamic content
                String to[] = {Constants.SUPPORT_EMAIL};
                // The recipient is Constants.SUPPORT_EMAIL and the subject is built by Globals
                // from this activity. The body is passed empty.
                String subject = Globals.getSupportEmailSubject(this.activity);

                //NOTE: Pass empty email text here
                Globals.startEmailActivity(this.activity, to, subject, "");

                break;

            case R.id.vTutorials:

                // Uses the tutorials link rather than helpLink, with the same ACTION_VIEW launch.
                Globals.startExternalActivity(helpTutorialsLink,  Intent.ACTION_VIEW, this.activity);

                break;
        }
    }

}
