package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.Globals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: managing a section's groups on ListGroupsActivity, reached from the launcher through
 * MainActivity's editGroups; and job 4 on the group side (the picked swatch is stored).
 */
public class GroupsTest extends AppTestBase {

    private Section mWork;
    private Section mHome;

    private void sections() {
        SectionDAO dao = new SectionDAO(app);
        mWork = dao.createSection("Work", "", "pink", 0, "");
        mHome = dao.createSection("Home", "", "pink", 1, "");
        dao.close();
    }

    /** Launcher -> tap the section at row -> MainActivity -> menu editGroups. */
    private ListGroupsActivity openGroups(int row) {
        ListSectionsActivity start = launch();
        latestDialog().dismiss();
        ListView list = start.findViewById(R.id.lSections);
        list.performItemClick(rows(list).get(row), row, list.getItemIdAtPosition(row));
        MainActivity main = openNext();
        menu(main, R.id.editGroups);
        return openNext();
    }

    private ListView list(ListGroupsActivity groups) {
        return groups.findViewById(R.id.lGroups);
    }

    private List<String> stored(Section section) {
        List<String> names = new ArrayList<>();
        GroupDAO groups = new GroupDAO(app);
        SectionDAO sections = new SectionDAO(app);
        for (Group g : groups.getAllGroups(sections, section.getId())) {
            names.add(g.getName() + ":" + g.getColor() + ":" + g.getIndex());
        }
        groups.close();
        sections.close();
        return names;
    }

    /** Types a name on AddGroupActivity, picks a swatch (or none, -1) and taps saveGroup. */
    private void save(AddGroupActivity add, String name, int swatch) {
        ((EditText) add.findViewById(R.id.eName)).setText(name);
        if (swatch >= 0) {
            LinearLayout colors = (LinearLayout) ((android.view.ViewGroup) add.findViewById(R.id.hColors)).getChildAt(0);
            colors.getChildAt(swatch).performClick();
        }
        menu(add, R.id.saveGroup);
    }

    private void edit(ListGroupsActivity groups, int row) {
        rows(list(groups)).get(row).findViewById(R.id.bEdit).performClick();
        idle();
    }

    private void pickInDialog(int item) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void addEditTapAndDeleteGroups() {
        sections();
        ListGroupsActivity groups = openGroups(0);
        assertEquals(View.VISIBLE, groups.findViewById(R.id.tEmptyListGroups).getVisibility());

        // Add with the purple swatch: saved under the section, the list reloads on return.
        menu(groups, R.id.addGroup);
        save(openNext(), "Mail", 2);
        Intent back = nextStarted();
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        deliver(groups, back);
        assertEquals(List.of("Mail:purple:0"), stored(mWork));
        assertEquals(1, list(groups).getCount());

        // Edit: the form shows the group and its picker; Update with its own name keeps it in place.
        edit(groups, 0);
        AddGroupActivity add = openNext();
        assertEquals(text(R.string.edit_group), add.getTitle().toString());
        assertEquals("Mail", ((EditText) add.findViewById(R.id.eName)).getText().toString());
        save(add, "Mail", 5);
        pickInDialog(0);
        deliver(groups, nextStarted());
        assertEquals(List.of("Mail:teal:0"), stored(mWork));

        // Edit, Add as new: a second group, the first untouched.
        edit(groups, 0);
        save(openNext(), "Chat", -1);
        pickInDialog(1);
        deliver(groups, nextStarted());
        assertEquals(List.of("Mail:teal:0", "Chat:teal:1"), stored(mWork));
        assertEquals(2, rows(list(groups)).size());

        // Tap: a group without apps opens the apps list, one with apps its favorites.
        Group mail = (Group) list(groups).getItemAtPosition(0);
        new TemplateDAO(app).createTemplate("com.example.mail", 1, 0, 0, "Mail", mail.getId(), mWork.getId());
        returnTo(groups);
        ListView list = list(groups);
        List<View> rows = rows(list);
        list.performItemClick(rows.get(1), 1, list.getItemIdAtPosition(1));
        assertEquals(ListAppsActivity.class.getName(), nextStarted().getComponent().getClassName());
        list.performItemClick(rows.get(0), 0, list.getItemIdAtPosition(0));
        Intent fav = nextStarted();
        assertEquals(ListFavoritesActivity.class.getName(), fav.getComponent().getClassName());
        assertEquals(mail.getId(), fav.getLongExtra("extra_key_selected_group_id", -1));

        // Long press, No keeps it; Yes deletes it and disables its apps.
        list.getOnItemLongClickListener().onItemLongClick(list, rows.get(0), 0, mail.getId());
        decline();
        assertEquals(2, stored(mWork).size());
        list.getOnItemLongClickListener().onItemLongClick(list, rows.get(0), 0, mail.getId());
        confirm();
        assertEquals(List.of("Chat:teal:1"), stored(mWork));
        assertEquals(0, new TemplateDAO(app).getEnabledTemplatesCount(mWork.getId()));
        assertEquals(1, rows(list(groups)).size());
    }

