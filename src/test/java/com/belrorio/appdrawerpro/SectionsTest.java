/*
 * Exercises the launcher's sections screen under Robolectric. It covers adding through
 * AddSectionActivity with its refusals and the free limit of three sections, and editing through
 * the dialog that chooses Update or save as new. It also covers picking a colour swatch, deleting
 * one or all sections with their groups and enabled apps, and reordering in sorting mode. Seed
 * data goes through SectionDAO before start() launches the list, and stored() reads storage back,
 * so each step is checked both on screen and in the database. saveAndReturn expects the form to
 * finish and start the list again, and it delivers that intent to the open list.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.dao.TemplateDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 2-6: add, edit, colour, delete and sort sections from the launcher's sections screen.
 */
public class SectionsTest extends AppTestBase {

    /**
     * Every test starts here so a dialog left from launch never answers confirm() or decline().
     */
    private ListSectionsActivity start() {
        ListSectionsActivity list = launch();
        latestDialog().dismiss(); // consent dialog of the first start
        return list;
    }

    /**
     * Collects the name shown on each built row in order: what the screen shows, not what storage
     * holds.
     */
    private List<String> names(ListSectionsActivity list) {
        List<String> names = new ArrayList<>();
        for (View row : rows((ListView) list.findViewById(R.id.lSections))) {
            names.add(((TextView) row.findViewById(R.id.tName)).getText().toString());
        }
        return names;
    }

    private View row(ListSectionsActivity list, int position) {
        return rows((ListView) list.findViewById(R.id.lSections)).get(position);
    }

    /**
     * Returns sections in the DAO's order; sortSections relies on that order matching each
     * section's index.
     */
    private List<Section> stored() {
        SectionDAO dao = new SectionDAO(app);
        List<Section> sections = dao.getAllSections();
        dao.close();
        return sections;
    }

    private void type(AddSectionActivity add, String name) {
        ((EditText) add.findViewById(R.id.eName)).setText(name);
    }

    /**
     * The save must finish the form and start ListSectionsActivity; that intent goes to the open
     * list, which must then show the change.
     */
    private void saveAndReturn(AddSectionActivity add, ListSectionsActivity list) {
        menu(add, R.id.saveSection);
        assertTrue(add.isFinishing());
        Intent back = nextStarted();
        assertEquals(ListSectionsActivity.class.getName(), back.getComponent().getClassName());
        deliver(list, back);
    }

    /**
     * Picks in the dialog shown when an edit is saved: item 0 updates the section in place, item 1
     * saves it as a new one, as editSection shows.
     */
    private void pickInEditDialog(int item) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Swatch i is child i of hColors' first child, and it matches entry i of colors_array, as
     * pickColour checks.
     */
    private View swatch(AddSectionActivity add, int i) {
        return ((ViewGroup) ((ViewGroup) add.findViewById(R.id.hColors)).getChildAt(0)).getChildAt(i);
    }

    /**
     * Creates a section with the given index in storage; tests seed before start() so the list
     * loads them.
     */
    private Section seed(String name, long index) {
        SectionDAO dao = new SectionDAO(app);
        Section section = dao.createSection(name, "", "pink", index, "");
        dao.close();
        return section;
    }

    @Test
    public void addSection() {
        ListSectionsActivity list = start();
        menu(list, R.id.addSection);
        AddSectionActivity add = openNext();
        type(add, "Work");
        saveAndReturn(add, list);

        assertEquals(List.of("Work"), names(list));
        assertEquals("Work", stored().get(0).getName());
    }

