/*
 * Fills a help screen from four string extras of the starting Intent and opens its links with
 * ACTION_VIEW. onCreate copies the title and detail into the views and keeps both links in fields.
 * onClick later hands one of those links to Globals.startExternalActivity, and the toolbar's up
 * arrow closes the screen.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.util.Globals;

/**
 * Shows the help title and text it is started with, and opens the troubleshooting page and, when
 * one is given, the tutorials playlist.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "HelpActivity";

    private Toolbar tTopBar;
    private TextView tTitle, tDetail;
    private Button bTroubleshooting, bTutorials;
    /**
     * Same object as this; kept so the click handler can pass an Activity to Globals for starting
     * the external intent.
     */
    private Activity activity;

    private String mTroubleshootingLink, mTutorialsLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;

        tTitle = findViewById(R.id.tTitle);
        tDetail = findViewById(R.id.tDetail);
        bTroubleshooting = findViewById(R.id.bTroubleshooting);
        bTutorials = findViewById(R.id.bTutorials);

        Intent intent = getIntent();
        tTitle.setText(intent.getStringExtra("HELP_TITLE"));
        tDetail.setText(intent.getStringExtra("HELP_DETAIL"));
        mTroubleshootingLink = intent.getStringExtra("HELP_TROUBLESHOOTING_LINK");
        mTutorialsLink = intent.getStringExtra("HELP_TUTORIALS_PLAYLIST_LINK");

        bTroubleshooting.setOnClickListener(this);
        bTutorials.setOnClickListener(this);
        // Globals.isValidValue is false for both null and "", so a missing playlist extra hides
        // the button, and the tutorials click branch can only run with a non-empty link.
        bTutorials.setVisibility(Globals.isValidValue(mTutorialsLink) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bTroubleshooting) {
            Globals.startExternalActivity(mTroubleshootingLink, Intent.ACTION_VIEW, activity);
        } else if (id == R.id.bTutorials) {
            Globals.startExternalActivity(mTutorialsLink, Intent.ACTION_VIEW, activity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns to the
        // previous screen, and true stops further handling of the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
