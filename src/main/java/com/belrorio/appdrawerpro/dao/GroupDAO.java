/*
 * Reads and writes rows of the groups table, each instance opening a writable database through its
 * own DBHelper as soon as it is built. Writes go either through ContentValues with a bound id
 * argument or through SQL strings built by concatenation, and reads map the current cursor row to
 * a Group with cursorToGroup. Deleting groups first hands the affected section and group ids to a
 * new TemplateDAO and then removes the group rows, so template rows are handled before their group
 * disappears. The list readers fill each Group with its Section and, in one overload, its enabled
 * templates, by calling the SectionDAO and TemplateDAO they are given.
 */
package com.belrorio.appdrawerpro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupDAO {
    public static final String TAG = "GroupDAO";
    /**
     * Expected column set of the groups table: createGroup and getGroupById read these columns,
     * and DBHelper.checkDbIsValid rejects any database whose groups table differs from this list,
     * so adding a column means changing both this array and the CREATE TABLE in DBHelper.
     */
    public  static String[] mAllColumns = new String[] {
            DBHelper.COLUMN_GROUP_ID,
            DBHelper.COLUMN_GROUP_NAME,
            DBHelper.COLUMN_GROUP_DESCRIPTION,
            DBHelper.COLUMN_GROUP_COLOR,
            DBHelper.COLUMN_GROUP_INDEX,
            DBHelper.COLUMN_GROUP_ICON,
            DBHelper.COLUMN_GROUP_SECTION_ID
    };

    /**
     * Set by open and used by every query and update below, so it has to be open when they run.
     */
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    /**
     * Used only to build TemplateDAO instances during deletes.
     */
    private Context mContext;

    public GroupDAO(Context context) {
        mContext = context;
        mDbHelper = new DBHelper(context);
        try {
            // Opening here makes the object usable right after construction; the first open of the
            // file runs DBHelper.onCreate to create the tables.
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and then the database handle; after this, other calls on this instance
     * need open first.
     */
    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    public Group createGroup(String name,
                             String description,
                             String color,
                             long index,
                             String icon,
                             long sectionId) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, icon);
        values.put(DBHelper.COLUMN_GROUP_SECTION_ID, sectionId);
        // insert returns the new _id, or -1 on failure; the row is read back so the returned Group
        // carries the stored values and key. With -1 no row matches, and cursorToGroup returns
        // null for the empty cursor.
        long insertId = mDatabase.insert(DBHelper.TABLE_GROUPS, null, values);
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS,
                mAllColumns, DBHelper.COLUMN_GROUP_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Group group = cursorToGroup(cursor);
        cursor.close();

        return group;
    }

    /**
     * Sets column_name to integer in every group row; column_name is pasted into the SQL as is, so
     * it must be one of the DBHelper group column names, e.g. updateAllGroups(0,
     * COLUMN_GROUP_INDEX) runs UPDATE groups SET position = 0.
     */
    public void updateAllGroups(int integer, String column_name) {
        String query = "UPDATE "
                + DBHelper.TABLE_GROUPS
                + " SET " + column_name
                + " = " + String.valueOf(integer);
        mDatabase.execSQL(query);
    }

    /**
     * Same statement limited to the groups whose section_id equals section_id.
     */
    public void updateAllGroups(int integer, String column_name, long section_id) {
        String query = "UPDATE "
                + DBHelper.TABLE_GROUPS
                + " SET " + column_name
                + " = " + String.valueOf(integer)
                + " WHERE " + DBHelper.COLUMN_GROUP_SECTION_ID + " = "
                + String.valueOf(section_id);
        mDatabase.execSQL(query);
    }

    /**
     * The int and long overloads build the same statement and Java picks one by the type of the
     * first argument; execSQL reports no count of changed rows, unlike the ContentValues overload
     * below.
     */
    public void updateGroup(int integer, long id, String column_name) {
        String query = "UPDATE "
                + DBHelper.TABLE_GROUPS
                + " SET " + column_name
                + " = " + String.valueOf(integer)
                + " WHERE " + DBHelper.COLUMN_GROUP_ID + " = "
                + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    public void updateGroup(long value, long id, String column_name) {
        String query = "UPDATE "
                + DBHelper.TABLE_GROUPS
                + " SET " + column_name
                + " = " + String.valueOf(value)
                + " WHERE " + DBHelper.COLUMN_GROUP_ID + " = "
                + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    public int updateGroup(String name,
                           String description,
                           String color,
                           long index,
                           String icon,
                           long id,
                           long sectionId) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, icon);
        values.put(DBHelper.COLUMN_GROUP_SECTION_ID, sectionId);

        // Returns the number of rows changed, 0 when no group has this id; all six columns are
        // overwritten, the section link included.
        return mDatabase.update(
                DBHelper.TABLE_GROUPS,
                values,
                DBHelper.COLUMN_GROUP_ID + " = ?",
                new String[] {
                        String.valueOf(id)
                });
    }

    /**
     * Null is ignored. Passes 0, the template status column, this group's section id and its id to
     * TemplateDAO.updateAllTemplates, then deletes the group row; no template rows are deleted
     * here.
     */
    public void deleteGroup(Group group) {
        if (group == null) {
            return;
        }

        long id = group.getId();
        new TemplateDAO(mContext).updateAllTemplates(0,
                DBHelper.COLUMN_TEMPLATE_STATUS,
                group.getSection_id(),
                group.getId());
        mDatabase.delete(DBHelper.TABLE_GROUPS,
                DBHelper.COLUMN_GROUP_ID + " = " + id, null);

    }

    /**
     * Passes 0 and the status column to TemplateDAO for all templates, then empties the groups
     * table; SQLite's AUTOINCREMENT counter survives the DELETE, so new groups do not reuse old
     * ids.
     */
    public void deleteAllGroups() {
        new TemplateDAO(mContext).updateAllTemplates(0,
                DBHelper.COLUMN_TEMPLATE_STATUS);
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_GROUPS);
    }

    /**
     * Section-scoped form of the above: templates of that section go to TemplateDAO first, then
     * only that section's groups are deleted; SectionDAO.deleteSection calls it before removing
     * the section row.
     */
    public void deleteAllGroups(long sectionId) {
        new TemplateDAO(mContext).updateAllTemplates(0,
                DBHelper.COLUMN_TEMPLATE_STATUS,
                sectionId);
        String query = "DELETE FROM "
                + DBHelper.TABLE_GROUPS
                + " WHERE " + DBHelper.COLUMN_GROUP_SECTION_ID + " = "
                + String.valueOf(sectionId);
        mDatabase.execSQL(query);
    }

    /**
     * Counts templates of this group in this section whose status is 1; COUNT(*) always returns
     * exactly one row, so reading column 0 after moveToFirst works even when the count is 0. A
     * null section or group gives 0 without any query.
     */
    public int getTemplatesCount(Section section, Group group) {
        if(group == null || section == null) {
            return 0;
        }

        String query = "SELECT COUNT(*) FROM "
                + DBHelper.TABLE_TEMPLATES
                + " WHERE " + DBHelper.COLUMN_TEMPLATE_GROUP_ID +
                " = " + group.getId()
                + " AND " + DBHelper.COLUMN_TEMPLATE_SECTION_ID +
                " = " + section.getId()
                +  " AND " + DBHelper.COLUMN_TEMPLATE_STATUS +
                " = " + 1 + " ";

        Cursor cursor = mDatabase.rawQuery(query, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Groups of one section in ascending position, each with its Section attached; getSectionById
     * runs once per group, so a section with 5 groups issues 1 + 5 queries. On an empty result
     * moveToFirst leaves the cursor after last, the loop is skipped and an empty list comes back.
     */
    public List<Group> getAllGroups(SectionDAO sectionDAO, long sectionId) {
        List<Group> groups = new ArrayList<>();
        String query = "SELECT * FROM "
                + DBHelper.TABLE_GROUPS
                + " WHERE " + DBHelper.COLUMN_GROUP_SECTION_ID
                + " = " + String.valueOf(sectionId)
                + " ORDER BY " + DBHelper.COLUMN_GROUP_INDEX;

        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor != null ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);
                group.setSection(sectionDAO.getSectionById(sectionId));
                groups.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return groups;
    }

    /**
     * Like the overload above, plus each group's templates from
     * templateDAO.getAllEnabledTemplates, looked up by the group's id alone;
     * SectionDAO.getAllSections calls this once per section to build the full tree.
     */
    public List<Group> getAllGroups(Context context,
                                    SectionDAO sectionDAO,
                                    TemplateDAO templateDAO,
                                    long sectionId) {
        List<Group> groups = new ArrayList<>();
        String query = "SELECT * FROM "
                + DBHelper.TABLE_GROUPS
                + " WHERE " + DBHelper.COLUMN_GROUP_SECTION_ID
                + " = " + String.valueOf(sectionId)
                + " ORDER BY " + DBHelper.COLUMN_GROUP_INDEX;

        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor != null ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);
                group.setTemplates(
                        templateDAO.getAllEnabledTemplates(
                                context,
                                group.getId()));
                group.setSection(sectionDAO.getSectionById(sectionId));
                groups.add(group);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return groups;
    }

    /**
     * Returns null when no group has this id, because cursorToGroup sees a cursor with no rows.
     */
    public Group getGroupById(long groupId) {
        Cursor cursor =
                mDatabase.query(DBHelper.TABLE_GROUPS,
                        mAllColumns,
                        DBHelper.COLUMN_GROUP_ID + " = ?",
                        new String[] {String.valueOf(groupId)},
                        null,
                        null,
                        null);
        if(cursor != null) {
            cursor.moveToFirst();
        }
        Group group = cursorToGroup(cursor);
        cursor.close();
        return group;
    }

    /**
     * Returns the _id of a group with exactly this name in this section, or -1; the match uses
     * SQLite's default case-sensitive comparison, so Games and games differ, and the same name may
     * exist in other sections.
     */
    public long groupExists(String groupName, long sectionId) {
        Cursor cursor =
                mDatabase.query(DBHelper.TABLE_GROUPS,
                        new String[] {DBHelper.COLUMN_GROUP_ID},
                        DBHelper.COLUMN_GROUP_NAME + " = ?"
                                + " AND " + DBHelper.COLUMN_GROUP_SECTION_ID + " = ?",
                        new String[] {
                                groupName,
                                String.valueOf(sectionId)},
                        null,
                        null,
                        null);
        long result = -1;

        if(cursor.moveToFirst() == true && cursor.getCount() != 0) {
            result = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_ID));
        }
        cursor.close();
        return result;
    }

    /**
     * Maps the row the cursor currently points at, so callers must have moved it there first; a
     * null or empty cursor gives null. Any exception while reading, e.g. a cursor lacking one of
     * the group columns, is printed and the Group filled so far is returned, with later fields
     * left at their defaults.
     */
    protected Group cursorToGroup(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0) {
            return null;
        }
        Group group = new Group();

        try {
            int columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_ID);
            if (columnIndex == -1) {
                return null;
            }
            group.setId(cursor.getLong(columnIndex));

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_NAME);
            if (columnIndex != -1) {
                group.setName(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_DESCRIPTION);
            if (columnIndex != -1) {
                group.setDescription(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_COLOR);
            if (columnIndex != -1) {
                group.setColor(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_INDEX);
            if (columnIndex != -1) {
                group.setIndex(cursor.getLong(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_ICON);
            if (columnIndex != -1) {
                group.setIcon(cursor.getString(columnIndex));
            }

            columnIndex =
                    cursor.getColumnIndexOrThrow(DBHelper.COLUMN_GROUP_SECTION_ID);
            if (columnIndex != -1) {
                group.setSection_id(cursor.getLong(columnIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

}
