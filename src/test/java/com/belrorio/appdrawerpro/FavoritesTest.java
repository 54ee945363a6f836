/*
 * setUpGroup stores a Work section whose group Tools holds installed, enabled apps App0, App1 and
 * so on at indexes 0, 1, up to N-1, and a group Games holding one app, Other. Tests open
 * ListFavoritesActivity either from the first drawer's Edit button or from the first row of
 * ListGroupsActivity, then act on rows and menu items. shown() gives the names in screen order and
 * stored() gives the database view as name:index pairs, so each step can be checked on both sides.
 * The sort test traces how indexes are renumbered when one row is moved onto another.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.model.Template;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 11: the favorites of a group (ListFavoritesActivity), reached from a drawer's Edit button
 * in MainActivity or from a group row in ListGroupsActivity.
 */
public class FavoritesTest extends AppTestBase {

    private Section mSection;
    private Group mGroup;
    private Group mOtherGroup;

    /** A section with group "Tools" holding apps App0.. at positions 0.., and one other group. */
    private void setUpGroup(int apps) {
        // setUpGroup must run before any helper that opens screens, since those helpers read
        // mSection and mGroup.
        mSection = new SectionDAO(app).createSection("Work", "", "pink", 0, "");
        GroupDAO groupDao = new GroupDAO(app);
        mGroup = groupDao.createGroup("Tools", "", "blue", 0, "", mSection.getId());
        mOtherGroup = groupDao.createGroup("Games", "", "red", 1, "", mSection.getId());
        TemplateDAO templateDao = new TemplateDAO(app);
        for (int i = 0; i < apps; i++) {
            installApp("com.fav.app" + i, "App" + i);
            templateDao.createTemplate("com.fav.app" + i, 1, i, 0, "App" + i, mGroup.getId(), mSection.getId());
        }
        // Other sits in Games so deleteAll on Tools can be shown to leave another group's rows
        // untouched.
        installApp("com.fav.other", "Other");
        templateDao.createTemplate("com.fav.other", 1, 0, 0, "Other", mOtherGroup.getId(), mSection.getId());
    }

    /** Launcher -> tap the section -> MainActivity. */
    private MainActivity openSection() {
        ListSectionsActivity sections = launch();
        latestDialog().dismiss(); // consent
        ListView list = sections.findViewById(R.id.lSections);
        list.performItemClick(rows(list).get(0), 0, mSection.getId());
        return openNext();
    }

    /** The Edit button in the first drawer row of MainActivity. */
    private ListFavoritesActivity openFromDrawer() {
        MainActivity main = openSection();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches the Edit label's text; the click goes to the label's
        // parent, the button.
        rows((ListView) main.findViewById(R.id.lGroups)).get(0)
                .findViewsWithText(found, text(R.string.edit), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        return openNext();
    }

    /** MainActivity menu editGroups -> tap the first group in ListGroupsActivity. */
    private ListFavoritesActivity openFromGroups() {
        menu(openSection(), R.id.editGroups);
        ListGroupsActivity groups = openNext();
        ListView list = groups.findViewById(R.id.lGroups);
        // The item id passed is Tools' group id.
        list.performItemClick(rows(list).get(0), 0, mGroup.getId());
        return openNext();
    }

    private List<View> rows(ListFavoritesActivity activity) {
        return rows((ListView) activity.findViewById(R.id.lTemplates));
    }

    private String shown(ListFavoritesActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return String.join(" ", names);
    }

    /** Enabled apps of a group as stored: "App1:0 App2:1". */
    private String stored(Group group) {
        List<String> items = new ArrayList<>();
        // A fresh TemplateDAO is used on each call, so the result reflects what the screen has
        // written.
        for (Template t : new TemplateDAO(app).getAllEnabledTemplates(app, group.getId())) {
            items.add(t.getApp_name() + ":" + t.getIndex());
        }
        return String.join(" ", items);
    }

    private void click(ListFavoritesActivity activity, int row) {
        ListView list = activity.findViewById(R.id.lTemplates);
        list.performItemClick(rows(list).get(row), row, list.getItemIdAtPosition(row));
        idle();
    }

    private void longClick(ListFavoritesActivity activity, int row) {
        ListView list = activity.findViewById(R.id.lTemplates);
        // The long-click listener is called directly with the laid-out row view and its position.
        list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(row), row, list.getItemIdAtPosition(row));
    }

    @Test
    public void reopenedWhileItsAppsLoad() {
        setUpGroup(2);
        Intent tools = openFromDrawer().getIntent();
        // A second visit shows the rows of the first until its own load is posted.
        ListFavoritesActivity again = openPending(tools, ListFavoritesActivity.class).get();
        // Both before and after idle() runs the second visit's load, the same two apps are shown.
        assertEquals("App0 App1", shown(again));
        idle();
        assertEquals("App0 App1", shown(again));
    }

    private void sortButton(ListFavoritesActivity activity, int row) {
        rows(activity).get(row).findViewById(R.id.sort).performClick();
        idle();
    }

