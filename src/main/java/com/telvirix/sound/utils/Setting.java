/*
 * Holds app-wide constants for audio framing, graph colours and temp file names, plus user
 * settings kept in static fields. Each setter marks the settings dirty. save writes every setting
 * to the private "Settings" preferences only when they are dirty, and load reads them back with
 * defaults. Until load or a setter runs, the fields hold Java defaults.
 */
package com.telvirix.sound.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class Setting {
	public static final int SONAR_GRAPH_DATA = 26;
	public static final int COLOR_WAVE_GRAPH = Color.YELLOW;
	public static final int COLOR_RMS_GRAPH = Color.parseColor("#ff3214");
    public static final int COLOR_TIME_GRAPH = Color.WHITE;
    public static final int COLOR_PLAY_GRAPH = Color.YELLOW;
	
	/**
	 * AMP_INDEX picks the active entry, and its initial value 4 selects 3.5f.
	 */
	public static final float[] AMP_VALUE = {1.f, 2.f, 2.5f, 3.f, 3.5f, 4.0f};
	public static int PLAY_VOICE_TYPE = 1;
	public static int AMP_INDEX = 4;
	
	/**
	 * Equals WAVE_SAMPLE_RATE / WAVE_FRAME_SIZE, since 8000 / 128 = 62.5 frames a second.
	 */
	public static final float FRAME_COUNT_PER_SECOND = 62.5f;
	/**
	 * 62.5 * 4 = 250 frames, which is four seconds of audio.
	 */
	public static final int FRAME_COUNT_FOR_RECORD = (int)( FRAME_COUNT_PER_SECOND * 4.f);
	public static final int WAVE_SAMPLE_RATE = 8000;
	public static final int WAVE_FRAME_SIZE = 128;
	/**
	 * 8000 * 120 = 960000 samples, two minutes at the sample rate.
	 */
	public static final int WAVE_MAX_SIZE = WAVE_SAMPLE_RATE * 120;
	public static final int WAVE_MAX_FRAME = 120000;
	
	public static final String TEMP_DIR = "temp";
	public static final String GRAPH_TEMP_FILENAME = "graph.jpg";
	public static final String WAVE_TEMP_FILENAME = "data.wav";
	public static final String TITLE_IMAGE_URL = "title.jpg"; 
	
	private static String mName;
	private static int mYear;
	private static int mMon;
	private static int mDay;
	private static boolean mSkipIntro = false;
	private static String mTitleUrl;
	private static String mLocale;
	
	/**
	 * Dirty flag set by every setter and cleared by save. load leaves it unchanged.
	 */
	private static boolean mbUpdated = false;
	
	public static String getLocale() {
		return mLocale;
	}
	
	public static void setLocale(String locale) {
		mLocale = locale;
		mbUpdated = true;
	}
	public static String getTitleUrl() {
		return mTitleUrl;
	}
	
	public static void setTitleUrl(String url) {
		mTitleUrl = url;
		mbUpdated = true;
	}
	
	public static String getName() {
		return mName;
	}
	
	public static void setName(String name) {
		mName = name;
		mbUpdated = true;
	}
	
	public static int getYear() {
		return mYear;
	}
	
	public static int getMonth() {
		return mMon;
	}
	
	public static int getDay() {
		return mDay;
	}
	
	/**
	 * Values are stored as given with no range check. load restores -1 for each field when no date
	 * was ever saved.
	 */
	public static void setDate(int year, int mon, int date) {
		mYear = year;
		mMon = mon;
		mDay = date;
		mbUpdated = true;
	}
	
	public static boolean getSkipIntro() {
		return mSkipIntro;
	}
	
	public static void setSkipIntro(boolean skipIntro) {
		mSkipIntro = skipIntro;
		mbUpdated = true;
	}
	
	public static void save(Context context) {
		if (mbUpdated) {
			// Cleared before writing, so a second save with no setter call in between writes
			// nothing.
			mbUpdated = false;
			
			// The keys here must match those read in load.
			SharedPreferences pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			
			// Every field is written each time, not just the ones that changed.
			edit.putString("Name", mName);
			edit.putInt("Year", mYear);
			edit.putInt("Mon", mMon);
			edit.putInt("Day", mDay);
			edit.putBoolean("Skip Intro", mSkipIntro);
			edit.putString("Title", mTitleUrl);
			edit.putString("Locale", mLocale);
			// commit writes synchronously on the calling thread.
			edit.commit();
		}
	}
	
	public static void load(Context context) {
		SharedPreferences pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		
		mName = pref.getString("Name", null);
		// A value of -1 marks a date that was never saved.
		mYear = pref.getInt("Year", -1);
		mMon = pref.getInt("Mon", -1);
		mDay = pref.getInt("Day", -1);
		mSkipIntro = pref.getBoolean("Skip Intro", false);
		mTitleUrl = pref.getString("Title", null);
		// Falls back to "ko" when no locale has been stored.
		mLocale = pref.getString("Locale", "ko");
	}
}
