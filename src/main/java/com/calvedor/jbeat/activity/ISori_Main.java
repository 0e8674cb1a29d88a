/*
 * Main menu screen that opens the recording, diary and music screens. Both recording buttons start
 * the same recording activity and differ only in the boolean "type" extra: true from the baby
 * button, false from the adult one. The back key must be pressed twice within three seconds to
 * close the screen. The first press shows a toast and sets m_exitFlag, and a delayed Handler
 * message clears that flag again. Storage, audio recording and phone state permissions are checked
 * only on Android 6.0 and later.
 */
package com.calvedor.jbeat.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.util.CommonUtil;

/***
 * 녹음, 일기, 음악 화면으로 이동하는 메인 Activity
 */
public class ISori_Main extends Activity implements View.OnClickListener {

	private RelativeLayout mBtn_Recording_baby;
	private RelativeLayout mBtn_Recording_adult;
	private RelativeLayout mBtn_Diary;
	private RelativeLayout mBtn_Music;
	private Handler m_exitHandler;
	/**
	 * True only between a first back press and the handler's message 0 three seconds later; a back
	 * press while it is true finishes the activity.
	 */
	private boolean m_exitFlag = false;
	private String[] mPermissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isori_main);

		mBtn_Recording_baby = (RelativeLayout)findViewById(R.id.btn_record_start_baby);
		mBtn_Recording_baby.setOnClickListener(this);
		mBtn_Recording_adult = (RelativeLayout)findViewById(R.id.btn_record_start_adult);
		mBtn_Recording_adult.setOnClickListener(this);
		mBtn_Diary = (RelativeLayout)findViewById(R.id.btn_diary);
		mBtn_Diary.setOnClickListener(this);
		mBtn_Music = (RelativeLayout)findViewById(R.id.btn_music);
		mBtn_Music.setOnClickListener(this);
		// The handler is built on the UI thread, so the delayed message 0 from onKeyDown resets
		// the flag on that same thread.
		m_exitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					m_exitFlag = false;
					break;
				}
			}
		};
	}

	private Boolean checkPermissions() {
		// Below API 23 permissions are granted at install time, so the method returns true without
		// checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			Boolean permission = CommonUtil.checkPermission(this, mPermissions);
			if(!permission)
				return false;
		}
		return true;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Checks the permissions that were just requested; on a false result it runs
		// checkPermissions again.
		Boolean permission = CommonUtil.checkPermission(this, permissions);
		if(!permission){
			checkPermissions();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_record_start_baby:
			Intent intent = new Intent(this, ISori_Recording.class);
			// The adult button below opens the same activity and differs only by passing false
			// here.
			intent.putExtra("type", true);
			startActivity(intent);
			break;
		case R.id.btn_record_start_adult:
			Intent intent_adult = new Intent(this, ISori_Recording.class);
			intent_adult.putExtra("type", false);
			startActivity(intent_adult);

			break;
		case R.id.btn_diary:
			startActivity(new Intent(this, ISori_Diary.class));
			
			break;
		case R.id.btn_music:
			startActivity(new Intent(this, ISori_MusicActivity.class));
			break;
			
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bValue = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Example: a back press at 0 ms shows the toast and schedules the reset for 3000 ms. A
			// second press at 2000 ms finishes the activity, while one at 4000 ms shows the toast
			// again. The early return skips super, so the default back handling does not run on
			// the first press.
			if(!m_exitFlag) {
				Toast.makeText(this, R.string.app_back_text, Toast.LENGTH_SHORT).show();
				m_exitFlag = true;
				m_exitHandler.sendEmptyMessageDelayed(0, 3000);
				return bValue;
			}
			// Second press within the window: the activity closes, and super still receives the
			// key event.
			finish();
			bValue = super.onKeyDown(keyCode, event);
			break;
		default:
			bValue = super.onKeyDown(keyCode, event);
			break;
		}
		return bValue;
	}
	
	private void btnClickable(Boolean bClick) {
		mBtn_Recording_baby.setClickable(bClick);
		mBtn_Recording_adult.setClickable(bClick);
		mBtn_Diary.setClickable(bClick);
		mBtn_Music.setClickable(bClick);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
}