    @Test
    public void addSectionRefusals() {
        // Two seeds allow a duplicate name to be tried; the toast quotes the name before the
        // exists message.
        seed("Work", 0);
        seed("Home", 1);
        ListSectionsActivity list = start();
        menu(list, R.id.addSection);
        AddSectionActivity add = openNext();

        // Nothing is typed yet, so saving is refused with the empty-fields toast.
        menu(add, R.id.saveSection);
        assertEquals(text(R.string.empty_fields_message), toast());
        type(add, "Work");
        menu(add, R.id.saveSection);
        assertEquals("\"Work\" " + text(R.string.group_already_exists), toast());
        assertFalse(add.isFinishing());
        // The refusals left storage at the two seeds.
        assertEquals(2, stored().size());

        // Leaving the edited form asks first; only Yes leaves.
        add.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        decline();
        assertFalse(add.isFinishing());
        add.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        confirm();
        assertTrue(add.isFinishing());

        // A third section is allowed; a fourth leads a free user to the premium screen.
        menu(list, R.id.addSection);
        add = openNext();
        type(add, "Games");
        saveAndReturn(add, list);
        menu(list, R.id.addSection);
        // With three sections, a free user's Add starts PremiumActivity at once, titled
        // unlimited_services.
        Intent premium = nextStarted();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(text(R.string.unlimited_services), premium.getStringExtra("PREMIUM_TITLE"));
        // Editing one: another section's name is refused; saving it as new meets the limit.
        row(list, 0).findViewById(R.id.bEdit).performClick();
        AddSectionActivity edit = openNext();
        type(edit, "Home");
        menu(edit, R.id.saveSection);
        // Update refuses another section's name and keeps the form open.
        pickInEditDialog(0);
        assertEquals("\"Home\" " + text(R.string.group_already_exists), toast());
        assertFalse(edit.isFinishing());
        type(edit, "Music");
        menu(edit, R.id.saveSection);
        // Saving as new counts against the limit of three, so it opens the premium screen and
        // storage stays at three.
        pickInEditDialog(1);
        assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(3, stored().size());
    }

    @Test
    public void editSection() {
        seed("Work", 0);
        seed("Home", 1);
        ListSectionsActivity list = start();
        row(list, 0).findViewById(R.id.bEdit).performClick();
        AddSectionActivity edit = openNext();
        // The edit form uses the edit_group title and is prefilled with the section's name.
        assertEquals(text(R.string.edit_group), edit.getTitle().toString());
        assertEquals("Work", ((EditText) edit.findViewById(R.id.eName)).getText().toString());
        type(edit, "Office");
        menu(edit, R.id.saveSection);
        pickInEditDialog(0);
        assertTrue(edit.isFinishing());
        deliver(list, nextStarted());
        // Update renames in place: Office keeps Work's position and the count stays two.
        assertEquals(List.of("Office", "Home"), names(list));
        assertEquals(2, stored().size());

        // Saved as new, the edited form becomes another section.
        row(list, 1).findViewById(R.id.bEdit).performClick();
        edit = openNext();
        type(edit, "Garden");
        menu(edit, R.id.saveSection);
        pickInEditDialog(1);
        deliver(list, nextStarted());
        // Saving as new leaves Home unchanged and appends Garden at the end.
        assertEquals(List.of("Office", "Home", "Garden"), names(list));
    }

    @Test
    public void pickColour() {
        ListSectionsActivity list = start();
        menu(list, R.id.addSection);
        AddSectionActivity add = openNext();
        // colors_array lists colours in swatch order; both the toast and the stored colour equal
        // the picked entry.
        String[] colours = app.getResources().getStringArray(R.array.colors_array);
        type(add, "Work");
        swatch(add, 4).performClick();
        assertEquals(colours[4], toast());
        saveAndReturn(add, list);
        assertEquals(colours[4], stored().get(0).getColor());

        // The edit screen shows the picker too.
        row(list, 0).findViewById(R.id.bEdit).performClick();
        AddSectionActivity edit = openNext();
        // Picking swatch 6 and choosing Update replaces the stored colour of the same section.
        swatch(edit, 6).performClick();
        menu(edit, R.id.saveSection);
        pickInEditDialog(0);
        deliver(list, nextStarted());
        assertEquals(colours[6], stored().get(0).getColor());
    }

