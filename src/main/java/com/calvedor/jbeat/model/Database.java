/*
 * Holds the SQLite database file name and schema version.
 */
package com.calvedor.jbeat.model;

public class Database {

	public final static String NAME = "babys_heart_sound.db";
	public final static int VERSION = 1;

}
