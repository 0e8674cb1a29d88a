/*
 * Reads and writes recordings in the diary table. open must run before any other call, since every
 * method uses the mDb handle it sets. saveData packs the samples and two flag point lists into
 * big-endian blobs, which getData and getFlagsList unpack. The fetch methods return cursors
 * already on their first row, and the getters read the current row of such a cursor.
 */
package com.calvedor.jbeat.model.diary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.model.DBHelper;
import com.calvedor.jbeat.model.Database;
import com.telvirix.sound.utils.Flags;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;

public class DiaryDAO {

	private Context mContext;
	private DBHelper mDbHelper;
	private SQLiteDatabase mDb;

	public DiaryDAO(Context context) {
		mContext = context;
		mDbHelper = new DBHelper(context, Database.NAME, null, Database.VERSION);
	}

	public void open() throws SQLiteException {
		try { 
			// If a writable handle cannot be opened, a read-only one is used instead.
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) { 
			mDb = mDbHelper.getReadableDatabase();
		}
	}
	
	
	public void close() {
		// mDb is set only by open, so calling close first throws.
		mDb.close();
	}
	

	// Insert a new data
	public long saveData( String filename, String memo, Bitmap picture, short[] data, int dataSize, int totalBeat, int minBeat, Flags flags1, Flags flags2) {

		ContentValues initialValues = new ContentValues();

		initialValues.put(DiaryTable.FILENAME, filename);
		// filename and memo must be non-null, because the schema marks both NOT NULL; otherwise
		// insert fails and returns -1.
		initialValues.put(DiaryTable.MEMO, memo);

		// current date and time fields
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// HOUR is the 12-hour field (0..11). The am/pm label comes from the 24-hour value: 12 to
		// 23 is pm.
		int hour = c.get(Calendar.HOUR);
		int hour24 = c.get(Calendar.HOUR_OF_DAY);
		String pm = ( hour24 >= 12 ) ? mContext.getString(R.string.diary_time_pm) : mContext.getString(R.string.diary_time_am);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		// At 14:05:09 the time part is the pm label then 02:05:09; at 12:30 HOUR is 0, so it reads
		// the pm label then 00:30.
		String datetime = String.format( "%04d.%02d.%02d %s %02d:%02d:%02d", year, month, day, pm, hour, minute, second );

		// year*10000 + month*100 + day forms a yyyymmdd number (month 3, day 7 adds 307), so it
		// sorts and range-filters in date order; the fetch methods rebuild it the same way.
		initialValues.put(DiaryTable.REG_DATE, (year * 10000) + (month * 100) + day );
		initialValues.put(DiaryTable.REG_DATE_STR, datetime );

		if( picture != null  ){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// convert Bitmap to byte
			picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] imageInByte = stream.toByteArray();	
			initialValues.put(DiaryTable.PICTURE, imageInByte );
		}
		
		ByteBuffer byteBuffer;

		// Two bytes per sample, big-endian by ByteBuffer default. data must hold at least
		// dataSize values, and getData reads them back in the same order.
		byteBuffer = ByteBuffer.allocate( 2 * dataSize);
		for ( int n=0; n< dataSize; n++){
			byteBuffer.putShort( data[n] );
		}
		byteBuffer.flip();
		initialValues.put(DiaryTable.DATA, byteBuffer.array() );
		
		if( flags1 != null && !flags1.isEmpty( )){
			// Each point takes eight bytes, x then y as big-endian floats, the layout getFlags
			// reads back. A null or empty list leaves the column null, which getFlagsList returns
			// as null.
			byteBuffer = ByteBuffer.allocate( flags1.size() * 8 );
			for( PointF pt : flags1.getPoints() ){
				byteBuffer.putFloat( pt.x );
				byteBuffer.putFloat( pt.y );
			}
			byteBuffer.flip();
			initialValues.put(DiaryTable.FLAGS1, byteBuffer.array() );
		}

		if( flags2 != null && !flags2.isEmpty( )){
			byteBuffer = ByteBuffer.allocate( flags2.size() * 8 );
			for( PointF pt : flags2.getPoints() ){
				byteBuffer.putFloat( pt.x );
				byteBuffer.putFloat( pt.y );
			}
			byteBuffer.flip();
			initialValues.put(DiaryTable.FLAGS2, byteBuffer.array() );
		}
		
