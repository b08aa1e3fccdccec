/*
 * Keeps package names with their labels in the appLock table and says whether a package is listed.
 * Every call goes through one shared DAO and helper, and each method opens the database, runs one
 * query, insert or delete, and closes it before returning.
 */
package com.beltanix.rocket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beltanix.rocket.model.AppInfo;

import java.util.ArrayList;

public class AppLockDao {
	/**
	 * Built once by getInstance; its helper keeps the context of whichever caller came first.
	 */
	private static AppLockDao instance = null;
	private AppLockDbHelper dbHelper;

	private AppLockDao(Context context) {
		dbHelper = new AppLockDbHelper(context);
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building a DAO; later calls ignore their context.
	 */
	public static AppLockDao getInstance(Context context) {
		if (instance == null) {
			synchronized (AppLockDao.class) {
				if (instance == null) {
					instance = new AppLockDao(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Columns are read by index in projection order (0 is package, 1 is label), and an empty table
	 * gives an empty list.
	 */
	public ArrayList<AppInfo> getAppLocks() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("appLock", new String[] { "package", "label" },
				null, null, null, null, null);
		ArrayList<AppInfo> packages = new ArrayList<AppInfo>();
		while (cursor.moveToNext()) {
			AppInfo appInfo = new AppInfo();
			appInfo.packageName = cursor.getString(0);
			appInfo.appName = cursor.getString(1);
			packages.add(appInfo);
		}
		cursor.close();
		db.close();
		return packages;
	}

	public void removeApp(String packageName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("appLock", "package=?", new String[] { packageName });
		db.close();
	}

	public void addApp(String packageName, String appName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("package", packageName);
		values.put("label", appName);
		// Nothing enforces uniqueness, so adding a package twice stores two rows; removeApp
		// deletes every matching row.
		db.insert("appLock", null, values);
		db.close();
	}

	public boolean isLocked(String packageName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("appLock", new String[] { "package" },
				"package=?", new String[] { packageName }, null, null,null);
		boolean isLocked = cursor.moveToFirst();
		cursor.close();
		db.close();
		return isLocked;
	}
}
