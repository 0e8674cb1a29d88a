/*
 * Sends requests through AQuery that expect a JSON reply, and routes each reply to a
 * CommonHttpListener by its HTTP status. The constructor builds one AjaxCallback that every send
 * reuses, and each send adds its parameters to it. A listener must be set before replies arrive;
 * otherwise the call on it throws and is caught, printing "response fail".
 */
package com.calvedor.jbeat.http;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;

import org.json.JSONObject;

public class CommonHttp
{
	private Context mContext;
	private AQuery aQuery;
	private AjaxCallback<JSONObject> mCallback;
	private CommonHttpListener mCommonHttpListener;
	
	public CommonHttp( Context context )
	{
		mContext = context;
		aQuery = new AQuery(context);
		setCallbak();
	}
	
	public void setCommonHttpListener( CommonHttpListener listener )
	{
		mCommonHttpListener = listener;
	}
	
	public void sendPost(String url, JSONObject object )
	{
		try {
			// The whole JSON object goes as one parameter named req_data; a null object throws
			// here and is caught below.
			mCallback.param( "req_data", object.toString() );
			aQuery.ajax( url, JSONObject.class, mCallback );
		} catch (RuntimeException e) {
			System.out.println( "send fail" );
		} catch (Exception e) {
			System.out.println( "send fail" );
		}
	}
	
	public void sendPostDec(String url, HashMap<String, String> params )
	{
		try {
			// Each map entry becomes its own parameter.
			mCallback.params(params);
			aQuery.ajax(url, JSONObject.class, mCallback);
		} catch (RuntimeException e) {
			System.out.println( "send fail" );
		} catch (Exception e) {
			System.out.println( "send fail" );
		}
	}
	
	public void setCallbak()
	{
		mCallback = new AjaxCallback<JSONObject>() 
		{					  
			@Override
	        public void callback(String url, JSONObject object, AjaxStatus status) 
	        {
				super.callback(url, object, status);
				try {
					// A 200 reply with a null body reaches no listener method; network errors and
					// every other status go to their own methods.
					if( status.getCode() == 200 )
					{
						if( object != null )
						{
							mCommonHttpListener.receiveData( url, object);
						}
					}
					else if( status.getCode() == AjaxStatus.NETWORK_ERROR )
					{
						mCommonHttpListener.networkFail(url, object );
					}
					else
					{
						mCommonHttpListener.receiveFail(url, object );	
					}
				} catch (RuntimeException e) {
					System.out.println( "response fail" );
				} catch (Exception e) {
					System.out.println( "response fail" );
				}		
			}	        	
		};
		
	}

}
