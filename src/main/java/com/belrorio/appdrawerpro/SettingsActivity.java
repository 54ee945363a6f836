/*
 * Offers backup and restore of the app database as two buttons, handing each click straight to
 * BackupHelper with this activity as the Context; the toolbar's up arrow closes the screen.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.util.BackupHelper;

/**
 * Screen with two actions: back up the database and restore it from the backup, both through
 * BackupHelper.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "SettingsActivity";

    private Toolbar tTopBar;
    private Button bBackup, bRestore;
    /**
     * Same object as this; passed to BackupHelper for file paths and toast messages.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;

        bBackup = findViewById(R.id.bBackup);
        bRestore = findViewById(R.id.bRestore);
        bBackup.setOnClickListener(this);
        bRestore.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bBackup) {
            BackupHelper.backup(activity);
        } else if (id == R.id.bRestore) {
            // A missing or rejected backup only produces a toast, and this screen stays unchanged
            // in every case.
            BackupHelper.restore(activity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home id comes from the up arrow enabled in onCreate.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
