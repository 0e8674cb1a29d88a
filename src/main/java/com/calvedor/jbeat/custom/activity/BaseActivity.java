/*
 * Before the framework teardown, recycles the window's decor view tree through RecycleUtils and
 * then asks for garbage collection. Also offers a filename cleaner and a default index chosen from
 * the device's manufacturer and model.
 */
package com.calvedor.jbeat.custom.activity;

import android.app.Activity;
import android.os.Build;

import com.telvirix.sound.utils.RecycleUtils;

public class BaseActivity extends Activity {

	/**
	 * Fourteen ascending values, from 1.0e-06 to 140.0e-06.
	 */
	public float[] ampValueFloat = { 1.0e-06f, 2.0e-06f, 4.0e-06f, 8.0e-06f,
			13.0e-06f, 18.0e-06f, 25.0e-06f, 40.0e-06f, 55.0e-06f, 65.0e-06f,
			80.0e-06f, 100.0e-06f, 120.0e-06f, 140.0e-06f };

	@Override
	protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());	
		System.gc();
		
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
	}
	
	/**
	 * 특수문자 변경하기
	 */
	public String replaceFileName( String name){
		String filename = name;
		// Each entry is a regex: metacharacters sit in brackets to match literally, and "\\\\"
		// matches one backslash. For example, "a/b:c?" becomes "a_b_c_".
		String[] invalidName = {"\\\\","/",":","[*]","[?]","\"","<",">","[|]"};
		
		// patterns are regular expressions
		for( int i=0;i<invalidName.length;i++)
			filename = filename.replaceAll(invalidName[i], "_");
					
		return filename;
	}
	
	@SuppressWarnings("deprecation")
	public int getDefaultAmpIndex(){
		int ampIndex = 3;

		String manufacturer = Build.MANUFACTURER;

		// Both capitalizations are checked, and the first matching model prefix wins. "SM-N910"
		// gives 6, and an unmatched Samsung model keeps 3.
		if(manufacturer.contains("samsung")||manufacturer.contains("Samsung")){
			String model = Build.MODEL;
			if(model.contains("SM-N91"))
				ampIndex = 6;
			else if(model.contains("SM-G90"))
				ampIndex = 2;
			else if(model.contains("SHV-E3"))
				ampIndex = 3;
			else if(model.contains("SHV-E2"))
				ampIndex = 2;
			else if(model.contains("SM-N90"))
				ampIndex = 3;
			else if(model.contains("SM-N75"))
				ampIndex = 3;
		}
		else
		{
			String model = Build.MODEL;
			// Non-Samsung devices get 3 for LG-F3 or LG-F4 models and 2 for any other.
			if(model.contains("LG-F3") || model.contains("LG-F4"))
				ampIndex = 3;
			else
				ampIndex = 2;
		}	
		return ampIndex;
	}
}
