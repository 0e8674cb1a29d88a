/*
 * Names the diary table and its columns, and holds the CREATE TABLE statement built from them.
 * REG_DATE holds the yyyymmdd number that DiaryDAO writes and filters on. Both date columns,
 * filename, memo and DATA are NOT NULL, while PICTURE and the two FLAGS blobs may be null.
 */
package com.calvedor.jbeat.model.diary;

public class DiaryTable
{
	public final static String NAME = "diary";

	public final static String ID = "_id";
	public final static String FILENAME = "filename";
	public final static String MEMO = "memo";
	public final static String REG_DATE = "reg_date";
	public final static String REG_DATE_STR = "reg_date_str";
	public final static String DATA = "data";
	public final static String PICTURE = "picture";
	public final static String TOTALBEAT = "total_beat";
	public final static String MINBEAT = "min_beat";
	public final static String FLAGS1 = "flags1";
	public final static String FLAGS2 = "flags2";

	public final static String SCHEME =
			"CREATE TABLE " + NAME + " ("
					+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ REG_DATE + " INT TEXT NOT NULL,"
					+ REG_DATE_STR + " TEXT NOT NULL,"
					+ FILENAME + " TEXT NOT NULL, "
					+ MEMO + " TEXT NOT NULL, "
					+ PICTURE + " BLOB, "
					+ DATA + " BLOB NOT NULL, "
					+ TOTALBEAT + " INTEGER, "
					+ MINBEAT + " INTEGER, "
					+ FLAGS1 + " BLOB, "
					+ FLAGS2 + " BLOB);";
}
