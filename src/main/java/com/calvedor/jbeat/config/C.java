/*
 * Groups app-wide settings as static fields in nested classes, read as C.app.log or
 * C.engine.stethoscope.
 */
package com.calvedor.jbeat.config;

public class C {
	
	public static final class app {
		public static boolean log = false;
		
		public static String package_name = "com.android.isori"; // package name
		public static final String release_date = "20140919";
	}
	
	public static final class engine {
		public static String stethoscope = "stethoscope";
	}
	
}
