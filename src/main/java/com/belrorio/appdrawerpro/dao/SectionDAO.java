/*
 * Reads and writes rows of the sections table in the same pattern as the group code: each instance
 * opens a writable database through its own DBHelper when built, writes through ContentValues or
 * concatenated SQL, and maps rows with cursorToSection. Deleting a section first has a new
 * GroupDAO delete that section's groups, which in turn passes the section's templates to
 * TemplateDAO, and only then removes the section row. getAllSections can also build the whole
 * tree, sections holding groups holding enabled templates, by handing the given DAOs down to
 * GroupDAO.getAllGroups.
 */
package com.belrorio.appdrawerpro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.appdrawerpro.model.Section;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SectionDAO {

    public static final String TAG = "SectionDAO";
    /**
     * Expected columns of the sections table, read by createSection and getSectionById and checked
     * by DBHelper.checkDbIsValid, which rejects a database whose sections table has any other set;
     * keep it in step with the CREATE TABLE in DBHelper.
     */
    public static String[] mAllColumns = new String[] {
            DBHelper.COLUMN_SECTION_ID,
            DBHelper.COLUMN_SECTION_NAME,
            DBHelper.COLUMN_SECTION_DESCRIPTION,
            DBHelper.COLUMN_SECTION_COLOR,
            DBHelper.COLUMN_SECTION_INDEX,
            DBHelper.COLUMN_SECTION_ICON
    };

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    /**
     * Used only to build GroupDAO instances when sections are deleted.
     */
    private Context mContext;

    public SectionDAO(Context context) {
        mContext = context;
        mDbHelper = new DBHelper(context);
        try {
            // Opening here leaves the instance ready once constructed; the first open of the file
            // creates all three tables.
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and then the database handle; call open again before any further use of
     * this instance.
     */
    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    public Section createSection(String name,
                                 String description,
                                 String color,
                                 long index,
                                 String icon) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_SECTION_NAME, name);
        values.put(DBHelper.COLUMN_SECTION_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_SECTION_COLOR, color);
        values.put(DBHelper.COLUMN_SECTION_INDEX, index);
        values.put(DBHelper.COLUMN_SECTION_ICON, icon);

        // The new row is read back by its generated _id so the result holds the stored values; a
        // failed insert returns -1, finds no row and yields null.
        long insertId = mDatabase.insert(DBHelper.TABLE_SECTIONS, null, values);
        Cursor cursor = mDatabase.query(DBHelper.TABLE_SECTIONS,
                mAllColumns, DBHelper.COLUMN_SECTION_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Section section = cursorToSection(cursor);
        cursor.close();

        return section;
    }

    /**
     * Sets one column to the same number in every section; column_name goes into the SQL unquoted,
     * so it must be a sections column name, for example COLUMN_SECTION_INDEX.
     */
    public void updateAllSections(int integer, String column_name) {
        String query = "UPDATE "
                + DBHelper.TABLE_SECTIONS
                + " SET " + column_name
                + " = " + String.valueOf(integer);
        mDatabase.execSQL(query);
    }

    /**
     * Both overloads build one UPDATE for a single section by id; the type of the first argument
     * picks which runs, and neither reports how many rows changed.
     */
    public void updateSection(int integer, long id, String column_name) {
        String query = "UPDATE "
                + DBHelper.TABLE_SECTIONS
                + " SET " + column_name
                + " = " + String.valueOf(integer)
                + " WHERE " + DBHelper.COLUMN_SECTION_ID + " = "
                + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    public void updateSection(long value, long id, String column_name) {
        String query = "UPDATE "
                + DBHelper.TABLE_SECTIONS
                + " SET " + column_name
                + " = " + String.valueOf(value)
                + " WHERE " + DBHelper.COLUMN_SECTION_ID + " = "
                + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    /**
     * The argument order here puts id before icon, unlike createSection. Returns the number of
     * rows changed, 0 when the id is unknown.
     */
    public int updateSection(String name,
                             String description,
                             String color,
                             long index,
                             long id,
                             String icon) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_SECTION_NAME, name);
        values.put(DBHelper.COLUMN_SECTION_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_SECTION_COLOR, color);
        values.put(DBHelper.COLUMN_SECTION_INDEX, index);
        values.put(DBHelper.COLUMN_SECTION_ICON, icon);

        return mDatabase.update(
                DBHelper.TABLE_SECTIONS,
                values,
                DBHelper.COLUMN_SECTION_ID + " = ?",
                new String[] {
                        String.valueOf(id)
                });
    }

    /**
     * Null is ignored. The section's groups are deleted through GroupDAO first, which also hands
     * the section's templates to TemplateDAO with status 0, and then the section row is deleted.
     */
    public void deleteSection(Section section) {
        if (section == null) {
            return;
        }

        long id = section.getId();
        new GroupDAO(mContext).deleteAllGroups(id);
        mDatabase.delete(DBHelper.TABLE_SECTIONS,
                DBHelper.COLUMN_SECTION_ID + " = " + id, null);
    }

    /**
     * Clears all groups, with their template status handling, before emptying sections; the
     * AUTOINCREMENT counter survives, so new sections still get fresh ids.
     */
    public void deleteAllSections() {
        new GroupDAO(mContext).deleteAllGroups();
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_SECTIONS);
    }

    /**
     * Number of groups whose section_id matches; COUNT(*) returns one row even for 0, so getInt(0)
     * after moveToFirst is valid. A null section gives 0 without a query.
     */
    public int getGroupsCount(Section section) {
        if(section == null) {
            return 0;
        }

        String query = "SELECT COUNT(*) FROM "
                + DBHelper.TABLE_GROUPS
                + " WHERE " + DBHelper.COLUMN_GROUP_SECTION_ID +
                " = " + section.getId();

        Cursor cursor = mDatabase.rawQuery(query, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Flat list of sections in ascending position with no groups filled in; an empty table returns
     * an empty list.
     */
    public List<Section> getAllSections() {
        List<Section> sections = new ArrayList<>();
        String query = "SELECT * FROM "
                + DBHelper.TABLE_SECTIONS
                + " ORDER BY " + DBHelper.COLUMN_SECTION_INDEX;

        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor != null ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Section section = cursorToSection(cursor);
                sections.add(section);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return sections;
    }

    /**
     * Same order, with each section's groups, their Section objects and enabled templates loaded
     * through groupDAO, one groups query per section plus the per-group queries GroupDAO makes.
     * GroupDAO uses the sectionDAO argument, not necessarily this instance, to attach Sections.
     */
    public List<Section> getAllSections(Context context,
                                        SectionDAO sectionDAO,
                                        GroupDAO groupDAO,
                                        TemplateDAO templateDAO) {
        List<Section> sections = new ArrayList<>();
        String query = "SELECT * FROM "
                + DBHelper.TABLE_SECTIONS
                + " ORDER BY " + DBHelper.COLUMN_SECTION_INDEX;

        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor != null ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Section section = cursorToSection(cursor);
                section.setGroups(
                        groupDAO.getAllGroups(context,
                                sectionDAO,
                                templateDAO,
                                section.getId()));
                sections.add(section);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return sections;
    }

    /**
     * Returns null when no section has the id, as cursorToSection then sees an empty cursor.
     */
    public Section getSectionById(long sectionId) {
        Cursor cursor =
                mDatabase.query(DBHelper.TABLE_SECTIONS,
                        mAllColumns,
                        DBHelper.COLUMN_SECTION_ID + " = ?",
                        new String[] {String.valueOf(sectionId)},
                        null,
                        null,
                        null);
        if(cursor != null) {
            cursor.moveToFirst();
        }
        Section section = cursorToSection(cursor);
        cursor.close();
        return section;
    }

    /**
     * Returns the _id of a section with exactly this name, compared case-sensitively under
     * SQLite's default, or -1 if there is none.
     */
    public long sectionExists(String sectionName) {
        Cursor cursor =
                mDatabase.query(DBHelper.TABLE_SECTIONS,
                        new String[] {DBHelper.COLUMN_SECTION_ID},
                        DBHelper.COLUMN_SECTION_NAME + " = ?",
                        new String[] {sectionName},
                        null,
                        null,
                        null);
        long result = -1;

        if(cursor.moveToFirst() == true && cursor.getCount() != 0) {
            result = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_ID));
        }
        cursor.close();
        return result;
    }

    /**
     * Maps the current cursor row, which the caller must already have positioned; a null or empty
     * cursor gives null, and a read failure partway is printed and leaves later fields at their
     * defaults in the returned Section.
     */
    protected Section cursorToSection(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0) {
            return null;
        }
        Section section = new Section();

        try {
            int columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_ID);
            if (columnIndex == -1) {
                return null;
            }
            section.setId(cursor.getLong(columnIndex));

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_NAME);
            if (columnIndex != -1) {
                section.setName(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_DESCRIPTION);
            if (columnIndex != -1) {
                section.setDescription(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_COLOR);
            if (columnIndex != -1) {
                section.setColor(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_INDEX);
            if (columnIndex != -1) {
                section.setIndex(cursor.getLong(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SECTION_ICON);
            if (columnIndex != -1) {
                section.setIcon(cursor.getString(columnIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return section;
    }
}
