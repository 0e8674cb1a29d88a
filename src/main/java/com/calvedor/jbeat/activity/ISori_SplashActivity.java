/*
 * Shows a splash screen with the installed version name, then after a short delay posts the stored
 * certification phone, serial and device id to a server and moves to the main or certification
 * screen based on the returned code. onCreate builds the delayed runnable and the error handler,
 * and versionCheck posts that runnable three seconds later only when a network is connected. The
 * runnable starts CVerChkAsyncTask, which hops back to the UI thread to call requestData, whose
 * listener hands a good body to ParserData. With no network, a dialog is shown whose dismissal
 * ends the whole process.
 */
package com.calvedor.jbeat.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.custom.activity.BaseActivity;
import com.calvedor.jbeat.http.CommonHttp;
import com.calvedor.jbeat.http.CommonHttpListener;
import com.calvedor.jbeat.http.NetworkUtil;
import com.calvedor.jbeat.prefs.Prefs;
import com.calvedor.jbeat.util.CommonUtil;
import com.telvirix.sound.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ISori_SplashActivity extends BaseActivity{

	/**
	 * Created in onCreate on the main thread, so runnables posted to it from worker threads still
	 * run on the UI thread.
	 */
	private Handler mHandler;
	Context mContext;
	Prefs mPrefs;
	/**
	 * Only ever reset to empty, in getMarketVersion's IOException branch.
	 */
	String marketVersion ="";

	public static final String ROOT_PATH = ""+Environment.getExternalStorageDirectory();
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

	/**
	 * Each entry joins ROOT_PATH with one ROOTING_PATH, so every path sits under the external
	 * storage directory string, e.g. that directory followed by "/system/bin/su".
	 */
	public String[] RootFilesPath = new String[]{
			ROOT_PATH+ROOTING_PATH_1,
			ROOT_PATH+ROOTING_PATH_2,
			ROOT_PATH+ROOTING_PATH_3,
			ROOT_PATH+ROOTING_PATH_4
	};


	/**
	 * Checked by checkPermissions only on API 23 and above.
	 */
	private String[] mPermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isori_splash);

		mContext = this;

		mPrefs = Prefs.getInstance(mContext);
		mHandler = new Handler();

		// Runs on mHandler's thread three seconds after versionCheck posts it, and starts the
		// request chain.
		mSplash = new Runnable() {
			@Override
			public void run() {
				CVerChkAsyncTask ccat = new CVerChkAsyncTask();
				ccat.execute();
			}
		};

		// Any message, whatever its what value, shows the network-disconnected dialog.
		mErrorHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// network error
				showDisconnectedToNetwork();
			}
		};
		String version = "";
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The installed versionName feeds the label, e.g. a versionName of 1.2.0 shows "Ver
		// 1.2.0".
		version = pInfo.versionName;

		TextView verTv = (TextView)findViewById(R.id.verTv);
		verTv.setText("Ver "+version);

		// Runs last, so the layout and version label are in place before any dialog or delayed
		// request starts.
		versionCheck();
	}

	@Override
	public void onBackPressed() {

		// Removing the pending mSplash keeps the request from starting after the user leaves; if
		// it already ran, this has no effect.
		mHandler.removeCallbacks(mSplash);
		super.onBackPressed();
	}

	/**
	 * Maps each path string to a File at the same index; an empty input gives an empty array.
	 */
	private File[] createFiles(String[] sfiles){
		File[] rootingFiles = new File[sfiles.length];
		for(int i=0; i<sfiles.length; i++){
			rootingFiles[i] = new File(sfiles[i]);
		}
		return rootingFiles;
	}

	/**
	 * Returns true at the first entry that exists and is a regular file, e.g. a match at index 1
	 * breaks out with true; nulls and directories count as misses, and no arguments gives false.
	 */
	private boolean checkRootingFiles(File... file){
		boolean result = false;
		for(File f : file){
			if(f!=null && f.exists() && f.isFile()){
				result = true;

				break;
			}else{
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void onResume() {


		super.onResume();

	}

	/**
	 * Sends the stored phone, serial and device id as the "phone", "serial" and "dev" parameters;
	 * the listener below decides what happens next.
	 */
	private void requestData(){

		String url = "https://api.example/api/certification_dev";

		String deviceId = mPrefs.getCertificationDevice();
		Log.d("Test","deviceId : "+deviceId);

		// 파라미터들 처리
		HashMap<String, String> paramsList= new HashMap<String, String>();
		paramsList.put("phone", mPrefs.getCertificationPhone());
		paramsList.put("serial", mPrefs.getCertificationSerial());
		paramsList.put("dev", deviceId);

		CommonHttp mHttp = new CommonHttp(mContext);
		mHttp.sendPostDec(url, paramsList);

		mHttp.setCommonHttpListener(new CommonHttpListener() {

			@Override
			public void receiveFail(String url, JSONObject body) {
				// Both failure callbacks only show a dialog that closes itself, leaving the splash
				// open; headerError does nothing.
				showErrorDialog(mContext.getString(R.string.network_title), mContext.getString(R.string.msg_network_error));
			}

			@Override
			public void receiveData(String url, JSONObject body) {
				// 정상적으로 데이터를 받은 경우

				ParserData(body.toString());

			}


			@Override
			public void headerError(String url, String msg) {

			}

			@Override
			public void networkFail(String url, JSONObject body) {
				showErrorDialog(mContext.getString(R.string.network_title), mContext.getString(R.string.network_disconnect));
			}
		});
	}

	private void requestVerData(){


	}



	private void initListners(){

	}


	/**
	 * One-button dialog sized to fill the window and anchored top-left; dismissing it keeps this
	 * activity running.
	 */
	private void showErrorDialog(String title, String fault){

		ISori_CustomAlertDialog  icad = new ISori_CustomAlertDialog(mContext
				, getString(R.string.alert_done)
				, title
				, fault);

		WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		icad.show();

	}


	/**
	 * Same dialog as showErrorDialog, but dismissing it finishes this activity.
	 */
	private void showRootingDialog(String title, String fault){

		ISori_CustomAlertDialog  icad = new ISori_CustomAlertDialog(mContext
				, getString(R.string.alert_done)
				, title
				, fault);

		WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		icad.show();

		icad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

	}



	/**
	 * Reads "code": 0000 opens the main screen and stores certification "Y"; 1001, 1002, 1003 and
	 * 2001 open the certification screen and store "N"; any other code leaves the splash as it is.
	 * Any exception, including one from a missing code, is printed and ignored.
	 */
	private void ParserData(String result){

		try {
			Log.d("Test", "" + result);

			String strBody = result;
			JSONObject json = new JSONObject(strBody);

			String strResultCode = Util.getContentValues(json).getAsString("code");

			if(strResultCode.equals("0000")){
				moveMainActivity();
				// Still runs after moveMainActivity, since finish() only schedules the close and
				// does not end this method.
				mPrefs.setCertification("Y",true);
			}else if(strResultCode.equals("1001")){
				moveCertificationActivity();
				mPrefs.setCertification("N",true);
			}else if(strResultCode.equals("1002")){
				moveCertificationActivity();
				mPrefs.setCertification("N",true);
			}else if(strResultCode.equals("1003")){
				moveCertificationActivity();
				mPrefs.setCertification("N",true);
			}else if(strResultCode.equals("2001")){
				moveCertificationActivity();
				mPrefs.setCertification("N",true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares the server "version" to the installed versionName as plain strings: "1.3" against
	 * "1.2" is positive and shows the update dialog, while an equal or lower value goes straight
	 * on to requestData.
	 */
	private void ParserVerData(String result){

		try {
			Log.d("Test", "" + result);

			String strBody = result;
			JSONObject json = new JSONObject(strBody);

			String strResult = Util.getContentValues(json).getAsString("version");
			String version = "";

			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			version = pInfo.versionName;

			if(strResult.compareTo(version) > 0){
				showOptionalUpdate();
			} else {

				// requestData is posted to the UI thread so it runs there even when this is called
				// from a worker.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestData();
					}
				});
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The background step does no work of its own; it only posts requestData to the UI thread and
	 * returns null, and onPostExecute adds nothing.
	 */
	public class CVerChkAsyncTask extends AsyncTask<Object, Void, Float> {

		@Override
		protected Float doInBackground(Object... params) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Float result) {
			super.onPostExecute(result);
		}
	}

	private Runnable mSplash;
	private Handler mErrorHandler;
	private Runnable mOptionalUpdate;
	private Runnable mMandatoryUpdate;

	/**
	 * When connected, a worker thread posts mSplash with a 3000 ms delay onto mHandler, so the
	 * request starts on the main thread; otherwise the disconnected dialog shows at once.
	 */
	private void versionCheck(){
		if(NetworkUtil.isConnectedToNetwork(this)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.postDelayed(mSplash, 3000);

				}
			}).start();
		}else{
			showDisconnectedToNetwork();
		}

	}

	private void showDisconnectedToNetwork(){
		// Wrapped in runOnUiThread so mErrorHandler or a worker thread can call it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				ISori_CustomAlertDialog  icad = new ISori_CustomAlertDialog(mContext
						, getString(R.string.alert_done)
						, mContext.getString(R.string.network_title)
						, mContext.getString(R.string.network_disconnect));

				WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
				wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
				wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
				wmlp.gravity = Gravity.TOP | Gravity.LEFT;
				icad.show();

				icad.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						// Dismissal sends the task back, finishes the activity and kills this
						// process, so the app exits entirely.
						moveTaskToBack(true);
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());

					}
				});
			}
		});
	}
	/**
	 * Two-button dialog: a click index of 1 opens the update page with ACTION_VIEW without
	 * finishing the splash, and any other index goes on to requestData.
	 */
	private void showOptionalUpdate(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String[] btnText = {getString(R.string.alert_done),getString(R.string.alert_cancle)};
				String title = getString(R.string.update_alert_title);
				String message = getString(R.string.update_alert_message);
				final ISori_CustomAlertDialog  icad = new ISori_CustomAlertDialog(mContext, btnText
						, title
						, message);



				WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
				wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
				wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
				wmlp.gravity = Gravity.TOP | Gravity.LEFT;
				icad.show();

				icad.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

						// 1 업데이트, 그 외 인증 요청
						if(icad.getBtnClickIndex() == 1){

							// 마켓으로 이동
							Intent storeintent = new Intent(Intent.ACTION_VIEW);
							storeintent.setData(Uri.parse("http://updates.example/current"));
							startActivity(storeintent);

						}else{
							requestData();
						}

					}
				});
			}
		});
	}




	private void moveCertificationActivity(){
		// Finishing the splash after the start keeps Back from returning to it.
		Intent intent = new Intent(this, ISori_Certification.class);
		startActivity(intent);
		finish();
	}

	private void moveMainActivity(){
		Intent intent = new Intent(this, ISori_Main.class);
		startActivity(intent);
		finish();
	}


	private void moveAndroidMarkert(String url){

		// Opens the given URL with ACTION_VIEW and then closes the splash.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		finish();

	}



	/**
	 * 안드로이드 마켓에서 최신 버전 가져오기
	 * */
	public String getMarketVersion(String packageName)
	{
		try
		{
			// Jsoup 라이브러리를 이용해서 애플리케이션 상세 정보 url 에 연결해서 버전정보가 있는
			// div 의 class 값을 가져옵니다.
			Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id="+packageName)
					.get();
			// Returns the trimmed text of the first ".content" element whose itemprop is
			// softwareVersion, or null when none matches or the fetch throws IOException; this is
			// a blocking network call, so Android does not allow it on the main thread.
			Elements Version = doc.select(".content");

			for(Element mElement : Version) {
				if(mElement.attr("itemprop").equals("softwareVersion")) {
					String updatedAt = mElement.text().trim();
					return updatedAt;
				}
			}


		} catch ( IOException ex) { marketVersion = ""; ex.printStackTrace(); }

		return null;
	}




	private Boolean checkPermissions() {
		// Below API 23 permissions are granted at install, so this returns true without asking
		// CommonUtil.
		if (Build.VERSION.SDK_INT >= 23) {
			Boolean permission = CommonUtil.checkPermission(this, mPermissions);
			if (permission == false) {
				return false;
			}
		}
		return true;
	}




	// 퍼미션 리턴
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Re-checks the permissions named in the result and, if CommonUtil reports any missing,
		// runs checkPermissions again.
		Boolean permission = CommonUtil.checkPermission(this,permissions);
		if(!permission) {
			checkPermissions();
		}
	}


}
