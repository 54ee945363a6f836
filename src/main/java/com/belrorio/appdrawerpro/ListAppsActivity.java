/*
 * Shows the app entries (Template records loaded through TemplateDAO) so the user can enable or
 * disable each one for the group and section passed in the launching intent. It also offers name
 * search with autocomplete and a banner ad for non-premium users. onCreate reads the group and
 * section extras and starts LoadList. That AsyncTask fills or filters the static lists in the
 * background, then builds a new ListAppsAdapter on the UI thread. Clicks go through
 * setPackageStatus, which writes status and position through TemplateDAO and sets the static
 * dataChanged flag. The DAOs must exist before any LoadList runs, and releaseResources closes them
 * in onDestroy.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.adapter.ListAppsAdapter;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.AdsHelper;
import com.belrorio.appdrawerpro.util.Globals;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Displays a list of installed applications from the Android device.
 */
public class ListAppsActivity extends AppCompatActivity implements ActivityDynamics,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {


    public static final String TAG = "ListAppsActivity";

    private Activity activity;
    /**
     * Master list of every loaded template. Because it is static it outlives this activity
     * instance. Filtering and suggestions read from it, and the init flag decides whether a new
     * instance reloads it anyway.
     */
    public static List<Template> mFullList = new ArrayList<Template>();
    /**
     * List currently shown. LoadList replaces this reference in the background, and onPostExecute
     * wraps the new reference in a fresh adapter.
     */
    public static List<Template> mListTemplates = new ArrayList<Template>();
    private GroupDAO mGroupDao;
    private SectionDAO mSectionDao;
    private TemplateDAO mTemplateDao;
    private ListAppsAdapter mAdapter;
    private Group mGroup = null;
    /**
     * The ids default to -1 and the names to empty when the intent carries no extras. All enable
     * and disable queries are scoped by these ids.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    private String mGroupColor = "pink";
    private Section mSection = null;
    private long mSectionId = -1;
    private String mSectionName = "";
    private String mSectionColor = "pink";
    /**
     * Running position counter taken from the intent. setPackageStatus raises it on each enable
     * and stores it as the template's position.
     */
    private long mListIndex;

