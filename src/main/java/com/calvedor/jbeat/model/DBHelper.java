/*
 * Creates the diary table from DiaryTable.SCHEME the first time the database is opened. The caller
 * supplies the name and version, and an upgrade leaves the existing table unchanged.
 */
package com.calvedor.jbeat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvedor.jbeat.model.diary.DiaryTable;

/**
 * Opens the diary database that DiaryDAO reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DiaryTable.SCHEME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
