/*
 * Each test builds two installed apps and two sections, Work and Home, each holding one group,
 * then reaches ListAppsActivity the way a user does: launcher, section row, then the first drawer
 * row's Add button. The helpers read the list back by laying out its rows, taking names from
 * R.id.name and group labels from R.id.groupName. The stored result is checked through mTemplates,
 * which reads a group's enabled rows. mTemplates is opened in setUpData and closed in closeData,
 * so every test and helper shares one TemplateDAO.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Template;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 10: picking the apps of a group in ListAppsActivity, reached through the Add button of a
 * drawer row; and the installed-apps check that decides whether the stored list is reused.
 */
public class AppsTest extends AppTestBase {

    /**
     * Tools belongs to Work and Games to Home; openApps(0) lands on Tools, as the title check in
     * pickAppsForGroup confirms.
     */
    private long mWork, mTools, mHome, mGames;
    private TemplateDAO mTemplates;

    @Before
    public void setUpData() {
        // installApp also registers a launcher activity for each package, which is what lets the
        // long press in pickAppsForGroup start Maps.
        installApp("com.example.mail", "Mail");
        installApp("com.example.maps", "Maps");
        SectionDAO sections = new SectionDAO(app);
        GroupDAO groups = new GroupDAO(app);
        mWork = sections.createSection("Work", "", "pink", 0, "").getId();
        mTools = groups.createGroup("Tools", "", "pink", 0, "", mWork).getId();
        mHome = sections.createSection("Home", "", "blue", 1, "").getId();
        mGames = groups.createGroup("Games", "", "blue", 0, "", mHome).getId();
        // The section and group DAOs are only needed for setup, while mTemplates stays open until
        // closeData.
        sections.close();
        groups.close();
        mTemplates = new TemplateDAO(app);
    }

    @After
    public void closeData() {
        mTemplates.close();
    }