		initialValues.put(DiaryTable.TOTALBEAT, totalBeat );
		initialValues.put(DiaryTable.MINBEAT, minBeat );

		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert(DiaryTable.NAME, null, initialValues);
	}

	// Delete
	public boolean deleteData(long rowId) {
		// True only if a row with that id existed and was removed.
		return mDb.delete(DiaryTable.NAME, DiaryTable.ID + "=" + rowId, null) > 0;
	}

	// Fetch all Data List
	public Cursor fetchAllData() {

		Cursor mCursor = mDb.query(true, DiaryTable.NAME, new String[] {
				DiaryTable.ID, DiaryTable.FILENAME, DiaryTable.MEMO, DiaryTable.REG_DATE,
				DiaryTable.REG_DATE_STR },
				null,
				null,
				null,
				null,
				DiaryTable.REG_DATE + " desc, " + DiaryTable.ID + " desc",		// 기록한 날짜를 기준으로 내림차순, 그뒤 ROW Id 기준 내림차순
				null);

		// An empty result is closed and replaced by null, so callers get either null or a cursor
		// already on its first row. Each fetch method does the same.
		if ( mCursor != null && !mCursor.moveToFirst()) {
			mCursor.close();
			mCursor = null;
		}
		return mCursor;
	}

	
	// Fetch Month Data List
	public Cursor fetchMonthData(int year, int month) {
		// The bounds span every day of the month: month 3 covers year*10000 + 300 to year*10000 +
		// 399. The column's declared type contains INT, which gives it integer affinity, so these
		// string arguments compare as numbers.
		String start = String.valueOf( (year * 10000) + (month * 100) );
		String end = String.valueOf( (year * 10000) + (month * 100) + 99 );
		
		// No ordering is requested, so rows come back in whatever order SQLite yields.
		Cursor mCursor = mDb.query(true, DiaryTable.NAME, new String[] { DiaryTable.ID, DiaryTable.REG_DATE, DiaryTable.REG_DATE_STR }, 
				DiaryTable.REG_DATE + " between ? and ?", new String[] { start, end }, null, null, null, null);
		if ( mCursor != null && !mCursor.moveToFirst()) {
			mCursor.close();
			mCursor = null;
		}
		return mCursor;
	}
	
	
	
	// Fetch Day Data List
	public Cursor fetchDayData(int year, int month, int day) throws SQLException {

		Cursor mCursor = null;
		
		// month is 1-based, matching what saveData stores.
		String date = String.valueOf( (year * 10000) + (month * 100) + day );
		
		// Within the day, the most recently inserted row comes first.
		mCursor = mDb.query(true, DiaryTable.NAME, 
				new String[] { DiaryTable.ID, DiaryTable.FILENAME, DiaryTable.MEMO, DiaryTable.REG_DATE_STR, DiaryTable.REG_DATE, DiaryTable.MINBEAT }, 
				DiaryTable.REG_DATE + "=?", new String[] { date }, null, null, DiaryTable.ID + " desc", null);
		
		if ( mCursor != null && !mCursor.moveToFirst()) {
			mCursor.close();
			mCursor = null;
		}
		return mCursor;
	}

	
	// Fetch Specific Data
	public Cursor fetchData(long rowId) {

		// Only this query returns PICTURE, DATA, TOTALBEAT and the FLAGS columns, so getBitmap,
		// getData, getTotalBeat and getFlagsList need its cursor; getMinBeat also works on a
		// cursor from fetchDayData.
		Cursor mCursor = mDb.query(true, DiaryTable.NAME, new String[] {
				DiaryTable.ID,
				DiaryTable.FILENAME,
				DiaryTable.MEMO,
				DiaryTable.REG_DATE,
				DiaryTable.REG_DATE_STR,
				DiaryTable.PICTURE,
				DiaryTable.DATA,
				DiaryTable.TOTALBEAT,
				DiaryTable.MINBEAT,
				DiaryTable.FLAGS1,
				DiaryTable.FLAGS2 },
				DiaryTable.ID + "=" + rowId,
				null,
				null, null, null, null);

		if ( mCursor != null && !mCursor.moveToFirst()) {
			mCursor.close();
			mCursor = null;
		}
		return mCursor;
	}

	
	public int getTotalBeat(Cursor mCursor){
		int totalBeatColIndex = mCursor.getColumnIndex(DiaryTable.TOTALBEAT);
		return mCursor.getInt(totalBeatColIndex);
	}
	
	public int getMinBeat(Cursor mCursor){
		int minBeatColIndex = mCursor.getColumnIndex(DiaryTable.MINBEAT);
		return mCursor.getInt(minBeatColIndex);
	}
	

	public Bitmap getBitmap(Cursor mCursor){
		
		int picColumnIndex = mCursor.getColumnIndex(DiaryTable.PICTURE);
		byte[] picByteArray = mCursor.getBlob(picColumnIndex);
		
		// A row saved without a picture holds a null blob here, and reading its length then throws
		// NullPointerException.
		return BitmapFactory.decodeByteArray( picByteArray, 0, picByteArray.length );
	}
	
	
	public ShortBuffer getData(Cursor mCursor)
	{
		int dataIndex = mCursor.getColumnIndex(DiaryTable.DATA);
		byte[] dataArray = mCursor.getBlob(dataIndex);
		ByteBuffer dataBB = ByteBuffer.wrap(dataArray);
		// The view shares the blob's bytes and reads them big-endian, as saveData wrote them; it
		// holds blob length / 2 samples.
		return dataBB.asShortBuffer();
	}
	
	public Flags getFlagsList( Cursor mCursor, int type )
	{
		// type 0 selects FLAGS1; any other value selects FLAGS2.
		int flagIndex = ( type == 0 ) ?
			mCursor.getColumnIndex(DiaryTable.FLAGS1) :
			mCursor.getColumnIndex(DiaryTable.FLAGS2);
		return getFlags( mCursor, flagIndex );
	}
	
	private Flags getFlags(Cursor mCursor, int flagIndex )
	{
		byte[] bytearr = mCursor.getBlob(flagIndex);
		if( bytearr == null )
			return null;
		
		Flags flags = new Flags();
		// Each point takes 8 bytes and trailing bytes are ignored, so a 20-byte blob yields 2
		// points.
		int len = bytearr.length / 8;
		ByteBuffer bb = ByteBuffer.wrap(bytearr);
		for( int i = 0; i < len; i++ ){
			PointF pt = new PointF();
			pt.x = bb.getFloat();
			pt.y = bb.getFloat();
			flags.addFlag( mContext, pt );
		}
		return flags;
	}

	public boolean updateData(long rowId, String filename, String memo) {
		ContentValues args = new ContentValues();

		args.put(DiaryTable.FILENAME, filename);
		args.put(DiaryTable.MEMO, memo);

		// Only filename and memo change; returns true if a row with that id existed.
		return mDb.update(DiaryTable.NAME, args, DiaryTable.ID + "=" + rowId, null) > 0;
	}

}