    @Test
    public void deleteSections() {
        Section work = seed("Work", 0);
        Section home = seed("Home", 1);
        GroupDAO groups = new GroupDAO(app);
        TemplateDAO templates = new TemplateDAO(app);
        // Each section gets one group holding one app, so deleting Work can be checked to leave
        // Home's group and app alone.
        Group mail = groups.createGroup("Mail", "", "pink", 0, "", work.getId());
        Group tv = groups.createGroup("TV", "", "pink", 0, "", home.getId());
        templates.createTemplate("com.example.mail", 1, 0, 0, "Mail", mail.getId(), work.getId());
        templates.createTemplate("com.example.tv", 1, 0, 0, "TV", tv.getId(), home.getId());
        ListSectionsActivity list = start();
        ListView lSections = list.findViewById(R.id.lSections);

        // Work's row reads 1 (1) with its one group holding one app.
        assertEquals("1 (1)", ((TextView) row(list, 0).findViewById(R.id.tGroups)).getText().toString());

        // Long press asks; only Yes deletes.
        lSections.getOnItemLongClickListener().onItemLongClick(lSections, row(list, 0), 0, work.getId());
        decline();
        assertEquals(List.of("Work", "Home"), names(list));
        lSections.getOnItemLongClickListener().onItemLongClick(lSections, row(list, 0), 0, work.getId());
        confirm();
        // Yes removes Work's group and leaves none of its apps enabled, while Home keeps its one
        // enabled app.
        assertEquals(text(R.string.group_deleted_successfully), toast());
        assertEquals(List.of("Home"), names(list));
        assertEquals(1, stored().size());
        assertNull(groups.getGroupById(mail.getId()));
        assertEquals(0, templates.getEnabledTemplatesCount(work.getId()));
        assertEquals(1, templates.getEnabledTemplatesCount(home.getId()));

        // Delete all asks the same way; Yes empties storage, shows the empty view and leaves no
        // enabled app.
        menu(list, R.id.deleteAllSections);
        decline();
        assertEquals(1, stored().size());
        menu(list, R.id.deleteAllSections);
        confirm();
        assertEquals(text(R.string.groups_deleted_successfully), toast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tEmptyListSections).getVisibility());
        assertTrue(stored().isEmpty());
        assertNull(groups.getGroupById(tv.getId()));
        assertEquals(0, templates.getEnabledTemplatesCount());
        groups.close();
        templates.close();
    }

    @Test
    public void sortSections() {
        for (String name : new String[]{"A", "B", "C", "D", "E"}) {
            // Each seed uses the current stored count as its index, so A to E get indexes 0 to 4.
            seed(name, stored().size());
        }
        ListSectionsActivity list = start();
        // Sorting mode starts with a prompt; each row's edit button then selects that row instead
        // of editing it.
        menu(list, R.id.sortSections);
        assertEquals(text(R.string.select_item_to_move), toast());

        row(list, 0).findViewById(R.id.bEdit).performClick();
        idle();
        assertEquals(text(R.string.select_new_position), toast());
        // Tapping the already selected row again is refused with select_different_position.
        row(list, 0).findViewById(R.id.bEdit).performClick();
        assertEquals(text(R.string.select_different_position), toast());
        // Moving A to row 3 shifts B, C and D up by one, giving B C D A E, and the stored indexes
        // are rewritten to 0 to 4.
        row(list, 3).findViewById(R.id.bEdit).performClick();
        idle();

        assertEquals(List.of("B", "C", "D", "A", "E"), names(list));
        List<Section> sections = stored();
        for (int i = 0; i < sections.size(); i++) {
            assertEquals("BCDAE".substring(i, i + 1), sections.get(i).getName());
            assertEquals(i, sections.get(i).getIndex());
        }

        // Back leaves sorting first, then closes the screen.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // sortingContext is static, so the first Back clears it without finishing; only the second
        // Back finishes the screen.
        assertFalse(ListSectionsActivity.sortingContext);
        assertFalse(list.isFinishing());
        list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void sortingNeedsTwoSections() {
        // With a single section, sorting refuses to start and the flag stays false.
        seed("A", 0);
        ListSectionsActivity list = start();
        menu(list, R.id.sortSections);
        assertEquals(text(R.string.not_enough_entries_to_enable_sorting), toast());
        assertFalse(ListSectionsActivity.sortingContext);
    }
}
