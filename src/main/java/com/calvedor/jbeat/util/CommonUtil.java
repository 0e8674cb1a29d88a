package com.calvedor.jbeat.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class CommonUtil {

	/**
	 * Permissions that are denied and need no rationale are requested with request code 100, and
	 * the result callback must match that code. Returns false when any permission is denied.
	 */
	public static Boolean checkPermission(Activity context,String[] permissions){
		boolean permission = true;
		ArrayList<String> permissionList= new ArrayList<String>();
		for(int i=0; i<permissions.length; i++){
			int hasPermission = context.checkSelfPermission(permissions[i]);
			if(hasPermission != PackageManager.PERMISSION_GRANTED){
				if(ActivityCompat.shouldShowRequestPermissionRationale(context,permissions[i])){
					permission = false;
				}else{
					permissionList.add(permissions[i]);
				}
			}
		}

		if(permissionList.size() != 0){
			String[] array = new String[permissionList.size()];
			array = permissionList.toArray(array);
			ActivityCompat.requestPermissions(context,array, 100);
			permission = false;
		}
		return permission;
	}
}
