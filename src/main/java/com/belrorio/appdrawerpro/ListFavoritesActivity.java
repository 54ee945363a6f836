/*
 * Shows the enabled templates of one group as a list, loads them from TemplateDAO on an AsyncTask
 * and lets the user toggle, open, delete and reorder them. Loading replaces the shared static
 * mListTemplates, and every load ends in onPostExecute, which rebuilds the adapter and calls
 * refreshList to switch between the list and the empty view. Taps toggle a template's status, long
 * presses open its package, and the options menu adds, sorts, reloads or disables all entries.
 * Reordering is a sorting mode held in static fields: the two selected templates are read when the
 * matching broadcast arrives, sortItems writes new positions, and the list is reloaded. The static
 * dataChanged flags are how this screen and ListAppsActivity tell each other that stored data
 * changed.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.adapter.ListTemplatesAdapter;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.AppHelper;
import com.belrorio.appdrawerpro.util.Globals;
import com.belrorio.appdrawerpro.util.SortingHelper;

import java.util.ArrayList;
import java.util.List;

public class ListFavoritesActivity extends AppCompatActivity implements
        ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ListFavoritesActivity";

    public static final String EXTRA_NEW_TEMPLATE= "extra_key_new_template";
    public static final String EXTRA_SELECTED_GROUP = "extra_key_selected_group";
    public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
    public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
    public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";


    private Activity activity;
    Resources res;

    private ListTemplatesAdapter mAdapter;

    private BroadcastReceiver notificationReceiver;

    private Toolbar tTopBar;

    private ListView lTemplates;
    private TextView tEmptyListTemplates;
    private View lEmptyListTemplates;

    private ProgressDialog pDialog;

    /**
     * Static and shared: LoadList puts a new list object here on each load, so anything holding
     * the old reference, such as an adapter, does not see later loads.
     */
    public static List<Template> mListTemplates = new ArrayList<>();

    private TemplateDAO mTemplateDao;

    private Group mGroup=null;
    /**
     * -1 stays when no extras arrive, and is then passed as is to every TemplateDAO query and
     * update.
     */
    private long mGroupId=-1;
    private String mGroupName="";
    private String mGroupColor="pink";

    private Section mSection=null;
    private long mSectionId=-1;
    private String mSectionName="";
    private String mSectionColor="pink";


    /**
     * Set to true after any change this screen writes to the database; it is never cleared here,
     * so it is left for other code to read and reset.
     */
    public static boolean dataChanged = false;

    //sorting templates
    public static boolean sortingContext = false;
    /**
     * Selections for sorting mode; the receiver reads both when a sorting broadcast arrives, and
     * releaseSortingContextResources clears them.
     */
    public static Template templateToMove = null;
    public static Template templateToReorder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //create notification receiver
        notificationReceiver = new Receiver();

        //Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        // The two sorting broadcasts handled by Receiver: one after a target position is picked,
        // one after the item to move is picked.
        intentFilter.addAction("com.belrorio.appdrawerpro.TEMPLATES_SORTING_CHANGED");
        intentFilter.addAction("com.belrorio.appdrawerpro.TEMPLATE_TO_MOVE_SELECTED");

        Globals.registerAppReceiver(this, notificationReceiver, intentFilter);

        setContentView(R.layout.activity_list_favorites);

        //Initialize top bar
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity=this;
        res = getResources();

        initViews();

        // The adapter first wraps whatever the static list holds at this moment; onPostExecute
        // replaces it once the first load finishes.
        mAdapter = new ListTemplatesAdapter(activity, mListTemplates);
        lTemplates.setAdapter(mAdapter);

        mTemplateDao = new TemplateDAO(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Group and section values keep their field defaults (null, -1, "" and "pink") when the
        // intent has no extras at all.
        if (extras != null) {

            mGroup = (Group) intent.getSerializableExtra(EXTRA_SELECTED_GROUP);
            mGroupId = extras.getLong(EXTRA_SELECTED_GROUP_ID, -1);
            mGroupName = extras.getString(EXTRA_SELECTED_GROUP_NAME, "");
            mGroupColor = extras.getString(EXTRA_SELECTED_GROUP_COLOR, "pink");

            mSection = (Section) intent.getSerializableExtra("extra_key_selected_section");
            mSectionId = extras.getLong("extra_key_selected_section_id", -1);
            mSectionName = extras.getString("extra_key_selected_section_name", "");
            mSectionColor = extras.getString("extra_key_selected_section_color", "pink");
        }

        activity.setTitle(mGroupName);

        // The first load; its result is shown only in LoadList.onPostExecute.
        createList(null);
        //reset data changed flag
        ListAppsActivity.dataChanged = false;
    }

    /**
     * Starts a new LoadList; all callers in this class pass null.
     */
    public void createList(String keyword) {
        new LoadList(keyword).execute();
    }

    /**
     * Reuses one ProgressDialog across loads and makes it non-cancelable, so the user waits until
     * onPostExecute hides it; any exception from showing it is printed and not thrown.
     */
    public void setProgressDialog(boolean show){
        //Show progressBar dialog
        try {
            if(show){

                if(pDialog==null){
                    pDialog = new ProgressDialog(activity);
                }

                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
            else{
                dismissProgressDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only dismisses a dialog that exists and is showing, so it is harmless to call repeatedly or
     * before any load.
     */
    public void dismissProgressDialog(){
        try {
            if(pDialog!=null && pDialog.isShowing()){
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the dialog when the activity stops, even if a load has not finished yet.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver, clears the static sorting state and closes the DAO.
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            //back key leaves sorting mode or closes the activity
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back key, so the system's own back handling never
                // runs.
                onKeyDownAction();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * In sorting mode back only leaves that mode and redraws the list; a second press then
     * finishes the activity.
     */
    public void onKeyDownAction() {

        if(sortingContext){
            releaseSortingContext();
            refreshList();

            if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
        } else{
            finish();
        }

    }

    private void initViews() {
        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
        lEmptyListTemplates = findViewById(R.id.lEmptyListTemplates);

        lTemplates.setOnItemClickListener(this);
        lTemplates.setOnItemLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen set this flag after changing data, so the list is loaded again; the flag
        // is then handed on to this class's own dataChanged.
        if (ListAppsActivity.dataChanged) {
            reloadList();
            //reset data changed flag
            ListAppsActivity.dataChanged = false;
            //set data changed flag
            dataChanged = true;
        }
        // Redraws rows even without a reload, so state changed while the activity was paused, such
        // as sorting selections, is shown.
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_list_favorites, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle=new Bundle();

        int itemId = item.getItemId();

        //Back button
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.add) {
            //create new favorite
            bundle.putSerializable(EXTRA_SELECTED_GROUP, mGroup);
            bundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            bundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            bundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);

            bundle.putSerializable("extra_key_selected_section", mSection);
            bundle.putLong("extra_key_selected_section_id", mSectionId);
            bundle.putString("extra_key_selected_section_name", mSectionName);
            bundle.putString("extra_key_selected_section_color", mSectionColor);

            // Passes the current count and the index of the last row so the next screen can place
            // new entries after them; for an empty list both are 0.
            bundle.putInt(EXTRA_LIST_SIZE, mListTemplates != null ? mListTemplates.size() : 0);
            bundle.putLong(EXTRA_LIST_INDEX, getLastListIndex(mListTemplates));

            Globals.startGenericActivity(activity, bundle,
                    Intent.FLAG_ACTIVITY_NEW_TASK, ListAppsActivity.class);

        } else if (itemId == R.id.sort) {

            // Sorting needs at least two entries; pressing sort again while sorting is on turns it
            // off and clears any selection.
            if (mListTemplates != null && mListTemplates.size() > 1) {
                //reverse sorting state
                sortingContext = !sortingContext;

                if (sortingContext) {
                    //show instruction
                    Globals.showToastMessage(Globals.getStringFromResources(
                            R.string.select_item_to_move, activity), activity);
                } else {
                    //reset variables
                    releaseSortingContextResources();
                }
                refreshList();

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

            } else {
                //show warning
                Globals.showToastMessage(Globals.getStringFromResources(
                        R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }
        } else if (itemId == R.id.refresh) {
            //refresh favorites
            reloadList();
        }  else if (itemId == R.id.deleteAll) {
            showDialogConfirmation(new Runnable() {
                @Override
                public void run() {
                    disableAllServices(); //disable all services
                }
            }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_favorites_confirmation));
        }

        // Returns false for every item, including ones handled above.
        return false;
    }

    /**
     * Clearing the list the adapter holds and notifying first stops stale rows from showing while
     * the new load runs.
     */
    private void reloadList() {
        mListTemplates.clear();
        mAdapter.notifyDataSetChanged();
        createList(null);
    }

    private void disableAllServices() {
        // The count is checked per section and group; when nothing is enabled only a message is
        // shown and nothing is written.
        if (mTemplateDao.getEnabledTemplatesCount(mSectionId, mGroupId) == 0) {
            Toast.makeText(activity, res.getString(R.string.no_data), Toast.LENGTH_LONG).show();
        } else {

            //disable all services for this group
            mTemplateDao.updateAllTemplates(0, "status", mSectionId, mGroupId);
            Toast.makeText(activity, res.getString(R.string.favorites_deleted), Toast.LENGTH_LONG).show();

            reloadList(); //always reload list after an update

            dataChanged=true;
        }
    }

    //Start premium activity
    public void startPremiumActivity(String premium_title, String premium_message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", premium_title);
        bundle.putString("PREMIUM_MESSAGE", premium_message);

        Globals.startGenericActivity(activity, bundle,
                Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Shows the empty view when the list is null or empty and the list view otherwise; the two are
     * never visible together.
     */
    public void refreshList() {
        boolean emptyList = false;

        if (mListTemplates == null || mListTemplates.isEmpty()) {
            emptyList = true;
        }

        lEmptyListTemplates.setVisibility(emptyList ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(emptyList ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final Template clickedTemplate = mAdapter.getItem(position);

        //switch status between enabled (1) and disabled (0)
        int newStatus=clickedTemplate.getStatus() == 1 ? 0 : 1;

        // Counted before the change, so a non-premium user with 9 enabled may enable a tenth,
        // while with 10 the premium screen opens instead.
        int templateCounts=mTemplateDao.getEnabledTemplatesCount(mSectionId, mGroupId);

        //check for max services amount
        if (newStatus==1 && !Globals.isPremiumUser(activity)
                && templateCounts >= 10) {
            //more favorites are available only for premium users
            startPremiumActivity(res.getString(R.string.unlimited_services),
                    res.getString(R.string.unlimited_services_detail));
        } else if (newStatus==1) { //add app to favorites

            setPackageStatus(clickedTemplate, newStatus, res.getString(R.string.favorite_added_successfully));

        } else {
            //show dialog confirmation
            //disable favorite once confirmed
            showDialogConfirmation(new Runnable() {
                public void run() {
                    setPackageStatus(clickedTemplate, 0,
                            res.getString(R.string.favorite_deleted_successfully));
                }
            }, res.getString(R.string.delete), res.getString(R.string.delete_favorite_confirmation));

        }
    }

    /**
     * Writes the new value to the "status" column for this template id and group, then reloads
     * because a template whose status becomes 0 leaves this list.
     */
    private void setPackageStatus(Template template, int newStatus, String message) {
        //update favorite status of the package
        mTemplateDao.updateTemplate(newStatus,
                template.get_id(), "status", mGroupId);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        reloadList(); //always reload list after an update

        dataChanged = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //open clicked app
        final Template item = mAdapter.getItem(position);

        //check if app is installed
        if (AppHelper.isPackageInstalled(item.getPackage_name(), getPackageManager()))
            Globals.openApp(activity, item.getPackage_name());
        else {
            // When the package is not installed, its store page is opened by package name instead.
            Globals.startExternalActivity("market://details?id="
                    + item.getPackage_name(), Intent.ACTION_VIEW, activity);
        }

        return true;
    }

    @Override
    public void releaseResources() {

        // The sorting fields are static and would outlive this activity if not reset here.
        releaseSortingContext();

        //Unregister broadcast receiver
        try {
            // The exception is caught so that the DAO below is still closed when unregistering
            // fails.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //release databases
        mTemplateDao.close();
    }

    /**
     * Clears only the two selections; sorting mode itself stays on.
     */
    public void releaseSortingContextResources(){
        templateToMove = null;
        templateToReorder = null;
    }

    /**
     * Clears the selections and leaves sorting mode.
     */
    public void releaseSortingContext(){
        //reset variables
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Writes a new position for every row of the current list, not just the two selected ones, and
     * returns true only when those writes ran without an exception; it returns false for fewer
     * than two rows, a missing selection or equal positions.
     */
    public boolean sortItems(Template templateToMove, Template templateToReorder) {
        try {
            boolean sortingDone = false;

            if (mListTemplates != null && mListTemplates.size() > 1 && templateToMove != null
                    && templateToReorder != null) {

                //position taken by the moved item and position the target item shifts to
                long newPosition = templateToReorder.getPosition();
                long targetPosition;

                // Example: moving from position 1 to the row at 4 gives newPosition 4 and
                // targetPosition 3; moving from 5 to the row at 2 gives newPosition 2 and
                // targetPosition 3, so the target row moves away from the moved row's new slot.
                if (templateToMove.getPosition() < templateToReorder.getPosition()) {
                    targetPosition = newPosition - 1;
                } else if (templateToMove.getPosition() > templateToReorder.getPosition()) {
                    targetPosition = newPosition + 1;
                } else {
                    //do nothing
                    return false;
                }

                // Numbering of the other rows starts at 0 and is passed through
                // SortingHelper.getNewPosition together with the two fixed slots.
                long walkingPosition = 0;
                for (int j = 0; j < mListTemplates.size(); j++) {
                    Template item = mListTemplates.get(j);

                    if (item.get_id() == templateToMove.get_id()) {
                        //save new position at selected item position
                        mTemplateDao.updateTemplate(newPosition,
                                item.get_id(), "position", mGroupId);
                    } else if (item.get_id() == templateToReorder.get_id()) {
                        //save new position at target item position
                        mTemplateDao.updateTemplate(targetPosition,
                                item.get_id(), "position", mGroupId);
                    } else {
                        // walkingPosition advances only for rows that are neither the moved nor the
                        // target item, so those rows are numbered in list order around the two
                        // fixed slots.
                        walkingPosition = SortingHelper.getNewPosition(walkingPosition, newPosition,
                                targetPosition);

                        //update with new position
                        mTemplateDao.updateTemplate(walkingPosition,
                                item.get_id(), "position", mGroupId);

                        //increment for next iteration
                        walkingPosition++;
                    }

                }
                // Any exception thrown by a write above skips this line and makes the method
                // return false, even if some rows were already written.
                sortingDone = true;
            }

            return sortingDone;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the index of the last row plus one, so a list whose last row has index 7 gives 8;
     * null, empty or a failing read gives 0.
     */
    public static long getNextListIndex(List<Template> templates){
        long nextListIndex=0;
        try {
            if(templates!=null && templates.size()>0){
                nextListIndex = templates.get(templates.size() - 1).getIndex()+1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nextListIndex;
    }

    /**
     * Same as getNextListIndex without the increment: index 7 gives 7, and null or empty gives 0.
     */
    public static long getLastListIndex(List<Template> templates){
        long lastListIndex=0;
        try {
            if(templates!=null && templates.size()>0){
                lastListIndex = templates.get(templates.size() - 1).getIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastListIndex;
    }

    /**
     * The load runs in doInBackground and the result is shown in onPostExecute; the progress
     * dialog is open for the whole time in between.
     */
    class LoadList extends AsyncTask<Long, String, String> {
        String keyword;

        public LoadList() {}

        public LoadList(String keyword){
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show progressBar dialog
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... args) {

            try {
                // If the DAO call below throws, the list is left as this new empty list instead of
                // the previous one.
                mListTemplates = new ArrayList<>();

                // This assigns a new list object to the static field, so the adapter built in
                // onCreate keeps the old list. onPostExecute must therefore build a new adapter.
                mListTemplates = mTemplateDao.getAllEnabledTemplates(activity, mGroupId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // A new adapter is needed because doInBackground put a new list object in the static
            // field.
            mAdapter = new ListTemplatesAdapter(activity, mListTemplates);
            lTemplates.setAdapter(mAdapter);

            refreshList();

            // With two or more rows sorting mode stays on and only old selections are dropped;
            // with fewer it cannot continue, so the mode ends.
            if (mListTemplates != null && mListTemplates.size() > 1) {
                //reset sorting variable
                releaseSortingContextResources();
            } else {
                //reset sorting variable and context
                releaseSortingContext();
            }

            setProgressDialog(false);
        }

    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // A null action would make this string switch throw, which the catch below absorbs
                // along with any other failure.
                switch (intent.getAction()) {
                    case "com.belrorio.appdrawerpro.TEMPLATES_SORTING_CHANGED":

                        // After a successful reorder only the selections are cleared, so sorting
                        // mode stays on for the next move.
                        if (sortItems(templateToMove, templateToReorder)) {
                            releaseSortingContextResources();
                            reloadList();
                            //set data changed flag
                            dataChanged = true;
                        } else {
                            //item can not be moved
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error,
                                    activity), activity);
                        }
                        break;

                    case "com.belrorio.appdrawerpro.TEMPLATE_TO_MOVE_SELECTED":
                        // Redraws the list so the selected item can be shown, then asks the user
                        // for the new position.
                        refreshList();

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        //select new position message
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position,
                                activity), activity);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds and shows a dialog whose yes button runs okRunnable, when not null, before
     * dismissing, and whose no button only dismisses.
     */
    private void showDialogConfirmation(final Runnable okRunnable, String message_title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(message_title);
        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, run the action and close
                        if (okRunnable != null) {
                            okRunnable.run();
                        }

                        dialog.dismiss();

                    }
                })
                .setNeutralButton(android.R.string.no,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

}
