package com.belrorio.appdrawerpro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.appdrawerpro.model.Template;
import com.belrorio.appdrawerpro.util.AppHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class TemplateDAO
{

	public static final String TAG = "TemplateDAO";

	private SQLiteDatabase mDatabase;
	private DBHelper mDbHelper;
	private Context mContext;

	/***
	 * All columns of templates table
	 */
	public static String[] mAllColumns =
		                                    { "_id", "package_name", "status",
		                                        "position", "notification", "app_name",
		                                        "group_id", "section_id" };

	/**
	 * The database is opened here, so a new instance can be used without calling open().
	 */
	public TemplateDAO(Context context)
	{
		mDbHelper = new DBHelper(context);
		mContext = context;
		try
		{
			open();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

	}

	public void open() throws SQLException
	{

		mDatabase = mDbHelper.getWritableDatabase();

	}

	public void close()
	{
		mDbHelper.close();
		mDatabase.close();

	}

	/**
	 * Creates a Template in the templates table and returns it.
	 *
	 * @param packageName
	 *        String Application package name
	 * @param status
	 *        int Application status
	 * @param position
	 *        long Application position
	 * @param notification
	 *        int Application notification
	 * @param app_name
	 *        String Application name
	 * @param group_id
	 *        long Group id
	 * @param section_id
	 *        long section id
	 * @return a Template.
	 */
	public Template createTemplate(String packageName, int status, long position, int notification, String app_name, long group_id, long section_id)
	{

		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("status", status);
		values.put("position", position);
		values.put("notification", notification);
		values.put("app_name", app_name);
		values.put("group_id", group_id);
		values.put("section_id", section_id);

		// insert returns -1 on failure. The query then matches no row and cursorToTemplate returns
		// null, so callers must handle a null Template.
		long insertId = mDatabase.insert("templates", null, values);

		Cursor cursor = mDatabase
			                .query("templates", mAllColumns, "_id = " + insertId, null,
			                    null, null, null);

		cursor.moveToFirst();

		Template newTemplate = cursorToTemplate(cursor);

		cursor.close();

		return newTemplate;
	}

	/**
	 * Updates a template existing in the database with the given values.
	 *
	 * @param value
	 *        int value to set
	 * @param _id
	 *        long template id
	 * @param column
	 *        String column to set
	 * @param group_id
	 *        long group id
	 * @param section_id
	 *        long section id
	 */
	public void updateTemplate(int value, long _id, String column, long group_id, long section_id)
	{

		// column is pasted into the SQL as an identifier and must be one of mAllColumns. value is
		// written as an integer literal.
		String updateQuery =
			"UPDATE templates SET " + column + " = " + String.valueOf(value) + ", group_id = "
				+ String.valueOf(group_id) + ", section_id = " + String.valueOf(section_id) + " WHERE _id = "
				+ String.valueOf(_id);
		mDatabase.execSQL(updateQuery);

	}

	/**
	 * Updates a template existing in the database with the given values.
	 *
	 * @param value
	 *        long value to set
	 * @param _id
	 *        long template id
	 * @param column
	 *        String column to set
	 * @param group_id
	 *        long group id
	 */
	public void updateTemplate(long value, long _id, String column, long group_id)
	{

		String updateQuery =
			"UPDATE templates SET " + column + " = " + String.valueOf(value) + ", group_id = "
				+ String.valueOf(group_id) + " WHERE _id = "
				+ String.valueOf(_id);
		mDatabase.execSQL(updateQuery);

	}

	public int updateAppName(String newAppName, String packageName)
	{
		ContentValues values = new ContentValues();
		values.put("app_name", newAppName);

		// Renames every row with this package name and returns how many rows changed.
		return mDatabase.update("templates", values, "package_name = ?", new String[] { packageName });

	}

	/**
	 * Updates a template existing in the database with the given values.
	 *
	 * @param _id
	 *        long template id
	 * @param packageName
	 *        String Application package name
	 * @param status
	 *        int Application status
	 * @param position
	 *        long Application position
	 * @param notification
	 *        int Application notification
	 * @param apk_name
	 *        String Application name
	 * @param group_id
	 *        long Group id
	 * @param section_id
	 * 	      long section id
	 */
	public int updateTemplate(long _id, String packageName, int status, long position, int notification, String apk_name, long group_id, long section_id)
	{
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("status", status);
		values.put("position", position);
		values.put("notification", notification);
		values.put("app_name", apk_name);
		values.put("group_id", group_id);
		values.put("section_id", section_id);

		// Returns the number of rows changed, which is 0 when no row has this _id.
		return mDatabase.update("templates", values, "_id = ?", new String[] { String.valueOf(_id) });
	}

	/**
	 * Updates all the templates in the database with the given values.
	 *
	 * @param value
	 *        int value to set
	 * @param column
	 *        String column to set
	 */
	public void updateAllTemplates(int value, String column)
	{

		// There is no WHERE clause, so every row in the table is updated.
		String updateQuery =
			"UPDATE templates SET " + column + " = " + String.valueOf(value);
		mDatabase.execSQL(updateQuery);

	}
	/**
	 * Updates all the templates in the database with the given values.
	 *
	 * @param value
	 *        int value to set
	 * @param column
	 *        String column to set
	 * @param section_id
	 *        long section id
	 */
	public void updateAllTemplates(int value, String column, long section_id)
	{

		String updateQuery =
			"UPDATE templates SET " + column + " = " + String.valueOf(value) + " WHERE section_id = " + String.valueOf(section_id);
		mDatabase.execSQL(updateQuery);

	}
	/**
	 * Updates all the templates in the database with the given values.
	 *
	 * @param value
	 *        int value to set
	 * @param column
	 *        String column to set
	 * @param section_id
	 *        long section id
	 * @param group_id
	 *        long group id
	 */
	public void updateAllTemplates(int value, String column, long section_id, long group_id)
	{

		String updateQuery =
			"UPDATE templates SET " + column + " = " + String.valueOf(value) + " WHERE section_id = " + String.valueOf(section_id) + " AND group_id = " + String.valueOf(group_id);
		mDatabase.execSQL(updateQuery);

	}

	/**
	 * Deletes a template from the database.
	 *
	 * @param template
	 *        Template to delete
	 */
	public void deleteTemplate(Template template)
	{

		// A null template is ignored and nothing is deleted.
		if (template == null)
		{

			// Template delete failed!
			return;
		}

		long id = template.get_id();
		mDatabase.delete(
			"templates", "_id = " + id, null);

	}

	/**
	 * Deletes all templates from the database.
	 */
	public void deleteAllTemplates()
	{

		String deleteQuery = "DELETE FROM templates";
		mDatabase.execSQL(deleteQuery);

	}

	/**
	 * Deletes all templates from group from the database.
	 *
	 * @param group_id
	 *        long group_id of templates to delete
	 */
	public void deleteAllTemplates(long group_id)
	{

		// Removes every template in the group, whatever its status or section.
		String deleteQuery = "DELETE FROM templates WHERE group_id = " + String.valueOf(group_id);
		mDatabase.execSQL(deleteQuery);

	}

	/**
	 * Deletes all templates with the given status from the database.
	 *
	 * @param status
	 *        int status of templates to delete
	 */
	public void deleteAllTemplates(int status)
	{

		String deleteQuery = "DELETE FROM templates WHERE status = " + String.valueOf(status);
		mDatabase.execSQL(deleteQuery);

	}

	/**
	 * Gets all templates from the database
	 *
	 * @return a List of Template.
	 */
	public List<Template> getAllTemplates()
	{

		List<Template> templates = new ArrayList<Template>();

		// Enabled rows (status 1) come first. Rows are then sorted by name, ignoring case, with
		// the package name breaking ties.
		String selectQuery = "SELECT * FROM templates ORDER BY status DESC , app_name COLLATE NOCASE , package_name";

		Cursor cursor = mDatabase.rawQuery(selectQuery, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast())
		{

			Template template = cursorToTemplate(cursor);
			templates.add(template);
			cursor.moveToNext();

		}

		cursor.close();

		return templates;

	}
	
	/**
	 * Returns the stored templates only if the table still matches the device, otherwise null.
	 * Null comes back when the table is empty, when its count of distinct package names differs
	 * from AppHelper's installed-package count, when any stored package is no longer installed, or
	 * on any exception. Callers treat null as "rebuild the list".
	 */
	public List<Template> getAllTemplatesIfUnchanged(Context context)
	{
		try
		{
			List<Template> templates = new ArrayList<Template>();
			PackageManager packageManager = context.getPackageManager();
			int totalTemplateInstalledPackages = getTemplatesCount();
			if (totalTemplateInstalledPackages > 0)
				if (totalTemplateInstalledPackages == AppHelper.getInstalledPackagesCount(packageManager, true, false))
				{
					String selectQuery = "SELECT * FROM templates ORDER BY status DESC , app_name COLLATE NOCASE , package_name";
			
					Cursor cursor = mDatabase.rawQuery(selectQuery, null);
			
					cursor.moveToFirst();
			
					while (!cursor.isAfterLast())
					{
						Template template = cursorToTemplate(cursor);
						if(AppHelper.isPackageInstalled(template.getPackage_name(), packageManager))
						{
							templates.add(template);
							cursor.moveToNext();
						}
						else
						{
							// A single uninstalled package invalidates the whole result, so no
							// partial list is returned.
							cursor.close();
							return null;
						}
					}
			
					cursor.close();
			
					return templates;
				}
			
			return null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Gets all enabled templates from the database
	 *
	 * @return a List of Template.
	 */
	public List<Template> getAllEnabledTemplates(Context context, long group_id)
	{

		List<Template> templates = new ArrayList<Template>();
		PackageManager packageManager = context.getPackageManager();

		// Within the group, position decides the order. Name and package only break ties between
		// equal positions.
		String selectQuery = "SELECT * FROM templates" +
			" WHERE status = 1 " +
			" AND group_id = " + String.valueOf(group_id)+
			" ORDER BY status DESC , position, app_name COLLATE NOCASE , package_name";

		Cursor cursor = mDatabase.rawQuery(selectQuery, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast())
		{

			Template template = cursorToTemplate(cursor);

			String appName = template.getApp_name();
			try
			{
				// The live label replaces the stored name only on the returned object. The table
				// is not updated. If the lookup fails, the stored name is kept.
				ApplicationInfo ai = packageManager.getApplicationInfo(template.getPackage_name(), 0);
				appName = packageManager.getApplicationLabel(ai).toString();
			}
			catch (Exception e)
			{}

			template.setApp_name(appName);

			templates.add(template);
			cursor.moveToNext();

		}

		cursor.close();

		return templates;

	}

	/**
	 * Check if an app exists in templates database
	 *
	 * @param packageName
	 *        String Application package name
	 * @return a boolean, the answer
	 */
	public boolean appExists(String packageName)
	{

		String[] columns =
			{ "_id" };
		String selection = "package_name = ?";
		String[] selectionArgs =
			{ packageName };

		Cursor cursor =
			mDatabase
				.query("templates", columns, selection, selectionArgs, null, null, null);

		boolean exists = true;
		// moveToFirst returns false on an empty cursor, so any match makes this true.
		if (!cursor.moveToFirst() || cursor.getCount() == 0)
		{
			exists = false;
		}

		cursor.close();

		return exists;

	}

	/**
	 * Check if an app exists in templates database and its status is enabled (1)
	 *
	 * @param packageName
	 *        String Application package name
	 * @return a boolean, the answer
	 */
	public boolean enabledAppExists(String packageName)
	{

		String[] columns =
			{ "_id" };
		String selection = "package_name = ? AND status = 1";
		String[] selectionArgs =
			{ packageName };

		Cursor cursor =
			mDatabase
				.query("templates", columns, selection, selectionArgs, null, null, null);

		boolean exists = true;
		if (!cursor.moveToFirst() || cursor.getCount() == 0)
		{
			exists = false;
		}

		cursor.close();

		return exists;

	}

	/**
	 * Check if an app exists in templates database and its status is enabled (1)
	 *
	 * @param packageName
	 *        String Application package name
	 * @param section_id
	 * 	      long section id
	 * @return a boolean, the answer
	 */
	public boolean enabledAppExists(String packageName, long section_id)
	{

		String[] columns =
			{ "_id" };
		String selection = "package_name = ? AND status = 1 AND section_id = ?";
		String[] selectionArgs = { packageName, String.valueOf(section_id) };

		Cursor cursor =
			mDatabase
				.query("templates", columns, selection, selectionArgs, null, null, null);

		boolean exists = true;
		if (!cursor.moveToFirst() || cursor.getCount() == 0)
		{
			exists = false;
		}

		cursor.close();

		return exists;

	}

	/**
	 * Return count of distinct packages in template table
	 *
	 * @return an int, the count
	 */
	public int getTemplatesCount()
	{

		// Counts distinct package names, so duplicate rows for one app count once. This is the
		// figure compared with the installed-package count.
		String countQuery = "SELECT COUNT(DISTINCT(package_name)) FROM templates";
		Cursor cursor = mDatabase.rawQuery(countQuery, null);

		cursor.moveToFirst();

		int count = cursor.getInt(0);

		cursor.close();

		return count;

	}

	/**
	 * Return count of enabled templates in template table
	 *
	 * @return an int, the count
	 */
	public int getEnabledTemplatesCount()
	{

		// COUNT(*) counts rows, so duplicate rows for the same package are each counted.
		String countQuery =
			"SELECT COUNT(*) FROM templates " +
				"WHERE status = 1 ";
		Cursor cursor = mDatabase.rawQuery(countQuery, null);

		cursor.moveToFirst();

		int count = cursor.getInt(0);

		cursor.close();

		return count;

	}

	/**
	 * Return count of enabled templates in template table
	 *
	 * @param section_id
	 *        long section id
	 * @return an int, the count
	 */
	public int getEnabledTemplatesCount(long section_id)
	{

		String countQuery =
			"SELECT COUNT(*) FROM templates " +
				"WHERE status = 1 " + " AND section_id = " + String.valueOf(section_id);
		Cursor cursor = mDatabase.rawQuery(countQuery, null);

		cursor.moveToFirst();

		int count = cursor.getInt(0);

		cursor.close();

		return count;

	}

	/**
	 * Return count of enabled templates in template table
	 *
	 * @param section_id
	 *        long section id
	 * @param group_id
	 *        long group id
	 * @return an int, the count
	 */
	public int getEnabledTemplatesCount(long section_id, long group_id)
	{

		String countQuery =
			"SELECT COUNT(*) FROM templates " +
				"WHERE status = 1 " + " AND section_id = " + String.valueOf(section_id) + " AND group_id = " + String.valueOf(group_id);
		Cursor cursor = mDatabase.rawQuery(countQuery, null);

		cursor.moveToFirst();

		int count = cursor.getInt(0);

		cursor.close();

		return count;

	}

	/**
	 * Return count of enabled templates in template table
	 *
	 * @return an int, the count
	 */
	public int getEnabledTemplatesCount(String packageName)
	{

		String countQuery =
			"SELECT COUNT(*) FROM templates " +
				"WHERE status = 1 AND package_name = ?";
		String[] selectionArgs =
			{ packageName };
		Cursor cursor = mDatabase.rawQuery(countQuery, selectionArgs);

		cursor.moveToFirst();

		int count = cursor.getInt(0);

		cursor.close();

		return count;

	}

	/**
	 * Get installed apps and populate templates table
	 *
	 * @return a List<Template>
	 */
	public List<Template> refreshInstalledApplications(Context context, boolean replaceIcons)
	{

		List<Template> templates = new ArrayList<Template>();

		try
		{
			if (replaceIcons)
			{

				// Runs before the install scan, so rows removed here for installed apps are
				// recreated below with default values.
				deleteDuplicates();

			}
			// Display only launchable packages
			PackageManager packageManager = context.getPackageManager();

			List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
			for (ApplicationInfo packageInfo : packages)
			{

				// Only packages with a launch intent are stored. Services and libraries without
				// one are skipped.
				if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) == null)
				{
					continue;
				}

				// Stays empty if the label lookup throws, and the row is still written.
				String appName = "";

				try
				{

					appName = packageManager.getApplicationLabel(packageInfo).toString();

				}
				catch (Exception e)
				{
				}

				if (!appExists(packageInfo.packageName))
				{
					// New apps start disabled, with position 0 and notification 0. Group and
					// section are -1, meaning not yet assigned.
					createTemplate(packageInfo.packageName, 0, 0L, 0, appName, -1L, -1L);
				}
				else
				{
					// Existing rows get only their name refreshed, so status, position, group and
					// section survive a rescan.
					updateAppName(appName, packageInfo.packageName);
				}

			}

			templates = getAllTemplates();

			// Iterates over a copy because removing from the list inside a for-each over the same
			// list would throw ConcurrentModificationException.
			List<Template> templatesCopy = new ArrayList<Template>(templates);
			for (Template template : templatesCopy)
			{

				if (!AppHelper.isPackageInstalled(template.getPackage_name(), packageManager))
				{
					deleteTemplate(template);
					templates.remove(template);
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// On an exception this returns whatever was collected so far. That list is empty if the
		// failure came before getAllTemplates.
		return templates;

	}

	/**
	 * Finds package names stored in more than one row. With SELECT * and GROUP BY, SQLite fills
	 * the other columns from one row of each group, so the _id read here belongs to one of the
	 * duplicate rows.
	 */
	private void deleteDuplicates()
	{

		try
		{
			String duplicateQuery =
				"SELECT *, COUNT(package_name) AS occurrences FROM templates GROUP BY package_name HAVING occurrences > 1";

			Cursor cursor = mDatabase.rawQuery(duplicateQuery, null);

			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{

				Template template = cursorToTemplate(cursor);

				// If the package has an enabled row, its status-0 rows are deleted.
				// Otherwise the package's rows other than this _id are deleted.
				if (getEnabledTemplatesCount(template.getPackage_name()) > 0)
				{
					mDatabase.delete("templates", "package_name = ? AND status = 0", new String[] { template.getPackage_name() });
				}
				else
				{
					mDatabase.delete("templates", "package_name = ? AND _id != ?", new String[] { template.getPackage_name(), String.valueOf(template.get_id()) });
				}

				cursor.moveToNext();

			}

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the row the cursor is already positioned on. Returns null for a null or empty cursor.
	 * If reading a column throws, the exception is printed and a partly filled Template is
	 * returned.
	 */
	private Template cursorToTemplate(Cursor cursor)
	{

		if (cursor == null || cursor.getCount() == 0)
		{
			return null;
		}

		Template template = new Template();

		try
		{
			int index = cursor.getColumnIndexOrThrow("_id");
			if (index == -1)
			{
				return null;
			}
			template.set_id(cursor.getLong(index));

			index = cursor.getColumnIndexOrThrow("package_name");
			if (index != -1)
			{
				template.setPackage_name(cursor.getString(index));
			}

			index = cursor.getColumnIndexOrThrow("status");
			if (index != -1)
			{
				template.setStatus(cursor.getInt(index));
			}

			index = cursor.getColumnIndexOrThrow("position");
			if (index != -1)
			{
				// The position column is stored through setIndex.
				template.setIndex(cursor.getLong(index));
			}

			index = cursor.getColumnIndexOrThrow("notification");
			if (index != -1)
			{
				template.setNotification(cursor.getInt(index));
			}

			index = cursor.getColumnIndexOrThrow("app_name");
			if (index != -1)
			{
				template.setApp_name(cursor.getString(index));
			}

			index = cursor.getColumnIndexOrThrow("group_id");
			if (index != -1)
			{
				template.setGroup_id(cursor.getLong(index));
			}
			
			index = cursor.getColumnIndexOrThrow("section_id");
			if (index != -1)
			{
				template.setSection_id(cursor.getLong(index));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return template;

	}

}
