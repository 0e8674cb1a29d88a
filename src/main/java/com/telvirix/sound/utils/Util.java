package com.telvirix.sound.utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.util.Iterator;

public class Util {

	/**
	 * Every key of a server reply, each value as a string, so getAsString("code") works for
	 * numbers and strings alike.
	 */
	public static ContentValues getContentValues(JSONObject json) {
		ContentValues values = new ContentValues();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			values.put(key, json.optString(key));
		}
		return values;
	}

	/**
	 * The drawable id of a resource name such as "hbmov_03", or 0 when there is none.
	 */
	public static int resourcesToInt(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * metrics.densityDpi / 160f;
	}
}
