/*
 * Stores the app's user and device settings in one private SharedPreferences file, with a typed
 * getter and staging setters and removers for each key. Every caller shares one editor, so set and
 * remove calls only stage changes until commit() or a boolean overload with commit true writes
 * them. Getters read the saved file, so a staged value is not returned until it is committed.
 * getInstance builds the single instance lazily, and the first Context passed to it decides which
 * preferences file is opened.
 */
package com.calvedor.jbeat.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

	/**
	 * Keys in the preferences file; renaming one leaves any value already saved under the old key
	 * unread.
	 */
	private final String EXIST = "exist";
	private final String PIC_URI = "pic_uri";
	private final String NAME = "name";
	private final String YEAR = "year";
	private final String MONTH = "month";
	private final String DAY = "day";
	private final String MODE = "mode";
	private final String AMPLIFY = "amplify";
	private final String CERTIFICATION = "certification";
	private final String CERTIFICATION_PHONE = "certification_phone";
	private final String CERTIFICATION_SERIAL = "certification_serial";
	private final String CERTIFICATION_DEVICE = "certification_device";
	private final String FIRST_INSTALL = "first_install";

	private String packageName;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile Prefs prefs;

	/**
	 * Once the instance exists, later calls ignore their context and return it.
	 */
	public static Prefs getInstance(Context context){
		if(prefs == null) {
			synchronized(Prefs.class){
				if(prefs == null) {
					prefs = new Prefs(context);
				}
			}
		}
		return prefs;
	}

	private Prefs(Context context){
		// The file is named after this class's package, so every caller reads and writes the same
		// file.
		packageName = getClass().getPackage().getName();
		sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		// One editor lives as long as the object; edits staged by different callers pile up in it
		// and are all written by the next commit, whoever calls it.
		editor = sharedPreferences.edit();
	}

	public void commit(){
		// Synchronous write; the boolean result of commit is discarded.
		editor.commit();
	}

	public void clear(){
		// Only stages the wipe; on commit the editor applies clear before its puts, so values
		// staged in the same batch survive.
		editor.clear();
	}

	public void clear(boolean commit){
		clear();
		if(commit){
			commit();
		}
	}

	/**
	 * False until setExist has been called once.
	 */
	public boolean isExist(){
		return sharedPreferences.getBoolean(EXIST, false);
	}

	/**
	 * Unlike the other setters this commits at once, which also writes any edits other callers
	 * have staged but not yet committed.
	 */
	public void setExist(){
		editor.putBoolean(EXIST, true);
		editor.commit();
	}

	public String getPicUri(){
		return sharedPreferences.getString(PIC_URI, null);
	}

	public void setPicUri(String picUri){
		editor.putString(PIC_URI, picUri);
	}

	/**
	 * Each boolean overload stages the change and writes it only when commit is true, together
	 * with every other edit staged so far.
	 */
	public void setPicUri(String picUri, boolean commit){
		setPicUri(picUri);
		if(commit){
			commit();
		}
	}

	public void removePicUri(){
		editor.remove(PIC_URI);
	}

	public void removePicUri(boolean commit){
		removePicUri();
		if(commit){
			commit();
		}
	}

	public String getName(){
		return sharedPreferences.getString(NAME, null);
	}

	public void setName(String name){
		editor.putString(NAME, name);
	}

	public void setName(String name, boolean commit){
		setName(name);
		if(commit){
			commit();
		}
	}

	public void removeName(){
		editor.remove(NAME);
	}

	public void removeName(boolean commit){
		removeName();
		if(commit){
			commit();
		}
	}

	/**
	 * -1 means no year has been saved; month and day use the same sentinel.
	 */
	public int getYear(){
		return sharedPreferences.getInt(YEAR, -1);
	}

	public void setYear(int year){
		editor.putInt(YEAR, year);
	}

	public void setYear(int year, boolean commit){
		setYear(year);
		if(commit){
			commit();
		}
	}

	public void removeYear(){
		editor.remove(YEAR);
	}

	public void removeYear(boolean commit){
		removeYear();
		if(commit){
			commit();
		}
	}
	public int getMonth(){
		return sharedPreferences.getInt(MONTH, -1);
	}

	public void setMonth(int month){
		editor.putInt(MONTH, month);
	}

	public void setMonth(int month, boolean commit){
		setMonth(month);
		if(commit){
			commit();
		}
	}

	public void removeMonth(){
		editor.remove(MONTH);
	}

	public void removeMonth(boolean commit){
		removeMonth();
		if(commit){
			commit();
		}
	}

	public int getDay(){
		return sharedPreferences.getInt(DAY, -1);
	}

	public void setDay(int day){
		editor.putInt(DAY, day);
	}

	public void setDay(int day, boolean commit){
		setDay(day);
		if(commit){
			commit();
		}
	}

	public void removeDay(){
		editor.remove(DAY);
	}

	public void removeDay(boolean commit){
		removeDay();
		if(commit){
			commit();
		}
	}

	/**
	 * Defaults to 0 when no mode has been saved.
	 */
	public int getMode(){
		return sharedPreferences.getInt(MODE, 0);
	}

	public void setMode(int mode){
		editor.putInt(MODE, mode);
	}

	public void setMode(int mode, boolean commit){
		setMode(mode);
		if(commit){
			commit();
		}
	}

	public void removeMode(){
		editor.remove(MODE);
	}

	public void removeMode(boolean commit){
		removeMode();
		if(commit){
			commit();
		}
	}

	/**
	 * Defaults to 1 when no amplify value has been saved.
	 */
	public int getAmplify(){
		return sharedPreferences.getInt(AMPLIFY, 1);
	}

	public void setAmplify(int amplify){
		editor.putInt(AMPLIFY, amplify);
	}

	public void setAmplify(int amplify, boolean commit){
		setAmplify(amplify);
		if(commit){
			commit();
		}
	}

	public void removeAmplify(){
		editor.remove(AMPLIFY);
	}

	public void removeAmplify(boolean commit){
		removeAmplify();
		if(commit){
			commit();
		}
	}

	/**
	 * Defaults to "N" when nothing is saved, while the phone, serial and device values below
	 * default to an empty string.
	 */
	public String getCertification(){
		return sharedPreferences.getString(CERTIFICATION, "N");
	}

	public void setCertification(String certification){
		editor.putString(CERTIFICATION, certification);
	}

	public void setCertification(String certification, boolean commit){
		setCertification(certification);
		if(commit){
			commit();
		}
	}

	public void removeCertification(){
		editor.remove(CERTIFICATION);
	}

	public void removeCertification(boolean commit){
		removeCertification();
		if(commit){
			commit();
		}
	}

	public String getCertificationPhone(){
		return sharedPreferences.getString(CERTIFICATION_PHONE, "");
	}

	public void setCertificationPhone(String certification_phone){
		editor.putString(CERTIFICATION_PHONE, certification_phone);
	}

	public void setCertificationPhone(String certification_phone, boolean commit){
		setCertificationPhone(certification_phone);
		if(commit){
			commit();
		}
	}

	public void removeCertificationPhone(){
		editor.remove(CERTIFICATION_PHONE);
	}

	public void removeCertificationPhone(boolean commit){
		removeCertificationPhone();
		if(commit){
			commit();
		}
	}

	public String getCertificationSerial(){
		return sharedPreferences.getString(CERTIFICATION_SERIAL, "");
	}

	public void setCertificationSerial(String certification_serial){
		editor.putString(CERTIFICATION_SERIAL, certification_serial);
	}

	public void setCertificationSerial(String certification_serial, boolean commit){
		setCertificationSerial(certification_serial);
		if(commit){
			commit();
		}
	}

	public void removeCertificationSerial(){
		editor.remove(CERTIFICATION_SERIAL);
	}

	public void removeCertificationSerial(boolean commit){
		removeCertificationSerial();
		if(commit){
			commit();
		}
	}

	public String getCertificationDevice(){
		return sharedPreferences.getString(CERTIFICATION_DEVICE, "");
	}

	public void setCertificationDevice(String certification_device){
		editor.putString(CERTIFICATION_DEVICE, certification_device);
	}

	public void setCertificationDevice(String certification_device, boolean commit){
		setCertificationDevice(certification_device);
		if(commit){
			commit();
		}
	}

	public void removeCertificationDevice(){
		editor.remove(CERTIFICATION_DEVICE);
	}

	public void removeCertificationDevice(boolean commit){
		removeCertificationDevice();
		if(commit){
			commit();
		}
	}

	/**
	 * Stored as a string and defaults to "0", unlike name and picture URI, which default to null.
	 */
	public String getFirstInstall(){
		return sharedPreferences.getString(FIRST_INSTALL, "0");
	}

	public void setFirstInstall(String first_install){
		editor.putString(FIRST_INSTALL, first_install);
	}

	public void setFirstInstall(String first_install, boolean commit){
		setFirstInstall(first_install);
		if(commit){
			commit();
		}
	}

	public void removeFirstInstall(){
		editor.remove(FIRST_INSTALL);
	}

	public void removeFirstInstall(boolean commit){
		removeFirstInstall();
		if(commit){
			commit();
		}
	}

}
