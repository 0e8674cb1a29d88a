/*
 * Summary screen shown after a recording, where the user can store it. Elapsed time, total beats
 * and beats per minute arrive as string intent extras. The graph image comes from the static
 * MyUtils.mGraphView, and the audio comes from AudioUtils' static buffers. Saving needs a
 * non-blank title and enough free internal space. It writes a BPM row on the UI thread and shows a
 * spinner. A worker thread then stores the diary record and copies the audio into the music folder
 * as a wave file. Finally, back on the UI thread, it removes the spinner and closes the screen.
 */
package com.calvedor.jbeat.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.custom.activity.BaseActivity;
import com.calvedor.jbeat.db.BPM_DB;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.telvirix.sound.utils.AudioUtils;
import com.telvirix.sound.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * 녹음완료 후 저장여부에 대한 Activity
 * 
 */

public class ISori_Save extends BaseActivity {
	private EditText mEditTitle;
	private EditText mEditContent;
	private Button mBtnSave;
	private Button mBtnCancel;
	private ImageView mImgGraph;
	private Bitmap mGraphBitmap;
	private TextView mTxtElapsedTime;
	private TextView mTxtTotalBeats;
	private TextView mTxtBeatMin;
	
	private String mTextUseBpm;
	private String mTextElapsed;
	private String mTextTotalBeats;
	private String mTextBeatMin;
	/**
	 * Date the screen was opened, as eight digits in year, month, day order; it is stored with the
	 * BPM row.
	 */
	private String mTxtDate; 

	private View.OnClickListener mBtnClickListener;
	/**
	 * Its state is stored with the BPM row as "1" (checked) or "0".
	 */
	CheckBox checkbox;
	
	private BPM_DB mBPM_DB;
	
	final private int DIALOG_PROGRESS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isori_save);
		
		checkbox = (CheckBox) findViewById(R.id.checkBox1);
		
		init();
	}
	
	/**
	 * The order matters. initObjects loads the bitmap and initListeners builds the listener before
	 * initEvents uses both. initViews also creates mBPM_DB, which save needs later.
	 */
	private void init() {
		initObjects();
		initValues();
		initListeners();
		initViews();
		initEvents();
		initContents();
	}
	
	private void initObjects() {
		// The recording screen must already have filled the shared graph view, since this screen
		// only reads its bitmap.
		mGraphBitmap = MyUtils.mGraphView.getBitmap();
	}
	
	private void initValues() {		
	}
	
	private void initListeners() {
		mBtnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.btn_save:
					save();
					break;
				case R.id.btn_cancel:
					finish();
					break;
				}
			}
		};
	}
	
	private void initViews() {
		mTxtElapsedTime = (TextView)findViewById(R.id.save_elapsed_time);
		mTxtTotalBeats = (TextView)findViewById(R.id.save_total_beats);
		mTxtBeatMin = (TextView)findViewById(R.id.save_beat_min);
		
		mEditTitle = (EditText)findViewById(R.id.edit_title);
		mEditContent = (EditText)findViewById(R.id.edit_content);
		mImgGraph = (ImageView)findViewById(R.id.img_graph);
		
		mBtnSave = (Button)findViewById(R.id.btn_save);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		
		Intent i = getIntent();
		// All three values are read as strings and shown unchanged; an intent without extras fails
		// here.
		mTextElapsed = i.getExtras().getString("time");
		mTextTotalBeats = i.getExtras().getString("total_beats");
		mTextBeatMin = i.getExtras().getString("beat");
		
		mTxtElapsedTime.setText(mTextElapsed);
		mTxtTotalBeats.setText(mTextTotalBeats);
		mTxtBeatMin.setText(mTextBeatMin);
		
		mBPM_DB = new BPM_DB(this);
	}
	
	private void initEvents() {
		mBtnSave.setOnClickListener(mBtnClickListener);
		mBtnCancel.setOnClickListener(mBtnClickListener);
		mImgGraph.setImageBitmap(mGraphBitmap);
	}
	
	private void initContents() {
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
		Date currentTime = new Date();
		mTxtDate = simpleDate.format(currentTime);
	}
	
	private void save() {
		final String title = mEditTitle.getText().toString();
		final String content = mEditContent.getText().toString();
		
		// A blank or whitespace-only title makes the save button do nothing, with no message.
		if(title != null && title.trim().length() != 0) {
			StatFs stat = new StatFs(this.getFilesDir().getPath());
			
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Bytes the app may use on the internal files partition, e.g. 1000 available blocks ×
			// 4096 bytes = 4,096,000.
			long freeSize = availableBlocks * blockSize;
			
			// Required-space estimate. Example: 10,000 buffer entries and 1,440 row bytes give
			// 40,000 + 2,880 + 172 = 43,052 bytes.
			int dataLength = AudioUtils.mRawBuffer.length;
			int saveSize = dataLength * 2 * 2 + mGraphBitmap.getRowBytes() * 2 + 
					4 + 4 + 4 + 160;
			
			// With too little space the method also returns without saving and without a message.
			if(freeSize > saveSize) {
				// The BPM row is written before the spinner and the worker start, so it is stored
				// even if the later steps fail.
				BPM_DB_Save();
				showDialog(DIALOG_PROGRESS);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The DAO is opened, used and closed entirely inside the worker, keeping
						// database writes off the UI thread.
						DiaryDAO diaryDAO = new DiaryDAO(ISori_Save.this);
						diaryDAO.open();
						diaryDAO.saveData(title, 
								content, 
								mGraphBitmap,
								AudioUtils.mRawBuffer,
								AudioUtils.mWaveIndex,
								MyUtils.mGraphView.totalBeat,
								MyUtils.mGraphView.minBeat,
								MyUtils.mGraphView.getFlags(0),
								MyUtils.mGraphView.getFlags(1));
						diaryDAO.close();
						
						//저장된 파일 복사 SD 카드에 동일 파일 생성
						String[] FileNameReplace = {"\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]"};
						
						String savedFile = title;
						for(int i=0; i < FileNameReplace.length; i++) {
							savedFile = savedFile.replaceAll(FileNameReplace[i], "_");
						}
						
						// The wave copy is named from the sanitized title, while the database
						// keeps the title exactly as typed.
						MyUtils.saveWaveOnMusicFolder(getBaseContext(),
														AudioUtils.mRawBuffer,
														AudioUtils.mWaveIndex,
														"/sdcard/sample.wav",
														savedFile);
						
						// Removing the dialog and finishing must happen on the UI thread, not on
						// the worker.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
								
								finish();
							}
						});
					}
				}).start();
			}
		}
	}
	
	private void BPM_DB_Save() {
		mBPM_DB.open();
		
		if(checkbox.isChecked()) {
			mTextUseBpm = "1";
		}else {
			mTextUseBpm = "0";
		}
		
		mBPM_DB.BPM_Insert(mTxtDate, mTextBeatMin, mTextUseBpm);
		
		mBPM_DB.close();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_PROGRESS yields null.
		ProgressDialog dialog = null;
		switch(id) {
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			break;
		}
		
		return dialog;
	}
}
