/*
 * Holds the shared string key for a diary id.
 */
package com.calvedor.jbeat.config;

public class Keys {
	
	public static final String DIARY_ID = "diary_id";

}