    //Views
    private ListView lTemplates;
    private View lEmptyListTemplates;
    private TextView tEmptyListTemplates;
    private ImageButton bCancelText, bSearchApp;
    private AutoCompleteTextView eSetText;
    private Toolbar tTopBar;
    PackageManager pm = null;
    ApplicationInfo applicationInfo = null;
    /**
     * True while the unfiltered list is shown. It decides what the back key does and which
     * empty-list message appears.
     */
    private boolean fullList = true;
    Resources res;
    private ProgressDialog pDialog;
    /**
     * Stays true until the first LoadList completes. This forces a DAO load on the first
     * unfiltered run, even when the static mFullList still holds entries from an earlier instance.
     */
    private boolean init = true;
    /**
     * Static flag set true whenever this screen changes template data or rebuilds it from the DAO.
     */
    public static boolean dataChanged = false;
    private FrameLayout adContainerView;
    private AdView mAdView;
    private ArrayAdapter<String> mAppNamesAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_apps);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        pm = getPackageManager();

        initViews();

        // This first adapter gets null DAOs and the default -1 ids, because both are assigned
        // below. LoadList.onPostExecute replaces it with one built from the loaded values.
        mAdapter = new ListAppsAdapter(activity, mListTemplates, mSectionDao, mGroupDao, mSectionId, mGroupId);
        lTemplates.setAdapter(mAdapter);

        // The DAOs have to be created before createList, because LoadList calls mTemplateDao.
        mTemplateDao = new TemplateDAO(this);
        mGroupDao = new GroupDAO(this);
        mSectionDao = new SectionDAO(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to position 0 when no list index was passed.
            mListIndex = extras.getLong("extra_list_index", 0);
            mGroup = (Group) intent.getSerializableExtra("extra_key_selected_group");
            mGroupId = extras.getLong("extra_key_selected_group_id", -1);
            mGroupName = extras.getString("extra_key_selected_group_name", "");
            mGroupColor = extras.getString("extra_key_selected_group_color", "pink");
            mSection = (Section) intent.getSerializableExtra("extra_key_selected_section");
            mSectionId = extras.getLong("extra_key_selected_section_id", -1);
            mSectionName = extras.getString("extra_key_selected_section_name", "");
            mSectionColor = extras.getString("extra_key_selected_section_color", "pink");
        }

        activity.setTitle(mGroupName);

        // Unfiltered load that does not force a refresh of installed apps.
        createList(null, false);
        initAds(AdsHelper.isPersonalizedAds(activity));

    }

    /**
     * Returns at once for premium users, so mAdView stays null and refreshAd does nothing.
     * Otherwise it starts MobileAds, shows the container and posts loadBanner to a later UI-thread
     * pass. Any exception is only printed, which leaves the screen without an ad.
     */
    public void initAds(final boolean personalizeAds) {
        if (Globals.isPremiumUser(activity)) {
            return;
        }
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Gather a reference to the AdContainer layout.
            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizeAds);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds a new AdView on every call and clears the container first, so only one banner is ever
     * attached. The banner is sized from the screen width before the request is made.
     */
    private void loadBanner(boolean personalizeAds) {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_apps_banner_id));

        // Remove the old AdView if it is exists
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Calculate the adaptive ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(personalizeAds));
    }

    /**
     * Calculates the adaptive banner size from the screen width.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // Converts pixels to dp. For example, widthPixels 1080 at density 2.75 gives 392, the
        // width passed to the adaptive size call.
        int adWidth = (int) (adWidthPixels / density);
        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs on every resume. If the user became premium after the banner loaded, the ad is
     * destroyed, its reference is cleared and the container is hidden. Otherwise the paused ad is
     * resumed.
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

    private void setEmptyListText() {
        // This initial value is always overwritten. An empty unfiltered list shows no_results,
        // while an empty search result shows no_info_meets_search_criteria.
        String textFilter = res.getString(R.string.no_data);
        if (fullList) {
            textFilter = res.getString(R.string.no_results);
        } else {
            textFilter = res.getString(R.string.no_info_meets_search_criteria);
        }
        tEmptyListTemplates.setText(textFilter);
    }

    /**
     * Every call starts a new LoadList. Earlier tasks are not cancelled, so the last one to finish
     * sets the adapter.
     */
    public void createList(String filter, boolean reloadApps) {
        new LoadList(filter, reloadApps).execute();
    }

    @Override
    public void onClick(View v) {
        // The cancel button clears the text when there is some. When the field is already empty it
        // reloads the full list and hides the keyboard, so leaving a search takes two taps. The
        // search button filters by the text, or focuses the field and opens the keyboard when the
        // field is empty.
        String sText = eSetText.getText().toString();
        switch (v.getId()) {
            case R.id.bCancelText:
                if (Globals.isValidValue(sText)) {
                    eSetText.setText("");
                } else {
                    createList(null, false);
                    Globals.hideKeyboard(activity, eSetText);
                }
                break;
            case R.id.bSearchApp:
                if (Globals.isValidValue(sText)) {
                    createList(sText, false);
                } else {
                    eSetText.requestFocus();
                    Globals.showKeyboard(activity, eSetText);
                }
                break;
        }
    }

    /**
     * Reuses a single ProgressDialog. It is not cancelable, so it stays up until
     * LoadList.onPostExecute or onStop dismisses it.
     */
    public void setProgressDialog(boolean isShow) {
        try {
            if (isShow) {
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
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

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the dialog so it does not stay attached to a window that is no longer visible.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed here. While a search result is shown it restores the full list and
        // clears the text, and only from the full list does it close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        if (!fullList) {
            createList(null, false);
            eSetText.setText("");
        } else {
            finish();
        }

    }

    private void initViews() {

        //Lists
        lTemplates = findViewById(R.id.lTemplates);

        // Layout messages when the list is empty
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
        lEmptyListTemplates = findViewById(R.id.lEmptyListTemplates);

        lTemplates.setOnItemClickListener(this);
        lTemplates.setOnItemLongClickListener(this);

        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);

        bSearchApp = findViewById(R.id.bSearchApp);
        bSearchApp.setOnClickListener(this);

        eSetText = findViewById(R.id.eSetText);
        // Rebuilds the suggestion dropdown after every edit. The entries are names from mFullList
        // that match the typed text, and no adapter is set when the text or the matches are not
        // valid.
        eSetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Set the adapter to the AutoCompleteTextView for the Autocomplete feature
                if (!Globals.isValidValue(editable.toString())) return;

                String[] programs = getAllPackageNamesSuggestions(editable.toString());

                if (!Globals.isValidValue(programs)) return;

                mAppNamesAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, programs);

                mAppNamesAdapter.notifyDataSetChanged();

                eSetText.setAdapter(mAppNamesAdapter);
            }

        });

        // Picking a suggestion filters by the whole field text. If reading the text throws, text
        // stays null and LoadList loads the unfiltered list instead.
        eSetText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String text;
                try {
                    text = eSetText.getText().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    text = null;
                }

                createList(text, false);
            }
        });

    }

    /**
     * Return all package names related to the currentFilter
     */
    public String[] getAllPackageNamesSuggestions(String currentFilter) {
        if (!Globals.isValidValue(mFullList)) return null;
        List<String> programs = new ArrayList<>();
        String currentText = currentFilter.toLowerCase(Locale.getDefault());
        for (Template templateTmp : mFullList) {
            if (templateTmp.getApp_name().toLowerCase(Locale.getDefault()).contains(currentText)) {
                programs.add(templateTmp.getApp_name());
            }
        }

        if (!Globals.isValidValue(programs))
            return null;

        //Remove duplicated values
        Set<String> set = new HashSet<>();
        set.addAll(programs);
        String[] finalArray = set.toArray(new String[set.size()]);

        return finalArray;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows from the current data on each resume.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_apps, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns false for every item, including the ones handled here.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.refresh) {
            // reloadList(true) empties mFullList, so LoadList goes back to the DAO and calls
            // refreshInstalledApplications with true.
            reloadList(true);
            dataChanged = true;
        } else if (id == R.id.disableAll) {
            showDialogConfirmation(new Runnable() {
                @Override
                public void run() {
                    disableAllServices();
                }
            }, res.getString(R.string.disable_all), res.getString(R.string.disable_all_services_confirmation));
        }

        return false;
    }

    /**
     * Emptying mFullList is what sends the next unfiltered LoadList back to the DAO, because
     * otherwise it just copies the master list. Notifying the adapter blanks the rows at once
     * while loading runs.
     */
    private void reloadList(boolean reloadApps) {
        mFullList.clear();
        mListTemplates.clear();
        mAdapter.notifyDataSetChanged();
        eSetText.setText("");
        Globals.hideKeyboard(activity, eSetText);
        createList(null, reloadApps);
    }

    /**
     * Disables all enabled services.
     */
    private void disableAllServices() {
        //Counting enabled services
        int countEnabled = mTemplateDao.getEnabledTemplatesCount();
        // With no enabled templates there is nothing to update, so only a toast is shown.
        if (countEnabled == 0) {
            Toast.makeText(activity, res.getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }

        //Disable all services
        mTemplateDao.updateAllTemplates(0, "status");
        Toast.makeText(activity, res.getString(R.string.services_disabled), Toast.LENGTH_LONG).show();

        reloadList(false);
        dataChanged = true;
    }

    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle,
                Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);

    }

    /**
     * Shows either the empty-message layout or the list, never both, and then picks the
     * empty-message text.
     */
    public void refreshList() {

        boolean isEmptyListData = mListTemplates == null || mListTemplates.isEmpty();

        lEmptyListTemplates.setVisibility(isEmptyListData ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(isEmptyListData ? View.GONE : View.VISIBLE);

        setEmptyListText();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Template template = mAdapter.getItem(position);

        // The target status is the inverse of the current one, so 1 means the user is enabling the
        // entry.
        int status = template.getStatus() == 1 ? 0 : 1;

        // Counts enabled templates for the current section and group. Non-premium users are capped
        // at 10.
        int enableServices = mTemplateDao.getEnabledTemplatesCount(mSectionId, mGroupId);

        // For example, a non-premium user with 10 already enabled who taps a disabled entry is
        // sent to the premium screen and nothing changes.
        if (status == 1 && !Globals.isPremiumUser(activity) && enableServices >= 10) {
            startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_services_detail));
            return;
        }

        if (status == 1) {
            // Enables only when the package is not already enabled in this section. Otherwise the
            // user gets a "favorite already exists" toast.
            if (!mTemplateDao.enabledAppExists(template.getPackage_name(), mSectionId)) {
                setPackageStatus(template, status, res.getString(R.string.favorite_added_successfully));

            } else {
                Toast.makeText(activity, res.getString(R.string.favorite_already_exists), Toast.LENGTH_LONG).show();
            }

        } else { //status = 0
            // The template is currently enabled. If it belongs to this section, disabling it needs
            // confirmation. If it belongs to another section, the code instead creates an enabled
            // copy for this section.
            if (template.getSection_id() == mSectionId) {
                showDialogConfirmation(new Runnable() {
                    @Override
                    public void run() {
                        setPackageStatus(template, 0, res.getString(R.string.favorite_deleted_successfully));
                    }
                }, res.getString(R.string.delete), res.getString(R.string.delete_favorite_confirmation));

            } else { // ADD a duplicated template

                //Check first if this package with Status = 1 is not already assigned to another service in the same section
                if (!mTemplateDao.enabledAppExists(template.getPackage_name(), mSectionId)) {
                    // The cap is checked again here because this branch adds an entry while status
                    // is 0.
                    if (Globals.isPremiumUser(activity) || enableServices < 10) {
                        setPackageStatus(mTemplateDao.createTemplate(template.getPackage_name(), 1,
                                -1L, template.getNotification(), template.getApp_name(), mGroupId, mSectionId),
                                1, res.getString(R.string.favorite_added_successfully));

                        // The new copy is not in mFullList, so the list is rebuilt from the DAO.
                        reloadList(false);
                    } else {
                        startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_services_detail));
                    }

                } else {
                    Toast.makeText(activity, res.getString(R.string.favorite_already_exists), Toast.LENGTH_LONG).show();
                }
            } //end 'ADD a duplicated template'
        } //end status = 0
    }

    /**
     * Writes the status to the store and mirrors it on the object. Enabling raises mListIndex and
     * attaches the group and section, while disabling reuses the current index. For example, with
     * mListIndex 4, enabling stores position 5, and a later disable writes 5 again.
     */
    private void setPackageStatus(Template template, int status, String message) {
        mTemplateDao.updateTemplate(status, template.get_id(), "status", mGroupId, mSectionId);
        template.setStatus(status);

        if (status == 1) {
            mListIndex++;
            template.setGroup(mGroup);
            template.setSection_id(mSectionId);
        }

        mTemplateDao.updateTemplate(mListIndex, template.get_id(), "position", mGroupId);
        template.setIndex(mListIndex);

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        dataChanged = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

        // A long press opens the app by package name instead of toggling it.
        Template template = mAdapter.getItem(position);
        Globals.openApp(activity, template.getPackage_name());
        return true;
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
        // Closes all three DAOs, so nothing may query them after onDestroy.
        mTemplateDao.close();
        mGroupDao.close();
        mSectionDao.close();

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * onPreExecute shows the progress dialog on the UI thread. doInBackground either filters
     * mFullList or loads templates from the DAO into mListTemplates. onPostExecute binds the
     * result. The returned string is always null.
     */
    class LoadList extends AsyncTask<Long, String, String> {

        String filter;
        boolean reloadApps = false;

        public LoadList() {
        }

        public LoadList(String filter, boolean reloadApps) {
            this.filter = filter;
            this.reloadApps = reloadApps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assumes the unfiltered case; the filter branch sets fullList to false once matches
            // are built.
            fullList = true;

            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... args) {
            try {
                if (Globals.isValidValue(filter)) {
                    // An empty master list returns before mListTemplates is touched. The previous
                    // list is then redisplayed and fullList stays true.
                    if (!Globals.isValidValue(mFullList)) return null;

                    List<Template> templatesResponse = new ArrayList<Template>();
                    String currentText = filter.toLowerCase(Locale.getDefault());
                    for (int i = 0; i < mFullList.size(); i++) {
                        // Checks for cancellation at each element so a cancelled search stops
                        // early.
                        if (this.isCancelled()) {
                            return null;
                        }
                        if (mFullList.get(i).getApp_name().toLowerCase(Locale.getDefault()).contains(currentText)) {
                            templatesResponse.add(mFullList.get(i));
                        }
                    }
                    // Assigns a new list rather than changing the shared one, so mFullList is
                    // never altered by filtering.
                    mListTemplates = new ArrayList<Template>(templatesResponse);
                    templatesResponse.clear();

                    fullList = false;
                } else {

                    mListTemplates = new ArrayList<Template>();

                    // Goes to the DAO only on the first load or when mFullList is empty. Otherwise
                    // it copies the master list.
                    if (init || !Globals.isValidValue(mFullList)) {

                        if (reloadApps) {
                            //Refreshing records
                            mListTemplates = mTemplateDao.refreshInstalledApplications(activity, true);
                        } else {

                            //Checking Templates
                            List<Template> listTemplatesTmp = mTemplateDao.getAllTemplatesIfUnchanged(activity);

                            // A null result from getAllTemplatesIfUnchanged triggers
                            // refreshInstalledApplications with false, and the change is flagged.
                            if (listTemplatesTmp == null) {
                                mListTemplates = mTemplateDao.refreshInstalledApplications(activity, false);
                                ListAppsActivity.dataChanged = true;
                            } else {
                                mListTemplates = listTemplatesTmp;
                            }
                        }

                        mFullList.clear();
                        // The master list is a separate copy, so later replacements of
                        // mListTemplates leave it intact.
                        mFullList = new ArrayList<Template>(mListTemplates);
                    } else { //Not init but mFullList already was initialized
                        mListTemplates = new ArrayList<Template>(mFullList);
                    }
                    fullList = true;
                }

            } catch (Exception e) {
                // A failure is only printed. onPostExecute still runs and shows whatever
                // mListTemplates holds.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            // After the first completion, unfiltered loads reuse mFullList until it is cleared.
            init = false;
            // A new adapter is needed because doInBackground replaced the mListTemplates reference
            // the old adapter held.
            mAdapter = new ListAppsAdapter(activity, mListTemplates, mSectionDao, mGroupDao, mSectionId, mGroupId);
            lTemplates.setAdapter(mAdapter);

            refreshList();
            setProgressDialog(false);

        }
    }

    /**
     * The yes button runs the action and then dismisses the dialog. The no button, set as the
     * neutral button, only dismisses it.
     */
    private void showDialogConfirmation(final Runnable action, String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ListAppsActivity.this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
                dialog.dismiss();
            }
        });
        dialog.setNeutralButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

}
