/*
 * Lists the groups of one section, read from GroupDAO by section id, and lets the user open,
 * delete, add and reorder them. A tap opens either the favorites screen or the apps screen
 * depending on the group's template count, a long press asks before deleting, and the toolbar menu
 * toggles sorting, deletes all groups or opens the add-group screen. Sorting is a two-step mode
 * held in public static fields: sortingContext turns it on, while groupToMove and groupToReorder
 * are read by this class but only ever cleared here. Two broadcasts handled by the inner Receiver
 * drive the steps: one redraws the rows and prompts for a target, the other runs sortItems and
 * reloads. Static dataChanged flags shared with ListFavoritesActivity and ListAppsActivity tell
 * each screen when another one has changed the stored data.
 */
package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.adapter.ListGroupsAdapter;
import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.Globals;
import com.belrorio.appdrawerpro.util.SortingHelper;

import java.util.List;

public class ListGroupsActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    public static final String EXTRA_NEW_GROUP = "extra_key_new_group";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_GROUP = "group";
    public static final String EXTRA_SELECTED_SECTION_COLOR = "extra_key_selected_section_color";
    public static final String EXTRA_SELECTED_SECTION_NAME = "extra_key_selected_section_name";
    public static final String EXTRA_SELECTED_SECTION_ID = "extra_key_selected_section_id";
    public static final String EXTRA_SELECTED_SECTION = "extra_key_selected_section";
    public static final String TAG = "ListGroupsActivity";
    /**
     * True while sorting mode is on. It is toggled from the menu and turned off by the back key,
     * by deletions that leave fewer than two groups, and on destroy; being static, it outlives any
     * single instance.
     */
    public static boolean sortingContext;
    /**
     * Destination of a move: sortItems gives this group's stored position to groupToMove.
     */
    public static Group groupToReorder;
    public static Group groupToMove;
    /**
     * Set to true here whenever the groups of this section are reloaded or deleted.
     */
    public static boolean dataChanged;
    /**
     * Latest created instance, used as the context for toasts and for starting other screens. It
     * is cleared in releaseResources only if it still points at the instance being destroyed.
     */
    public static Activity activity;
    Resources res;
    private BroadcastReceiver notificationReceiver;
    private Section mSection = null;
    /**
     * -1 and the name and color defaults below stay in effect when the launching intent carries no
     * extras.
     */
    private long mSectionId = -1;
    private String mSectionName = "";
    private String mSectionColor = "pink";
    private TextView tEmptyListGroups;
    private ListGroupsAdapter mAdapter;
    private List<Group> mListGroups;
    private List<Template> mListTemplates;
    private GroupDAO mGroupDao;
    private SectionDAO mSectionDao;
    private TemplateDAO mTemplateDao;
    private ListView lGroups;
    /**
     * Group id taken from EXTRA_NEW_GROUP in onNewIntent; -1 means no group was reported.
     */
    private long updatedGroup = -1;
    private Toolbar tTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver reacts only to the two sorting actions named in the filter.
        notificationReceiver = new Receiver();
        IntentFilter filter = new IntentFilter("com.belrorio.appdrawerpro.GROUPS_SORTING_CHANGED");
        filter.addAction("com.belrorio.appdrawerpro.GROUP_TO_MOVE_SELECTED");
        Globals.registerAppReceiver(this, notificationReceiver, filter);

        setContentView(R.layout.activity_list_groups);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        res = getResources();

        activity = this;

        mSectionDao = new SectionDAO(this);
        mGroupDao = new GroupDAO(this);
        mTemplateDao = new TemplateDAO(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Read with getSerializableExtra, so mSection stays null if the extra is absent even
            // when other extras exist.
            mSection = (Section) intent.getSerializableExtra(EXTRA_SELECTED_SECTION);
            mSectionId = extras.getLong(EXTRA_SELECTED_SECTION_ID, -1);
            mSectionName = extras.getString(EXTRA_SELECTED_SECTION_NAME, "");
            mSectionColor = extras.getString(EXTRA_SELECTED_SECTION_COLOR, "pink");
        }

        // initViews must run before createList, which sets the adapter on lGroups and toggles the
        // empty view.
        initViews();
        createList();

        // Clearing these flags here stops the onResume that follows onCreate from loading the list
        // a second time.
        ListFavoritesActivity.dataChanged = false;
        ListAppsActivity.dataChanged = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed: in sorting mode it leaves sorting and redraws, otherwise it closes
            // the screen.
            case KeyEvent.KEYCODE_BACK: {
                onKeyDownAction();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        if (ListGroupsActivity.sortingContext) {
            releaseSortingContext();
            refreshList();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);

        lGroups.setOnItemClickListener(this);
        lGroups.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A reused instance reloads only when a group id other than -1 arrives; other extras
            // are ignored.
            updatedGroup = extras.getLong(EXTRA_NEW_GROUP, -1);
            if (updatedGroup != -1) {
                createList();
                dataChanged = true;
            }
        }
    }

    public void createList() {
        // Each call builds a new adapter over a fresh list filtered by mSectionId, rather than
        // updating the old one.
        mListGroups = mGroupDao.getAllGroups(mSectionDao, mSectionId);

        mAdapter = new ListGroupsAdapter(this, mListGroups, mGroupDao);
        lGroups.setAdapter(mAdapter);

        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Another screen changed stored data, so the groups are reloaded and those flags are
        // consumed.
        if (ListFavoritesActivity.dataChanged || ListAppsActivity.dataChanged) {
            createList();
            ListFavoritesActivity.dataChanged = false;
            ListAppsActivity.dataChanged = false;
            dataChanged = true;
        }

        // Rows are redrawn on every resume, even without a reload.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_groups, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();

        int id = item.getItemId();

        // Home closes the screen even in sorting mode; releaseResources clears the sorting state
        // on destroy.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.sortGroups) {
            // Sorting needs at least two groups; with one or none only a toast is shown and the
            // mode stays as it was.
            if (mListGroups != null && mListGroups.size() > 1) {
                sortingContext = !sortingContext;
                // Turning sorting off discards any half-picked groups; turning it on prompts the
                // user to pick a group.
                if (!sortingContext) {
                    releaseSortingContextResources();
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, ListGroupsActivity.activity), activity);
                }
                refreshList();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, ListGroupsActivity.activity), activity);
            }
        } else if (id == R.id.deleteAllGroups) {
            showDialogConfirmation(new Runnable() {
                                       @Override
                                       public void run() {
                                           deleteAllGroups();
                                       }
                                   }, res.getString(R.string.delete_all),
                    res.getString(R.string.delete_all_groups_confirmation));
        } else if (id == R.id.addGroup) {
            boolean isPremium = Globals.isPremiumUser(activity);

            // free users are limited to 6 groups
            if (!isPremium && mListGroups != null && mListGroups.size() >= 6) {
                startPremiumActivity(res.getString(R.string.unlimited_services),
                        res.getString(R.string.unlimited_groups_detail));

                return false;
            }

            bundle.putSerializable(EXTRA_SELECTED_SECTION, mSection);
            bundle.putLong(EXTRA_SELECTED_SECTION_ID, mSectionId);
            bundle.putString(EXTRA_SELECTED_SECTION_NAME, mSectionName);
            bundle.putString(EXTRA_SELECTED_SECTION_COLOR, mSectionColor);
            bundle.putInt(EXTRA_LIST_SIZE, mListGroups != null ? mListGroups.size() : 0);
            // Index for the new group: the last listed group's index plus one, or 0 for an empty
            // list.
            bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGroups));

            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);
        }

        return false;
    }

    public void startPremiumActivity(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        // The premium screen takes its title and message from the PREMIUM_TITLE and
        // PREMIUM_MESSAGE extras.
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void refreshList() {
        // Only switches between the list and the empty-state text; it does not reload data, so
        // callers pair it with createList or notifyDataSetChanged.
        boolean showEmpty = (mListGroups == null) || mListGroups.isEmpty();

        tEmptyListGroups.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        lGroups.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The bundle passes the chosen group and the current section, so the next screen knows
        // both.
        Group clickedGroup = mAdapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_key_selected_group", clickedGroup);
        bundle.putLong("extra_key_selected_group_id", clickedGroup.getId());
        bundle.putString("extra_key_selected_group_name", clickedGroup.getName());
        bundle.putString("extra_key_selected_group_color", clickedGroup.getColor());

        bundle.putSerializable(EXTRA_SELECTED_SECTION, mSection);
        bundle.putLong(EXTRA_SELECTED_SECTION_ID, mSectionId);
        bundle.putString(EXTRA_SELECTED_SECTION_NAME, mSectionName);
        bundle.putString(EXTRA_SELECTED_SECTION_COLOR, mSectionColor);

        Intent intent;
        // Groups with at least one template open the favorites screen; groups with none open the
        // apps screen.
        if (clickedGroup.getNoTemplates() > 0) {
            intent = new Intent(ListGroupsActivity.this, ListFavoritesActivity.class);
        } else {
            intent = new Intent(ListGroupsActivity.this, ListAppsActivity.class);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Deletion runs only if the user confirms, with the group's name shown as the message.
        // Returning true consumes the long press, so onItemClick does not also fire.
        final Group clickedGroup = mAdapter.getItem(position);

        showDialogConfirmation(new Runnable() {
            @Override
            public void run() {
                deleteGroup(clickedGroup);
            }
        }, res.getString(R.string.delete), clickedGroup.getName());

        return true;
    }

    /**
     * The group is removed from the database and from the in-memory list through List.remove,
     * which matches by equals, then the adapter is given the updated list.
     */
    private void deleteGroup(Group group) {
        if (mGroupDao != null) {
            mGroupDao.deleteGroup(group);
            mListGroups.remove(group);
            refreshList();
            mAdapter.setItems(mListGroups);
            // With two or more groups left only the picked groups are dropped and sorting stays
            // on; otherwise sorting is turned off because it needs two entries.
            if (mListGroups != null && mListGroups.size() > 1) {
                releaseSortingContextResources();
            } else {
                releaseSortingContext();
            }
            mAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
            dataChanged = true;
        }
    }

    private void deleteAllGroups() {
        // Does nothing on an empty or null list; otherwise deletes every group of this section by
        // id and clears the list in place.
        if (mListGroups != null && !mListGroups.isEmpty()) {
            mGroupDao.deleteAllGroups(mSectionId);
            mListGroups.clear();
            refreshList();
            mAdapter.setItems(mListGroups);
            releaseSortingContext();
            mAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
            dataChanged = true;
        }
    }

    @Override
    public void releaseResources() {
        releaseSortingContext();

        // Any exception from unregistering is printed so that the DAOs below still get closed.
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mSectionDao.close();
        mGroupDao.close();
        mTemplateDao.close();

        // Lets the destroyed screen be freed, unless a newer instance already took its place.
        if (activity == this) {
            activity = null;
        }
    }

    public void releaseSortingContextResources() {
        groupToMove = null;
        groupToReorder = null;
    }

    /**
     * Clears the picked groups and ends sorting mode.
     */
    public void releaseSortingContext() {
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Rewrites the stored positions of every group so that groupToReorder's slot goes to
     * groupToMove. Only the database is updated, so callers must reload the list afterwards.
     * Returns false when either group is null, when there are fewer than two groups, when both
     * have the same position, or when an exception is thrown.
     */
    public boolean sortItems(Group groupToMove, Group groupToReorder) {
        // Example with move at position 3 and destination at 1: the moved group is written at 1
        // and the destination at 2. With move at 0 and destination at 3, they get 3 and 2. Every
        // other group gets a position from SortingHelper.getNewPosition, and the next one starts
        // from that result plus one, so the numbering follows the iteration order of mListGroups.
        boolean success = false;
        try {
            //if there's none or only one group available to reorder, exit
            if (mListGroups != null && mListGroups.size() > 1 && groupToMove != null && groupToReorder != null) {
                long currentItemPosition = groupToReorder.getPosition();
                long newItemPosition = currentItemPosition;
                long resortingPosition = 0;

                //if item dropped into lower position, shuffle latest items up
                if (groupToMove.getPosition() < groupToReorder.getPosition()) {
                    newItemPosition = currentItemPosition - 1;
                }
                //if item dropped into upper position, shuffle latest items down
                else if (groupToMove.getPosition() > groupToReorder.getPosition()) {
                    newItemPosition = currentItemPosition + 1;
                } else {
                    // Equal positions mean there is nothing to move, so no row is written.
                    return false;
                }

                for (int i = 0; i < mListGroups.size(); i++) {
                    Group current = mListGroups.get(i);

                    if (current.getId() == groupToMove.getId()) {
                        //moved item takes the position of the destination item
                        mGroupDao.updateGroup(currentItemPosition, current.getId(), "position");
                    } else if (current.getId() == groupToReorder.getId()) {
                        //destination item is shifted next to the moved item
                        mGroupDao.updateGroup(newItemPosition, current.getId(), "position");
                    } else {
                        //remaining items are renumbered around the two reordered positions
                        long newPosition = SortingHelper.getNewPosition(
                                resortingPosition,
                                currentItemPosition,
                                newItemPosition);

                        mGroupDao.updateGroup(newPosition, current.getId(), "position");
                        resortingPosition = newPosition + 1;
                    }
                }

                success = true;
            } else {
                success = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * For example, if the last group's index is 4 the result is 5; a null or empty list gives 0.
     * An exception is printed and whatever value was reached so far is returned.
     */
    public static long getNextListIndex(List<Group> listGroups) {
        long nextIndex = 0;
        try {
            if (listGroups != null && listGroups.size() > 0) {
                nextIndex = listGroups.get(listGroups.size() - 1).getIndex();
                nextIndex++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return nextIndex;
    }

    /**
     * Yes runs the given action, if any, and then dismisses the dialog; the neutral No button only
     * dismisses it.
     */
    private void showDialogConfirmation(final Runnable userAnswerYes, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (userAnswerYes != null) {
                    userAnswerYes.run();
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the two sorting broadcasts on the main thread. A null action would make the string
     * switch throw, and the catch would print it.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                switch (action) {
                    case "com.belrorio.appdrawerpro.GROUPS_SORTING_CHANGED": {
                        // sortItems writes only to the database, so on success the picks are
                        // cleared and the list is rebuilt from the DAO while sorting mode stays
                        // on; on failure an error toast is shown and the picks are kept.
                        if (sortItems(groupToMove, groupToReorder)) {
                            releaseSortingContextResources();
                            createList();
                            dataChanged = true;
                        } else {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                    }
                    break;
                    case "com.belrorio.appdrawerpro.GROUP_TO_MOVE_SELECTED": {
                        // A group to move has been picked: the rows are redrawn and the user is
                        // asked to choose the new position.
                        refreshList();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                    }
                    break;
                    default: {
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
