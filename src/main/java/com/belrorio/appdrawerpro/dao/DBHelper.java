/*
 * Defines the SQLite schema of three tables, sections, groups and templates, and opens the
 * database file through SQLiteOpenHelper, which runs onCreate on the first open to build them.
 * Groups and templates point at their parents only through plain integer columns with no foreign
 * key clause, so SQLite keeps no link between rows and the DAOs handle related rows themselves.
 * The static checkDbIsValid opens a database file read-only and compares each table's columns
 * against the mAllColumns arrays of the three DAOs, so the CREATE TABLE strings here and those
 * arrays have to list the same columns.
 */
package com.belrorio.appdrawerpro.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.appdrawerpro.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";

    public static final String COLUMN_SECTION_ID = "_id";
    public static final String COLUMN_SECTION_NAME = "name";
    public static final String COLUMN_SECTION_DESCRIPTION = "description";
    public static final String COLUMN_SECTION_COLOR = "color";
    /**
     * Section and group lists are read back sorted ascending by this column, so it decides display
     * order; rows inserted without it get 0 from the column default.
     */
    public static final String COLUMN_SECTION_INDEX = "position";
    public static final String COLUMN_SECTION_ICON = "icon";

    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_NAME = "name";
    public static final String COLUMN_GROUP_DESCRIPTION = "description";
    public static final String COLUMN_GROUP_COLOR = "color";
    public static final String COLUMN_GROUP_INDEX = "position";
    public static final String COLUMN_GROUP_ICON = "icon";
    /**
     * Holds the _id of the owning sections row; nothing in the schema checks that such a row
     * exists.
     */
    public static final String COLUMN_GROUP_SECTION_ID = "section_id";

    public static final String COLUMN_TEMPLATE_ID = "_id";
    public static final String COLUMN_TEMPLATE_PACKAGE_NAME = "package_name";
    /**
     * GroupDAO.getTemplatesCount counts only rows where this is 1; group and section deletion pass
     * 0 and this column to TemplateDAO.updateAllTemplates.
     */
    public static final String COLUMN_TEMPLATE_STATUS = "status";
    public static final String COLUMN_TEMPLATE_INDEX = "position";
    public static final String COLUMN_TEMPLATE_NOTIFICATION = "notification";
    public static final String COLUMN_TEMPLATE_APP_NAME = "app_name";
    public static final String COLUMN_TEMPLATE_GROUP_ID = "group_id";
    public static final String COLUMN_TEMPLATE_SECTION_ID = "section_id";

    /**
     * Plain file name, resolved by SQLiteOpenHelper inside the app's database directory; both
     * constructors open this file.
     */
    public static final String DATABASE_NAME = "app.drawer.pro";

    public static final String TABLE_SECTIONS = "sections";
    public static final String TABLE_GROUPS = "groups";
    public static final String TABLE_TEMPLATES = "templates";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, not onCreate, on a file created at a
     * lower version.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement

    private static final String SQL_CREATE_TABLE_SECTIONS =
            "CREATE TABLE " + TABLE_SECTIONS + "(" +
                    COLUMN_SECTION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_SECTION_NAME + " TEXT NOT NULL, " +
                    COLUMN_SECTION_DESCRIPTION + " TEXT NOT NULL, " +
                    COLUMN_SECTION_COLOR + " TEXT NOT NULL, " +
                    COLUMN_SECTION_INDEX + " INTEGER DEFAULT 0, " +
                    COLUMN_SECTION_ICON + " TEXT NOT NULL " +
                    ");";

    private static final String SQL_CREATE_TABLE_GROUPS =
            "CREATE TABLE " + TABLE_GROUPS + "(" +
                    COLUMN_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_GROUP_NAME + " TEXT NOT NULL, " +
                    COLUMN_GROUP_DESCRIPTION + " TEXT NOT NULL, " +
                    COLUMN_GROUP_COLOR + " TEXT NOT NULL, " +
                    COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0, " +
                    COLUMN_GROUP_ICON + " TEXT NOT NULL, " +
                    COLUMN_GROUP_SECTION_ID + " INTEGER NOT NULL " +
                    ");";

    /**
     * Unlike the other two tables, position here is NOT NULL with no default, so any insert into
     * templates that leaves it out fails.
     */
    private static final String SQL_CREATE_TABLE_TEMPLATES =
            "CREATE TABLE " + TABLE_TEMPLATES + "(" +
                    COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TEMPLATE_PACKAGE_NAME + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_STATUS + " INTEGER NOT NULL, " +
                    COLUMN_TEMPLATE_INDEX + " INTEGER NOT NULL, " +
                    COLUMN_TEMPLATE_NOTIFICATION + " INTEGER NOT NULL, " +
                    COLUMN_TEMPLATE_APP_NAME + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_GROUP_ID + " INTEGER NOT NULL, " +
                    COLUMN_TEMPLATE_SECTION_ID + " INTEGER NOT NULL " +
                    ");";

    /**
     * Opens DATABASE_NAME at DATABASE_VERSION with the given cursor factory, whatever name and
     * version are passed in.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {
        // These run only on a file with no schema yet; the statements have no IF NOT EXISTS, so
        // running them on an existing database would fail on the first table.
        database.execSQL(SQL_CREATE_TABLE_SECTIONS);
        database.execSQL(SQL_CREATE_TABLE_GROUPS);
        database.execSQL(SQL_CREATE_TABLE_TEMPLATES);
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        super.onConfigure(database);
        // With write-ahead logging off, committed data goes into the main database file instead of
        // a separate -wal file, so the single file at the database path holds everything
        // committed.
        database.disableWriteAheadLogging();
    }

    /**
     * Returns true only when the file opens read-only and each of the three tables exists with
     * exactly the columns in its DAO's mAllColumns; a missing table, a missing column, an extra
     * column or an unreadable file all give false. Row contents are not examined, and each return
     * path closes the cursor and database first.
     */
    public static boolean checkDbIsValid(File dbPath) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            List<Table> tables = new ArrayList<>();
            tables.add(new Table(DBHelper.TABLE_SECTIONS, SectionDAO.mAllColumns));
            tables.add(new Table(DBHelper.TABLE_GROUPS, GroupDAO.mAllColumns));
            tables.add(new Table(DBHelper.TABLE_TEMPLATES, TemplateDAO.mAllColumns));

            db = SQLiteDatabase.openDatabase(
                    dbPath.getPath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY);

            // Check main tables
            for(Table table : tables) {
                // Selects every column of the table; only the result's column names are used, so
                // an empty table passes as well as a full one. A table that does not exist makes
                // this throw, which reaches the catch and returns false.
                cursor = db.query(
                        true,
                        table.getName(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, e.g.
                // a groups table without icon, and the catch turns that into false.
                for(String column : table.getColumns()) {
                    cursor.getColumnIndexOrThrow(column);
                }
                // The reverse check: a column outside the expected list, say a sections table with
                // one extra column, rejects the file even though every expected column was found.
                for(String column : cursor.getColumnNames()) {
                    if(!Arrays.asList(table.getColumns()).contains(column)) {
                        cursor.close();
                        db.close();
                        return false;
                    }
                }
                cursor.close();
            }
            db.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) cursor.close();
            if (db != null) db.close();
            return false;
        }
    }
}