    @Test
    public void nameRulesAndFreeLimit() {
        sections();
        GroupDAO dao = new GroupDAO(app);
        dao.createGroup("Mail", "", "pink", 0, "", mHome.getId());
        for (int i = 1; i < 6; i++) {
            dao.createGroup("G" + i, "", "pink", i, "", mWork.getId());
        }
        dao.close();
        ListGroupsActivity groups = openGroups(0);

        // Empty name and a duplicate within the section refused; leaving the typed form asks,
        // and only Yes leaves.
        menu(groups, R.id.addGroup);
        AddGroupActivity add = openNext();
        save(add, "", -1);
        assertEquals(text(R.string.empty_fields_message), toast());
        save(add, "G1", -1);
        assertTrue(toast().contains(text(R.string.group_already_exists)));
        assertNull(nextStarted());
        menu(add, android.R.id.home);
        decline();
        assertFalse(add.isFinishing());
        menu(add, android.R.id.home);
        confirm();
        assertTrue(add.isFinishing());

        // The same name as in another section is allowed.
        menu(groups, R.id.addGroup);
        save(openNext(), "Mail", -1);
        deliver(groups, nextStarted());
        assertEquals(6, stored(mWork).size());

        // Renaming to another group's name refused.
        edit(groups, 0);
        add = openNext();
        save(add, "G2", -1);
        pickInDialog(0);
        assertTrue(toast().contains(text(R.string.group_already_exists)));
        assertNull(nextStarted());

        // A free user with 6 groups gets the premium screen, from the menu and from Add as new;
        // a premium user the form.
        save(add, "G6", -1);
        pickInDialog(1);
        assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu(groups, R.id.addGroup);
        Intent premium = nextStarted();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(text(R.string.unlimited_groups_detail), premium.getStringExtra("PREMIUM_MESSAGE"));
        assertEquals(6, stored(mWork).size());
        Globals.savePreferences("com.belrorio.appdrawerpro.inapp.premium", true, "inapp", app);
        menu(groups, R.id.addGroup);
        assertEquals(AddGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sortAndDeleteAll() {
        sections();
        GroupDAO dao = new GroupDAO(app);
        for (String name : new String[] {"A", "B", "C", "D", "E"}) {
            dao.createGroup(name, "", "pink", name.charAt(0) - 'A', "", mWork.getId());
        }
        dao.createGroup("X", "", "pink", 0, "", mHome.getId());
        ListGroupsActivity groups = openGroups(0);

        // A moved onto D: B0 C1 D2 A3 E4; then E onto C: B0 E1 C2 D3 A4. Back leaves sorting.
        menu(groups, R.id.sortGroups);
        edit(groups, 0);
        edit(groups, 3);
        assertEquals(List.of("B:pink:0", "C:pink:1", "D:pink:2", "A:pink:3", "E:pink:4"), stored(mWork));
        assertEquals("A", ((TextView) rows(list(groups)).get(3).findViewById(R.id.tName)).getText().toString());
        edit(groups, 4);
        edit(groups, 1);
        assertEquals(List.of("B:pink:0", "E:pink:1", "C:pink:2", "D:pink:3", "A:pink:4"), stored(mWork));
        groups.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ListGroupsActivity.sortingContext);
        assertFalse(groups.isFinishing());

        // Delete all: No keeps them; Yes clears this section only.
        menu(groups, R.id.deleteAllGroups);
        decline();
        assertEquals(5, stored(mWork).size());
        menu(groups, R.id.deleteAllGroups);
        confirm();
        assertEquals(0, stored(mWork).size());
        assertEquals(1, stored(mHome).size());
        assertEquals(View.VISIBLE, groups.findViewById(R.id.tEmptyListGroups).getVisibility());
    }
}
