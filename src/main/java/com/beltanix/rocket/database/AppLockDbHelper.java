/*
 * Creates and opens appLock.db at schema version 1, building on first open a table of
 * auto-numbered rows that each hold a package name and a label.
 */
package com.beltanix.rocket.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppLockDbHelper extends SQLiteOpenHelper {
	public AppLockDbHelper(Context context) {
		super(context, "appLock.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table appLock (_id integer primary key autoincrement, package varchar(50), label varchar(50))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
