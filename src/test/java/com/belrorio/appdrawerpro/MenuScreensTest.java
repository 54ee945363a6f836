/*
 * Drives the sections screen's menu under Robolectric. It covers backing up and restoring the
 * database from the settings screen, and refusing a missing, non-database or wrong-table backup
 * file. It also checks the help screen's text and troubleshooting link, and the outside links,
 * share and support-mail intents, both online and with the network reported disconnected. Each
 * test begins with start(), which dismisses the dialog shown at launch before any menu is used.
 * The restore tests all write and read the one file BackupHelper.getBackupFile names, so each
 * refusal step depends on what the step before left at that path.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.util.BackupHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Jobs 14 (back up and restore), 15 (help) and 16 (links) from the sections screen's menu.
 */
public class MenuScreensTest extends AppTestBase {

    /**
     * Launches the sections screen and dismisses its launch dialog, so later latestDialog() calls
     * return only dialogs the test itself causes.
     */
    private ListSectionsActivity start() {
        ListSectionsActivity list = launch();
        latestDialog().dismiss();
        return list;
    }

    /**
     * Reads the name text of a built row of the sections list; row is a 0-based index, so it fails
     * if fewer rows exist.
     */
    private String rowName(ListSectionsActivity list, int row) {
        return ((TextView) rows(list.findViewById(R.id.lSections)).get(row).findViewById(R.id.tName)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText found under view, or null, so the
     * dialog's text field can be reached from its decor view without an id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check sits in the loop condition, so a plain View never enters the loop
        // and the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens the settings screen from the menu; the backup and restore buttons live there.
     */
    private SettingsActivity settings(ListSectionsActivity list) {
        menu(list, R.id.settings);
        return openNext();
    }

    @Test
    public void backupAndRestoreBringBackSectionsAndGroups() {
        // Builds one section and one group through the UI so the backup holds both; the row's
        // groups text must read 1 (0) here and again after restore.
        ListSectionsActivity list = start();
        menu(list, R.id.addSection);
        AddSectionActivity add = openNext();
        ((EditText) add.findViewById(R.id.eName)).setText("Work");
        menu(add, R.id.saveSection);
        deliver(list, nextStarted());
        ListView lSections = list.findViewById(R.id.lSections);
        lSections.performItemClick(rows(lSections).get(0), 0, 0);
        MainActivity main = openNext();
        menu(main, R.id.addGroup);
        // The add-group menu opens a dialog with a text field; typing Mail and confirming creates
        // the group.
        findEditText(latestDialog().getWindow().getDecorView()).setText("Mail");
        confirm();
        returnTo(list);
        assertEquals("1 (0)", ((TextView) rows(lSections).get(0).findViewById(R.id.tGroups)).getText().toString());

        // Backup writes to the file getBackupFile names; the toast embeds that path, and a
        // non-empty file shows data was written.
        settings(list).findViewById(R.id.bBackup).performClick();
        File backup = BackupHelper.getBackupFile(app);
        assertEquals(app.getString(R.string.backup_done, backup.getPath()), toast());
        assertTrue(backup.length() > 0);

        returnTo(list);
        // Deleting all sections hides the list, so its return to VISIBLE after restore shows the
        // data came back from the file.
        menu(list, R.id.deleteAllSections);
        confirm();
        assertEquals(View.GONE, lSections.getVisibility());

        settings(list).findViewById(R.id.bRestore).performClick();
        assertEquals(text(R.string.restore_done), toast());
        returnTo(list);
        assertEquals(View.VISIBLE, lSections.getVisibility());
        assertEquals("Work", rowName(list, 0));
        assertEquals("1 (0)", ((TextView) rows(lSections).get(0).findViewById(R.id.tGroups)).getText().toString());
    }

    @Test
    public void restoreRefusesMissingAndInvalidBackups() throws Exception {
        // A stored section that every refused restore must leave in place, checked at the end.
        SectionDAO sectionDao = new SectionDAO(app);
        sectionDao.createSection("Work", "", "pink", 0, "");
        sectionDao.close();
        ListSectionsActivity list = start();
        SettingsActivity settings = settings(list);

        // No backup file exists yet, so restore reports it as not found.
        settings.findViewById(R.id.bRestore).performClick();
        assertEquals(text(R.string.backup_not_found), toast());

        // Plain text bytes at the backup path are not an SQLite database, and restore calls them
        // invalid.
        File backup = BackupHelper.getBackupFile(app);
        try (FileOutputStream out = new FileOutputStream(backup)) {
            out.write("not a database".getBytes());
        }
        settings.findViewById(R.id.bRestore).performClick();
        assertEquals(text(R.string.backup_invalid), toast());

        // Deleted first so openOrCreateDatabase makes a real SQLite file whose only table has two
        // columns; restore still reports it invalid, so a valid file format alone does not pass.
        backup.delete();
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(backup, null);
        other.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY, name TEXT)");
        other.close();
        settings.findViewById(R.id.bRestore).performClick();
        assertEquals(text(R.string.backup_invalid), toast());

        // Work is still listed, so the refused restores left the live database as it was.
        returnTo(list);
        assertEquals("Work", rowName(list, 0));
    }

    @Test
    public void helpShowsItsTextAndOpensTroubleshooting() {
        ListSectionsActivity list = start();
        menu(list, R.id.help);
        HelpActivity help = openNext();

        assertEquals(text(R.string.app_name), ((TextView) help.findViewById(R.id.tTitle)).getText().toString());
        assertEquals(text(R.string.app_help_info), ((TextView) help.findViewById(R.id.tDetail)).getText().toString());
        // The tutorials button is hidden, while troubleshooting starts a VIEW intent for its page.
        assertEquals(View.GONE, help.findViewById(R.id.bTutorials).getVisibility());
        help.findViewById(R.id.bTroubleshooting).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://developer.example/p/troubleshooting-general.html", view.getDataString());
    }

    @Test
    public void linksOpenTheirPagesOrSayOffline() {
        ListSectionsActivity list = start();
        // items and links are parallel arrays: the menu item at index i must start a VIEW intent
        // whose data equals links[i].
        int[] items = {R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps};
        String[] links = {"https://developer.example/p/privacy-policy-general.html",
                "https://developer.example/p/terms-and-conditions.html",
                "market://details?id=com.belrorio.appdrawerpro",
                "https://play.google.com/store/apps/dev?id=0000000000000000000"};
        for (int i = 0; i < items.length; i++) {
            menu(list, items[i]);
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
        // Share carries the store listing address in EXTRA_TEXT, not as intent data.
        menu(list, R.id.share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belrorio.appdrawerpro",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Support mail uses SENDTO with bare mailto: data and puts the recipient in EXTRA_EMAIL.
        menu(list, R.id.emailSupport);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@developer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Reports the active network as a disconnected Wi-Fi one; then every link item and support
        // mail starts nothing and toasts not_online. Share is not in this loop.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (int item : new int[]{R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps, R.id.emailSupport}) {
            // Cleared on each pass so an earlier item's toast cannot satisfy this item's check.
            ShadowToast.reset();
            menu(list, item);
            assertNull(nextStarted());
            assertEquals(text(R.string.not_online), toast());
        }
    }
}
