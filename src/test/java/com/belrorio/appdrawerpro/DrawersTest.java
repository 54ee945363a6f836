/*
 * Each test stores sections Work and Home with groups Office and Spare in Work and Den in Home,
 * plus app rows for Office and Den, then opens Work from the launcher into MainActivity. The
 * drawer list (R.id.lGroups) is read by laying out its rows; each row has a title and a strip of
 * buttons, and the tests click those buttons and menu items and follow the screens they start.
 * Results are checked both on screen and through mGroups and mTemplates, which stay open for the
 * test.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Jobs 7 and 8: a section's drawers in MainActivity, and its menu (add group, refresh, delete all,
 * edit groups).
 */
public class DrawersTest extends AppTestBase {

    /**
     * mSectionId is Work and mOfficeId its first group, Office, which holds the app rows used by
     * the tests.
     */
    private long mSectionId;
    private long mOfficeId;
    private GroupDAO mGroups;
    private TemplateDAO mTemplates;

    @Before
    public void setUpSection() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        mGroups = new GroupDAO(app);
        mTemplates = new TemplateDAO(app);
        // Home and its group Den exist so that deleting Work's groups can be checked for leaving
        // another section's rows alone.
        mSectionId = new SectionDAO(app).createSection("Work", "", "pink", 0, "").getId();
        long home = new SectionDAO(app).createSection("Home", "", "pink", 1, "").getId();
        mOfficeId = mGroups.createGroup("Office", "", "pink", 0, "", mSectionId).getId();
        mGroups.createGroup("Spare", "", "pink", 1, "", mSectionId);
        long homeGroup = mGroups.createGroup("Den", "", "pink", 0, "", home).getId();
        // The second createTemplate argument is the enabled flag and the third the index; Mail and
        // Gone are enabled in Office, and Notes is disabled there.
        mTemplates.createTemplate("com.example.mail", 1, 0, 0, "Mail", mOfficeId, mSectionId);
        // com.example.gone is never installed, so its shortcut opens the store page rather than
        // the app.
        mTemplates.createTemplate("com.example.gone", 1, 1, 0, "Gone", mOfficeId, mSectionId);
        mTemplates.createTemplate("com.example.notes", 0, 2, 0, "Notes", mOfficeId, mSectionId);
        // Notes is enabled only in Den, in the other section, so Work's counts leave it out, and
        // after Work's groups are deleted one enabled Notes row remains.
        mTemplates.createTemplate("com.example.notes", 1, 0, 0, "Notes", homeGroup, home);
    }

    /** Taps the first section row of the launcher and opens the screen it starts. */
    private MainActivity openWork() {
        ListSectionsActivity sections = launch();
        latestDialog().dismiss();
        ListView list = sections.findViewById(R.id.lSections);
        // The item id passed to the click is the list's own id for row 0, so whatever the launcher
        // reads from it matches.
        list.performItemClick(rows(list).get(0), 0, list.getItemIdAtPosition(0));
        return openNext();
    }

    /** The buttons of a drawer row: app shortcuts, then Edit (if any app), then Add. */
    private ViewGroup strip(View row) {
        // R.id.hFavorites wraps a single container, and the buttons are that container's children.
        return (ViewGroup) ((ViewGroup) row.findViewById(R.id.hFavorites)).getChildAt(0);
    }

    private String rowTitle(View row) {
        return ((TextView) row.findViewById(R.id.tName)).getText().toString();
    }

    private List<View> drawers(MainActivity main) {
        return rows((ListView) main.findViewById(R.id.lGroups));
    }

    /** Menu addGroup, types the name in its dialog and presses OK. */
    private void nameGroup(MainActivity main, String name) {
        menu(main, R.id.addGroup);
        // The addGroup dialog puts its EditText as the first child of appcompat's custom frame.
        ViewGroup custom = latestDialog().findViewById(androidx.appcompat.R.id.custom);
        EditText input = (EditText) custom.getChildAt(0);
        input.setText(name);
        confirm();
    }

    @Test
    public void sectionShowsItsGroupsWithTheirApps() {
        MainActivity main = openWork();

        // The title counts enabled apps in this section: Mail and Gone; Office's Notes is disabled
        // and Den's belongs to Home.
        assertEquals("Work (2)", main.getTitle().toString());
        List<View> rows = drawers(main);
        assertEquals(2, rows.size());
        assertEquals("Office (2)", rowTitle(rows.get(0)));
        assertEquals("Spare (0)", rowTitle(rows.get(1)));
        ViewGroup office = strip(rows.get(0));
        assertEquals(4, office.getChildCount()); // Mail, Gone, Edit, Add
        assertEquals(1, strip(rows.get(1)).getChildCount()); // Add only

        office.getChildAt(0).performClick();
        assertEquals("com.example.mail", nextStarted().getComponent().getPackageName());
        // A long press opens the system app-details screen for the package, not the app itself.
        office.getChildAt(0).performLongClick();
        Intent info = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.mail", info.getDataString());
        office.getChildAt(1).performClick();
        assertEquals("market://details?id=com.example.gone", nextStarted().getDataString());

        // Edit lists the group's enabled apps.
        office.getChildAt(2).performClick();
        ListFavoritesActivity favorites = openNext();
        assertEquals("Office", favorites.getTitle().toString());
        assertEquals(2, ((ListView) favorites.findViewById(R.id.lTemplates)).getAdapter().getCount());

        // Add enables an app in this group of this section.
        office.getChildAt(3).performClick();
        ListAppsActivity apps = openNext();
        assertEquals("Office", apps.getTitle().toString());
        ListView list = apps.findViewById(R.id.lTemplates);
        List<View> appRows = rows(list);
        for (int i = 0; i < appRows.size(); i++) {
            Template row = (Template) list.getItemAtPosition(i);
            // Only a status 0 row is picked, so the tap enables the disabled Notes row rather than
            // the Notes row shown as enabled elsewhere.
            if (row.getStatus() == 0 && row.getPackage_name().equals("com.example.notes")) {
                list.performItemClick(appRows.get(i), i, list.getItemIdAtPosition(i));
                break;
            }
        }
        assertEquals(text(R.string.favorite_added_successfully), toast());
        List<Template> enabled = mTemplates.getAllEnabledTemplates(app, mOfficeId);
        // The newly enabled app comes last among Office's enabled rows, and enabledAppExists then
        // finds it for this section.
        assertEquals("com.example.notes", enabled.get(enabled.size() - 1).getPackage_name());
        assertTrue(mTemplates.enabledAppExists("com.example.notes", mSectionId));
        // Back on the drawers, the row shows the added app.
        returnTo(main);
        View notes = strip(drawers(main).get(0)).getChildAt(1);
        assertEquals("Notes", ((TextView) ((ViewGroup) notes).getChildAt(1)).getText().toString());
    }

    @Test
    public void menuAddsRefreshesAndDeletesGroups() {
        MainActivity main = openWork();

        // The new group is appended after Office and Spare, hence row 2.
        nameGroup(main, "Travel");
        assertNotEquals(-1, mGroups.groupExists("Travel", mSectionId));
        assertEquals("Travel (0)", rowTitle(drawers(main).get(2)));

        // A group stored behind the screen's back shows up only after the refresh menu item.
        mGroups.createGroup("Later", "", "pink", 5, "", mSectionId);
        menu(main, R.id.refresh);
        assertEquals(4, drawers(main).size());

        menu(main, R.id.editGroups);
        ListGroupsActivity groups = openNext();
        assertEquals(4, ((ListView) groups.findViewById(R.id.lGroups)).getAdapter().getCount());

        // Deleting all groups also clears Work's enabled apps and shows the empty view, while
        // Den's enabled Notes row is left.
        menu(main, R.id.deleteAllGroups);
        confirm();
        assertEquals(text(R.string.groups_deleted_successfully), toast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lEmptyListGroups).getVisibility());
        assertEquals(-1, mGroups.groupExists("Office", mSectionId));
        assertEquals(0, mTemplates.getEnabledTemplatesCount(mSectionId));
        assertEquals(1, mTemplates.getEnabledTemplatesCount("com.example.notes"));
        assertEquals("Work (0)", main.getTitle().toString());
    }

    @Test
    public void addGroupRefusesEmptyDuplicateAndSeventhForFreeUser() {
        MainActivity main = openWork();

        // An empty name adds no group; the row count check below covers both this and the
        // duplicate.
        nameGroup(main, "");
        nameGroup(main, "Office");
        assertEquals(text(R.string.group_already_exists), toast());
        assertEquals(2, drawers(main).size());

        menu(main, R.id.deleteAllGroups);
        decline();
        assertEquals(2, drawers(main).size());
        assertEquals(2, mTemplates.getEnabledTemplatesCount(mSectionId));

        // Four more groups bring Work to six, the free limit; the next addGroup starts
        // PremiumActivity and opens no dialog, so the latest dialog is still the last one shown.
        for (String name : new String[] {"C", "D", "E", "F"}) {
            nameGroup(main, name);
        }
        assertEquals(6, drawers(main).size());
        Dialog last = latestDialog();
        menu(main, R.id.addGroup);
        Intent premium = nextStarted();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(text(R.string.unlimited_services), premium.getStringExtra("PREMIUM_TITLE"));
        assertSame(last, latestDialog());

        // With the premium preference stored as true, a seventh group is added and no activity is
        // started.
        Globals.savePreferences("com.belrorio.appdrawerpro.inapp.premium", true, "inapp", app);
        nameGroup(main, "G");
        assertEquals(7, drawers(main).size());
        assertNull(nextStarted());
    }

    @Test
    public void reopenedOrLeftWhileTheGroupsLoad() {
        Intent work = openWork().getIntent();
        // A second visit shows the rows of the first until its own load is posted; laying them
        // out in between must not find them changed behind the list's back.
        ActivityController<MainActivity> again = openPending(work, MainActivity.class);
        assertEquals(2, drawers(again.get()).size());
        // Leaving before that load is posted must not crash when it comes.
        again.pause().stop().destroy();
        idle();
    }
}
