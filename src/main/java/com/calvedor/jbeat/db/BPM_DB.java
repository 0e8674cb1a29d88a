package com.calvedor.jbeat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * BPM records: a date key (yyyyMMdd), the bpm and usebpm (1 when the record counts toward the
 * averages). ISori_Diary deletes a record by the id of the diary row it removes.
 */
public class BPM_DB {
	private static final String DB_NAME = "bpm.db";
	private static final String TABLE = "bpm";
	private static final String SCHEME = "CREATE TABLE " + TABLE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "date TEXT NOT NULL, "
			+ "bpm INTEGER, "
			+ "usebpm INTEGER);";

	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public BPM_DB(Context context) {
		mHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(SCHEME);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	public long BPM_Insert(String date, String bpm, String usebpm) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("bpm", bpm);
		values.put("usebpm", usebpm);
		return mDb.insert(TABLE, null, values);
	}

	public boolean BPM_Delete(long id) {
		return mDb.delete(TABLE, "_id=?", new String[] { String.valueOf(id) }) > 0;
	}

	public int getTotalCount() {
		return (int) DatabaseUtils.queryNumEntries(mDb, TABLE);
	}

	/**
	 * Every caller reads from the current row before moving, so the cursor starts on the first
	 * row.
	 */
	public Cursor BPM_AllSelect() {
		Cursor cursor = mDb.query(TABLE, null, null, null, null, null, "_id");
		cursor.moveToFirst();
		return cursor;
	}

	public int BPM_SelectCount(String date) {
		return (int) DatabaseUtils.queryNumEntries(mDb, TABLE, "date=?", new String[] { date });
	}

	public Cursor BPM_Select(String date) {
		Cursor cursor = mDb.query(TABLE, null, "date=?", new String[] { date }, null, null, "_id");
		cursor.moveToFirst();
		return cursor;
	}
}
