/*
 * Writes bitmaps and sample buffers to files, and applies a language choice to an activity's
 * resources. Temporary images and waves go to the app's external cache directory, under names
 * taken from Setting or from the caller. Image bytes go through the private JPEG writer and wave
 * bytes through WaveFile.SaveToFile. Most temporary saves are marked for deletion on VM exit,
 * while the title image savers instead hand back or store the file's URI.
 */
package com.telvirix.sound.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;

import com.calvedor.jbeat.graph.MyGraphView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MyUtils {

	/**
	 * Static slot for one graph view. It starts as null, so any reader must handle null.
	 */
	public static MyGraphView mGraphView = null;

	/**
	 * Encodes at JPEG quality 100, the highest setting. Both exception types are caught without
	 * rethrow, so the caller gets no sign of whether the file was written.
	 */
	private static void saveImage(Bitmap bitmap, File file) {
		try {
			//use this stream to save the bitmap
			FileOutputStream fout = new FileOutputStream(file);
			//save bitmap 
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,fout);
			//flush the outputstream or the file may be empty
			fout.flush();
			fout.close();
		} catch (FileNotFoundException e){
		} catch (IOException e) {
		}
	}

	public static File getTempImageFile(Context context) {
		return new File(context.getExternalCacheDir(), Setting.GRAPH_TEMP_FILENAME);
	}
	
	/**
	 * Both overloads resolve inside the external cache directory and differ only in whether the
	 * name comes from Setting or from the caller.
	 */
	public static File getTempImageFile(Context context, String filename) {
		return new File(context.getExternalCacheDir(), filename);
	}

	public static File getTempWaveFile(Context context) {
		return new File(context.getExternalCacheDir(), Setting.WAVE_TEMP_FILENAME);
	}

	public static File getTempWaveFile(Context context, String filename) {
		return new File(context.getExternalCacheDir(), filename);
	}

	public static File saveTempImage(Context context, Bitmap bitmap) {	
		File file = getTempImageFile(context);
		saveImage(bitmap, file);
		
		// Registered for deletion only when the VM exits normally, so the file stays readable
		// until then.
		file.deleteOnExit();

		return file;
	}

	public static File saveTempImage(Context context, Bitmap bitmap, String filename) {	
		File file = getTempImageFile(context, filename);
		saveImage(bitmap, file);
		
		file.deleteOnExit();

		return file;
	}

	public static File saveTempWave(Context context, short[] buffer, int len) {	
		File file = getTempWaveFile(context);
		WaveFile.SaveToFile(buffer, len, file);
		
		file.deleteOnExit();

		return file;
	}

	/**
	 * Unlike the temp savers, this puts the wave in a fixed shared-storage folder and keeps it.
	 * The name comes from title, so title "take1" gives take1.wav there, and saving under the same
	 * title again replaces the earlier file.
	 */
	public static File saveWaveOnMusicFolder(Context context, short[] buffer, int len, String filename, String title) {	
		String folderPath = "/sdcard/JBEAT/Recode";
		File folder = new File(folderPath);
		if(folder.exists()==false) folder.mkdirs();//없으면 폴더를 생성하기
		
		String fullFileName = title + ".wav";
		File waveFile = new File(folderPath, fullFileName);
		WaveFile.SaveToFile(buffer, len, waveFile);

		return waveFile;
	}

	/**
	 * This overload is not marked deleteOnExit, unlike the default-named one, so its file stays
	 * until something removes it.
	 */
	public static File saveTempWave(Context context, short[] buffer, int len, String filename) {
		File file = getTempWaveFile(context, filename);
		WaveFile.SaveToFile(buffer, len, file);

		return file;
	}

	public static void saveTitleImage(Context context, Bitmap bitmap) {
		File file = new File(context.getExternalCacheDir(), Setting.TITLE_IMAGE_URL);
		saveImage(bitmap, file);

		Uri uri = Uri.fromFile(file);
		Setting.setTitleUrl(uri.toString());
	}

	public static Uri saveTitleImage2(Context context, Bitmap bitmap) {
		File file = new File(context.getExternalCacheDir(), Setting.TITLE_IMAGE_URL);
		saveImage(bitmap, file);

		return Uri.fromFile(file);
	}
	
	/**
	 * Sets the JVM default locale and pushes a fresh Configuration carrying that locale into the
	 * base context's resources. Resources looked up afterwards then follow the language code, for
	 * example "ko".
	 */
	public static void changeLocale(Activity activity, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

   }

}