    @Test
    public void pickAppsForGroup() {
        // The tests expect Mail and Maps to be listed as soon as the screen opens, with no refresh
        // needed.
        ListAppsActivity apps = openApps(0);
        assertEquals("Tools", apps.getTitle().toString());
        assertTrue(names(apps).contains("Mail"));
        assertTrue(names(apps).contains("Maps"));

        // The first tap on a disabled app enables it in Tools at once, with no dialog; the second
        // tap below meets an enabled app.
        tap(apps, "Mail");
        assertEquals(text(R.string.favorite_added_successfully), toast());
        assertEquals("com.example.mail", enabled(mTools).get(0).getPackage_name());
        // Tapping an enabled app asks first; only the positive button disables it.
        tap(apps, "Mail");
        // decline presses the neutral button, which leaves the stored row enabled.
        decline();
        assertEquals(1, enabled(mTools).size());
        tap(apps, "Mail");
        confirm();
        assertEquals(text(R.string.favorite_deleted_successfully), toast());
        assertEquals(0, enabled(mTools).size());

        // Search: typing offers the matching names, the search button filters, cancel restores.
        AutoCompleteTextView search = apps.findViewById(R.id.eSetText);
        // A lowercase fragment is enough for the suggestion adapter to offer Maps first.
        search.setText("map");
        assertEquals("Maps", search.getAdapter().getItem(0));
        apps.findViewById(R.id.bSearchApp).performClick();
        idle();
        assertEquals(List.of("Maps"), names(apps));
        // The test presses cancel twice and only then expects the full list of three rows back.
        apps.findViewById(R.id.bCancelText).performClick();
        apps.findViewById(R.id.bCancelText).performClick();
        idle();
        assertEquals(3, names(apps).size());
        search.setText("Mail");
        // Picking the first suggestion is simulated by calling the listener directly with a null
        // parent and view, so the listener must filter using only the text already typed.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        assertEquals(List.of("Mail"), names(apps));
        // While a filter is active, Back clears it and the screen stays open, as the two asserts
        // that follow check.
        apps.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(apps.isFinishing());
        assertEquals(3, names(apps).size());

        // A long press launches the app.
        ListView list = apps.findViewById(R.id.lTemplates);
        int pos = names(apps).indexOf("Maps");
        // The long-click listener is called directly with the row view that rows() laid out;
        // nextStarted then yields the launch intent for Maps.
        list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(pos), pos, 0);
        assertEquals("com.example.maps", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void freeUserMayEnableTenAppsInAGroup() {
        // Nine extra apps plus Mail make ten enabled apps in Tools, the free limit; tapping an
        // eleventh (Maps) starts PremiumActivity and stores nothing.
        for (int i = 0; i < 9; i++) {
            installApp("com.example.app" + i, "App " + i);
        }
        ListAppsActivity apps = openApps(0);
        for (int i = 0; i < 9; i++) {
            tap(apps, "App " + i);
        }
        tap(apps, "Mail");
        assertEquals(10, enabled(mTools).size());
        tap(apps, "Maps");
        Intent premium = nextStarted();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(text(R.string.unlimited_services), premium.getStringExtra("PREMIUM_TITLE"));
        assertEquals(10, enabled(mTools).size());
    }

    @Test
    public void appOfAnotherSectionIsCopiedHereOnce() {
        // A Mail row already enabled in Home's Games group; the list labels rows from another
        // section as section/group, here Home/Games.
        mTemplates.createTemplate("com.example.mail", 1, 0, 0, "Mail", mGames, mHome);
        ListAppsActivity apps = openApps(0);
        assertEquals("Home/Games", labels(apps).get(names(apps).indexOf("Mail")));

        // indexOf picks the first Mail row, the Home/Games one checked above, and enabling it adds
        // a separate copy under Work while Games keeps its own row.
        tap(apps, "Mail");
        assertEquals(text(R.string.favorite_added_successfully), toast());
        assertEquals(mWork, enabled(mTools).get(0).getSection_id());
        assertEquals(1, enabled(mGames).size());
        // The list now shows both rows; the other section's one is refused, being enabled here.
        assertEquals(2, names(apps).stream().filter("Mail"::equals).count());
        // Once Mail is enabled in Tools, tapping the other section's row only shows
        // favorite_already_exists and stores nothing.
        tapAt(apps, labels(apps).indexOf("Home/Games"));
        assertEquals(text(R.string.favorite_already_exists), toast());
        assertEquals(1, enabled(mTools).size());

        // disableAll acts only after the confirmation.
        menu(apps, R.id.disableAll);
        decline();
        assertEquals(1, enabled(mTools).size());
        menu(apps, R.id.disableAll);
        confirm();
        assertEquals(text(R.string.services_disabled), toast());
        // disableAll clears enabled rows in both groups, Games in Home as well as Tools, so the
        // sum is zero.
        assertEquals(0, enabled(mTools).size() + enabled(mGames).size());

        // A refresh folds the disabled copies and keeps the apps still enabled.
        tap(apps, "Maps");
        menu(apps, R.id.refresh);
        assertEquals("com.example.maps", enabled(mTools).get(0).getPackage_name());
    }

    @Test
    public void installedAppsAreRescanned() {
        // getAllTemplatesIfUnchanged returns the stored rows (three here) while the installed set
        // matches, and null once a package is added or removed.
        ListAppsActivity apps = openApps(0);
        // An unchanged device gives back the stored list.
        assertEquals(3, mTemplates.getAllTemplatesIfUnchanged(app).size());

        uninstallApp("com.example.maps");
        assertNull(mTemplates.getAllTemplatesIfUnchanged(app));
        installApp("com.example.chat", "Chat");
        // The refresh rescans the installed apps and records the new set, so the check afterwards
        // returns a list again.
        menu(apps, R.id.refresh);
        assertTrue(names(apps).contains("Chat"));
        assertFalse(names(apps).contains("Maps"));
        assertNotNull(mTemplates.getAllTemplatesIfUnchanged(app));

        // Opening the screen again rebuilds the list when an app was installed since.
        installApp("com.example.notes", "Notes");
        assertNull(mTemplates.getAllTemplatesIfUnchanged(app));
        // open() builds a fresh activity with the same intent; its load sees the changed set and
        // rebuilds rather than reusing the stored list.
        apps = open(apps.getIntent());
        assertTrue(names(apps).contains("Notes"));
    }

    @Test
    public void refreshKeepsTheRowsOfOtherApps() {
        // As in appOfAnotherSectionIsCopiedHereOnce, Mail starts out enabled only in Home.
        mTemplates.createTemplate("com.example.mail", 1, 0, 0, "Mail", mGames, mHome);
        ListAppsActivity apps = openApps(0);
        // Mail gets a copy here that is disabled again beside its enabled row in Home; Maps is
        // enabled here and disabled again, so its row holds this section.
        tap(apps, "Mail");
        // The copy made in this section carries the plain label Tools, unlike Home/Games, so
        // labels().indexOf finds it; tapping it asks, and confirm disables it.
        tapAt(apps, labels(apps).indexOf("Tools"));
        confirm();
        tap(apps, "Maps");
        tap(apps, "Maps");
        confirm();

        // After the refresh only one Mail row remains, and the row for Maps keeps Work as its
        // section.
        menu(apps, R.id.refresh);
        List<Template> rows = mTemplates.getAllTemplates();
        assertEquals(1, rows.stream().filter(t -> t.getPackage_name().equals("com.example.mail")).count());
        assertEquals(mWork, rows.stream().filter(t -> t.getPackage_name().equals("com.example.maps"))
                .findFirst().get().getSection_id());
    }

    @Test
    public void reopenedWhileTheAppsLoad() {
        ListAppsActivity apps = openApps(0);
        List<String> shown = names(apps);
        // A second visit shows the rows of the first until its own load is posted.
        ListAppsActivity again = openPending(apps.getIntent(), ListAppsActivity.class).get();
        assertEquals(shown, names(again));
        idle();
        assertEquals(shown, names(again));
    }

    /** Opens a section from the launcher and the apps list through its drawer row's Add button. */
    private ListAppsActivity openApps(int section) {
        // The launcher shows a dialog on start; it is dismissed so the section rows can be tapped.
        ListSectionsActivity sections = launch();
        latestDialog().dismiss();
        ListView list = sections.findViewById(R.id.lSections);
        list.performItemClick(rows(list).get(section), section, 0);
        MainActivity main = openNext();
        ListView drawers = main.findViewById(R.id.lGroups);
        // click() returns false if no Add label is found in the row, and the assert turns that
        // into a failure here rather than a later cast error.
        assertTrue(click(rows(drawers).get(0), text(R.string.add)));
        return openNext();
    }

    /**
     * Depth-first search for a TextView whose text equals label; the click goes to its parent, the
     * button that holds the label, not to the text itself.
     */
    private boolean click(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> names(ListAppsActivity apps) {
        List<String> names = new ArrayList<>();
        ListView list = apps.findViewById(R.id.lTemplates);
        // When the list isn't visible the result is empty, so indexOf on it yields -1 and tapAt
        // then fails on rows().get(-1).
        if (list.getVisibility() == View.VISIBLE) {
            for (View row : rows(list)) {
                names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
            }
        }
        return names;
    }

    private void tap(ListAppsActivity apps, String name) {
        // Taps the first row with that name; with duplicate names, such as the two Mail rows, use
        // tapAt with an index found through labels().
        tapAt(apps, names(apps).indexOf(name));
    }

    private void tapAt(ListAppsActivity apps, int pos) {
        ListView list = apps.findViewById(R.id.lTemplates);
        list.performItemClick(rows(list).get(pos), pos, 0);
        // idle() runs whatever the click posted, such as the dialog or the toast that the tests
        // check next.
        idle();
    }

    /** The group label of each row. */
    private List<String> labels(ListAppsActivity apps) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(apps.findViewById(R.id.lTemplates))) {
            labels.add(((TextView) row.findViewById(R.id.groupName)).getText().toString());
        }
        return labels;
    }

    private List<Template> enabled(long group) {
        // Reads the rows that TemplateDAO returns as enabled for this group id, in stored order.
        return mTemplates.getAllEnabledTemplates(app, group);
    }
}
