/*
 * Static connectivity checks through ConnectivityManager.
 */
package com.calvedor.jbeat.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {

	  public static boolean isConnectedToNetwork(Context context) {
		  ConnectivityManager cm = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  // A network that is still connecting counts as connected.
		  if (ni != null && ni.isConnectedOrConnecting()) {
			  Log.v("ecvan", "network conntected");
			  return true;
		  } else {
			  Log.v("ecvan", "network NOT conntected");
			  return false;
		  }
	  }
	  
	  public static boolean isWifiConnecting(Context context) {
		    try {
		        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        // getNetworkInfo returns null when the device has no Wi-Fi support; the resulting
		        // NullPointerException is caught and reported as false.
		        NetworkInfo.State network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		        
		        return ((network == NetworkInfo.State.CONNECTED) || network == NetworkInfo.State.CONNECTING);
		    } catch (NullPointerException e) {
		    }
		    return false;
		}  
	  
}
