package com.belrorio.appdrawerpro.util;

import android.content.Context;

import com.belrorio.appdrawerpro.R;
import com.belrorio.appdrawerpro.dao.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the database file to the app's external files folder and restores it from there.
 */
public class BackupHelper {

    /**
     * Set after a restore; ListSectionsActivity then reopens its DAOs and reloads on resume.
     */
    public static boolean dataChanged;

    public static File getBackupFile(Context context) {
        return new File(context.getExternalFilesDir(null), DBHelper.DATABASE_NAME + ".backup");
    }

    public static void backup(Context context) {
        File backupFile = getBackupFile(context);
        try {
            copy(context.getDatabasePath(DBHelper.DATABASE_NAME), backupFile);
            Globals.showToastMessage(context.getString(R.string.backup_done, backupFile.getPath()), context);
        } catch (IOException e) {
            e.printStackTrace();
            Globals.showToastMessage(context.getString(R.string.error), context);
        }
    }

    /**
     * Copies the backup over the database only when DBHelper.checkDbIsValid accepts it; otherwise
     * the database stays as it is.
     */
    public static void restore(Context context) {
        File backupFile = getBackupFile(context);
        if (!backupFile.exists()) {
            Globals.showToastMessage(context.getString(R.string.backup_not_found), context);
            return;
        }
        if (!DBHelper.checkDbIsValid(backupFile)) {
            Globals.showToastMessage(context.getString(R.string.backup_invalid), context);
            return;
        }
        try {
            copy(backupFile, context.getDatabasePath(DBHelper.DATABASE_NAME));
            dataChanged = true;
            Globals.showToastMessage(context.getString(R.string.restore_done), context);
        } catch (IOException e) {
            e.printStackTrace();
            Globals.showToastMessage(context.getString(R.string.error), context);
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
