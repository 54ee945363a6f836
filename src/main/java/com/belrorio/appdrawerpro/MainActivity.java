/*
 * Shows the groups of one section in a list, with menu actions to add, edit, refresh or delete
 * them, and a banner ad for non-premium users. onCreate reads the section from the launching
 * intent. It then calls createList, whose LoadList task fetches the groups off the main thread
 * into the static mListGroups, binds a fresh adapter, and updates the empty view and the title
 * with the section's enabled-template count. ListGroupsActivity, ListFavoritesActivity and
 * ListAppsActivity signal changes through their static dataChanged flags, which onResume checks to
 * decide whether to reload. The three DAOs are opened in onCreate and closed in releaseResources,
 * called from onDestroy.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.adapter.ListDrawersAdapter;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.AdsHelper;
import com.belrorio.appdrawerpro.util.Globals;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ActivityDynamics {

    public static final String TAG = "MainActivity";
    private Activity activity;
    private Toolbar tTopBar;
    private ListView lGroups;
    private View lEmptyListGroups;
    private TextView tEmptyListGroups;

    /**
     * Static, so the list outlives this instance and can be read through MainActivity.mListGroups;
     * LoadList replaces the reference on each load rather than filling it in place.
     */
    public static List<Group> mListGroups = new ArrayList<>();
    private ListDrawersAdapter mAdapter;
    private GroupDAO mGroupDao;
    private SectionDAO mSectionDao;
    private TemplateDAO mTemplateDao;
    private ProgressDialog pDialog;
    /**
     * The most recent load task, kept so releaseResources can cancel it.
     */
    private LoadList mLoadList;

    Resources res;

    /**
     * These four defaults (null section, id -1, empty name, "pink") remain when the activity is
     * started without extras.
     */
    private Section mSection = null;
    private long mSectionId = -1;
    private String mSectionName = "";
    private String mSectionColor = "pink";

    private AdView mAdView;
    private FrameLayout adContainerView;

    /**
     * Reset to false in onCreate and set to true in onResume whenever flags from the other list
     * screens cause a reload.
     */
    public static boolean dataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        activity = this;
        res = getResources();

        initViews();

        // Binds an adapter to the current static list right away, so the list has one before the
        // first load finishes; onPostExecute replaces it.
        mAdapter = new ListDrawersAdapter(activity, mListGroups);
        lGroups.setAdapter(mAdapter);

        mSectionDao = new SectionDAO(this);
        mGroupDao = new GroupDAO(this);
        mTemplateDao = new TemplateDAO(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The same four keys are forwarded unchanged by the editGroups menu action.
            mSection = (Section) intent.getSerializableExtra("extra_key_selected_section");
            mSectionId = extras.getLong("extra_key_selected_section_id", -1);
            mSectionName = extras.getString("extra_key_selected_section_name", "");
            mSectionColor = extras.getString("extra_key_selected_section_color", "pink");
        }

        createList(0);

        initAds(AdsHelper.isPersonalizedAds(activity));

        // Clears all four change flags, so a freshly created screen does not reload a second time
        // on its first onResume.
        dataChanged = false;
        ListGroupsActivity.dataChanged = false;
        ListFavoritesActivity.dataChanged = false;
        ListAppsActivity.dataChanged = false;
    }

    public void initAds(boolean personalizedAds) {
        // Premium users never initialise ads or show the container.
        if (Globals.isPremiumUser(activity)) {
            return;
        }
        try {
            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);
            // Load the banner once the container has been laid out
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBanner(boolean personalizedAds) {
        // Create a new ad view.
        mAdView = new AdView(this);
        // Each call builds a new AdView and empties the container first, so the container holds at
        // most one banner.
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent units, e.g. 1080 px at density 2.75 gives 392.7,
        // truncated to 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume. If the user became premium after the banner loaded, it destroys the
     * banner and hides the container; otherwise it resumes the banner paused in onPause. Nothing
     * happens until loadBanner has created the AdView.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new task; position is the row selected once loading ends.
     */
    public void createList(int position) {
        mLoadList = new LoadList(position);
        mLoadList.execute();
    }

    // Shows or dismisses the loading dialog
    public void setProgressDialog(boolean show) {
        try {
            if (show) {
                // One dialog instance is reused across loads. It is not cancelable, so back cannot
                // close it mid-load; onPostExecute or onStop dismisses it.
                if (pDialog == null) pDialog = new ProgressDialog(activity);
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                // Show progressdialog
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setActivityTitle() {
        // The title is the section name plus its enabled template count, e.g. "Work (5)".
        int count = mTemplateDao.getEnabledTemplatesCount(mSectionId);
        setActivityTitle(mSectionName + " (" + String.valueOf(count) + ")");
    }

    private void setActivityTitle(String title) {
        // Falls back to the app name when Globals.isValidValue rejects the title.
        if (!Globals.isValidValue(title)) {
            title = res.getString(R.string.app_name);
        }
        activity.setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from staying attached to an activity that has left
        // the screen.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed: onKeyDownAction handles it, and returning true skips the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        finish();
    }

    private void initViews() {
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);
        lEmptyListGroups = findViewById(R.id.lEmptyListGroups);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any one of the three flags triggers a single reload from the top. The flags are then
        // cleared so the same change is not reloaded again.
        if (ListGroupsActivity.dataChanged || ListFavoritesActivity.dataChanged || ListAppsActivity.dataChanged) {
            reloadList(0);
            ListGroupsActivity.dataChanged = false;
            ListFavoritesActivity.dataChanged = false;
            ListAppsActivity.dataChanged = false;
            dataChanged = true;
        }
        if (mAdapter != null) {
            // Notifies the adapter even when nothing was reloaded, so rows reflect state changed
            // elsewhere.
            mAdapter.notifyDataSetChanged();
        }
        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.addGroup:
                if (!Globals.isPremiumUser(activity)) {
                    // Non-premium users are capped: with 6 or more groups loaded, the premium
                    // screen opens instead of the new-group dialog.
                    if (mListGroups != null && mListGroups.size() >= 6) {
                        startPremiumActivity(res.getString(R.string.unlimited_services),
                                res.getString(R.string.unlimited_groups_detail));
                        return false;
                    }
                }
                newGroup();
                break;
            case R.id.editGroups:
                // Passes this section onward so ListGroupsActivity works on the same section.
                bundle.putSerializable("extra_key_selected_section", mSection);
                bundle.putLong("extra_key_selected_section_id", mSectionId);
                bundle.putString("extra_key_selected_section_name", mSectionName);
                bundle.putString("extra_key_selected_section_color", mSectionColor);
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, ListGroupsActivity.class);
                break;
            case R.id.refresh:
                reloadList(0);
                break;
            case R.id.deleteAllGroups:
                // Deletion runs only after the user confirms with yes.
                showDialogConfirmation(new Runnable() {
                    @Override
                    public void run() {
                        deleteAllGroups();
                    }
                }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_groups_confirmation));
                break;

            default:
                break;
        }

        // Every item ends with false, including the handled ones.
        return false;
    }

    private void reloadList(int position) {
        // Clears the list object the current adapter holds and notifies it, so old rows disappear
        // while LoadList runs.
        mListGroups.clear();
        mAdapter.notifyDataSetChanged();
        createList(position);
    }

    private void deleteAllGroups() {
        // On an empty list nothing is deleted and no toast appears.
        if (mListGroups != null && !mListGroups.isEmpty()) {
            mGroupDao.deleteAllGroups(mSectionId);
            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
            reloadList(0);
        }
    }

    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Switches between the empty placeholder and the list, treating a null list as empty, and
     * rebuilds the title with a fresh template count.
     */
    public void refreshList() {
        boolean empty = (mListGroups == null) || mListGroups.isEmpty();
        lEmptyListGroups.setVisibility(empty ? View.VISIBLE : View.GONE);
        lGroups.setVisibility(empty ? View.GONE : View.VISIBLE);
        setActivityTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void releaseResources() {
        // Called from onDestroy. The DAOs must not be used after this point, so a load still
        // running is cancelled and its onPostExecute never runs.
        if (mLoadList != null) {
            mLoadList.cancel(true);
        }
        mSectionDao.close();
        mGroupDao.close();
        mTemplateDao.close();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    private void newGroup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(Globals.getStringFromResources(R.string.group, activity));
        alert.setCancelable(true);

        final EditText input = new EditText(this);
        input.setHint(Globals.getStringFromResources(R.string.name, activity));
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String titleGroup = input.getText().toString();
                // A name that isValidValue rejects closes the dialog without creating anything.
                if (Globals.isValidValue(titleGroup)) {
                    // -1 means no group of that name exists in this section; any other value shows
                    // the duplicate toast instead.
                    long groupExists = mGroupDao.groupExists(titleGroup, mSectionId);
                    if (groupExists == -1) {
                        // The index is computed from the currently loaded groups.
                        long nextIndex = ListGroupsActivity.getNextListIndex(mListGroups);
                        mGroupDao.createGroup(titleGroup, "", "pink", nextIndex, "", mSectionId);
                        // The argument is evaluated before reloadList clears the list, so with 3
                        // groups loaded the reload selects row 3, the fourth row.
                        reloadList(mListGroups.size());
                    } else {
                        Toast.makeText(activity, res.getString(R.string.group_already_exists), Toast.LENGTH_LONG).show();
                    }
                }
                // The keyboard is hidden on every OK press, whether or not a group was created.
                Globals.hideKeyboard(activity, input);
            }
        });

        alert.show();
    }

    /**
     * Loads the groups of the current section into the list.
     */
    class LoadList extends AsyncTask<Long, String, String> {

        /**
         * Row to select after loading; it stays 0 with the no-argument constructor.
         */
        int position;

        public LoadList() {}

        public LoadList(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... params) {
            try {
                mListGroups = new ArrayList<>();
                // The params are ignored; the section comes from mSectionId. If getAllGroups
                // throws, mListGroups keeps the empty list assigned just before, so the screen
                // shows its empty state.
                mListGroups = mGroupDao.getAllGroups(activity, mSectionDao, mTemplateDao, mSectionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String success) {
            // A new adapter is needed because doInBackground replaced the list reference, while
            // the previous adapter still points at the old list object.
            mAdapter = new ListDrawersAdapter(activity, mListGroups);
            lGroups.setAdapter(mAdapter);
            refreshList();
            if (lGroups.getAdapter() != null) {
                lGroups.setSelection(position);
            }
            setProgressDialog(false);
        }

    }

    /**
     * Yes runs confirmed (null is allowed) and then dismisses; No only dismisses.
     */
    private void showDialogConfirmation(Runnable confirmed, String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (confirmed != null) confirmed.run();
                dialog.dismiss();
            }
        });
        alert.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }
}