    @Test
    public void showsDisablesAndLaunchesTheGroupsApps() {
        setUpGroup(3);
        ListFavoritesActivity favorites = openFromDrawer();

        assertEquals("Tools", favorites.getTitle().toString());
        assertEquals("App0 App1 App2", shown(favorites));

        // Tap asks first; only the positive button disables.
        click(favorites, 0);
        // decline leaves every row enabled with its index unchanged.
        decline();
        assertEquals("App0:0 App1:1 App2:2", stored(mGroup));
        click(favorites, 0);
        confirm();
        assertEquals(text(R.string.favorite_deleted_successfully), toast());
        // Disabling App0 does not renumber the rest: App1 and App2 keep indexes 1 and 2.
        assertEquals("App1:1 App2:2", stored(mGroup));
        assertEquals("App1 App2", shown(favorites));

        // Add opens the apps list for this group; an app enabled there comes back last.
        installApp("com.fav.late", "Late");
        menu(favorites, R.id.add);
        ListAppsActivity apps = openNext();
        assertEquals("Tools", apps.getTitle().toString());
        ListView list = apps.findViewById(R.id.lTemplates);
        List<View> appRows = rows(list);
        for (int i = 0; i < appRows.size(); i++) {
            if ("Late".contentEquals(((TextView) appRows.get(i).findViewById(R.id.name)).getText())) {
                list.performItemClick(appRows.get(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Finishing the apps screen and restarting favorites makes it reload; Late gets index 3,
        // after App2:2, though only two other apps are enabled.
        apps.finish();
        returnTo(favorites);
        assertEquals("App1:1 App2:2 Late:3", stored(mGroup));
        assertEquals("App1 App2 Late", shown(favorites));

        // Long press launches an installed app, or opens the store page of a removed one.
        longClick(favorites, 0);
        assertEquals("com.fav.app1", nextStarted().getComponent().getPackageName());
        // Once App2 is uninstalled, the same long press opens a view intent for its store page
        // instead.
        uninstallApp("com.fav.app2");
        longClick(favorites, 1);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fav.app2", store.getDataString());
    }

    @Test
    public void sortsThroughTheRowsSortButtons() {
        setUpGroup(5);
        ListFavoritesActivity favorites = openFromGroups();
        assertEquals("App0 App1 App2 App3 App4", shown(favorites));

        // The sort menu item starts sort mode; the first sort-button tap selects a row and a
        // second tap on the same row is refused.
        menu(favorites, R.id.sort);
        assertEquals(text(R.string.select_item_to_move), toast());
        sortButton(favorites, 0);
        assertEquals(text(R.string.select_new_position), toast());
        sortButton(favorites, 0);
        assertEquals(text(R.string.select_different_position), toast());
        // A moved onto D: B0 C1 D2 A3 E4.
        sortButton(favorites, 3);
        assertEquals("App1:0 App2:1 App3:2 App0:3 App4:4", stored(mGroup));
        assertEquals("App1 App2 App3 App0 App4", shown(favorites));
        // Still sorting: E moved up onto B.
        sortButton(favorites, 4);
        sortButton(favorites, 0);
        assertEquals("App4:0 App1:1 App2:2 App3:3 App0:4", stored(mGroup));
        assertEquals("App4 App1 App2 App3 App0", shown(favorites));

        // Back leaves sorting and stays on the screen.
        favorites.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(favorites.isFinishing());
        // Leaving sort mode hides each row's sort button again.
        assertEquals(View.GONE, rows(favorites).get(0).findViewById(R.id.sort).getVisibility());
    }

    @Test
    public void refreshesAndDeletesAllAfterConfirm() {
        setUpGroup(2);
        ListFavoritesActivity favorites = openFromDrawer();

        installApp("com.fav.late", "Late");
        // A row written straight to the database is shown only after the refresh menu item.
        new TemplateDAO(app).createTemplate("com.fav.late", 1, 2, 0, "Late", mGroup.getId(), mSection.getId());
        menu(favorites, R.id.refresh);
        assertEquals("App0 App1 Late", shown(favorites));

        menu(favorites, R.id.deleteAll);
        decline();
        assertEquals("App0 App1 Late", shown(favorites));
        menu(favorites, R.id.deleteAll);
        confirm();
        assertEquals(text(R.string.favorites_deleted), toast());
        // Only Tools loses its apps; Games keeps Other at index 0.
        assertEquals("", stored(mGroup));
        assertEquals("Other:0", stored(mOtherGroup));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.lEmptyListTemplates).getVisibility());

        // With Tools empty, deleteAll shows no_data after confirming, and sort refuses with
        // not_enough_entries_to_enable_sorting.
        menu(favorites, R.id.deleteAll);
        confirm();
        assertEquals(text(R.string.no_data), toast());
        menu(favorites, R.id.sort);
        assertEquals(text(R.string.not_enough_entries_to_enable_sorting), toast());
    }
}
