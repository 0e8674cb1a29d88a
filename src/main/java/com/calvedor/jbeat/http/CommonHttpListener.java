/*
 * Receives CommonHttp outcomes: JSON replies, failed statuses, header errors and network errors.
 */
package com.calvedor.jbeat.http;

import org.json.JSONObject;

public interface CommonHttpListener 
{
	public void receiveData(String url, JSONObject object );
	public void receiveFail(String url, JSONObject object );
	public void headerError(String type, String error_msg);	
	public void networkFail(String url, JSONObject object );
}
