/*
 * Drives a heart-sound recording screen: it records through AudioUtils, shows a countdown, total
 * beats and beats per minute, and can play back, reload and save a recording. The boolean "type"
 * extra picks one of two layouts, and nMode records the choice. The standard layout (0) has a
 * heart frame animation and volume controls; the adult layout (1) has a MyGraphView graph and a
 * 30-second check that opens a result screen. Setup runs in a fixed order from onCreate through
 * init, and a stored diary entry is loaded on the first window focus. Recording callbacks post
 * their UI work to views or to runOnUiThread, and setTopBtns sets the buttons from
 * AudioUtils.getState() after each change.
 */
package com.calvedor.jbeat.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.config.Keys;
import com.calvedor.jbeat.custom.activity.BaseActivity;
import com.calvedor.jbeat.db.BPM_DB;
import com.calvedor.jbeat.graph.MyGraphView;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.calvedor.jbeat.prefs.Prefs;
import com.telvirix.sound.utils.AudioUtils;
import com.telvirix.sound.utils.Flags;
import com.telvirix.sound.utils.MyUtils;
import com.telvirix.sound.utils.Setting;
import com.telvirix.sound.utils.Util;

import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ISori_Recording extends BaseActivity {
	
	/**
	 * Values for nPlayMode. RECORD_MODE turns on the 30-second countdown and the result check,
	 * PLAY_MODE keeps the 120-second count, and 0 is what every standard-layout action sets.
	 */
	private static final int RECORD_MODE = 1;
	private static final int PLAY_MODE = 2;
	private static final String TAG = "ISori_Recording";
	private Button mBtnPlay;
	private Button mBtnRecord;
	private Button mBtnStop;
	private Button mBtnSave;
	private ImageView mImgHeart;
	
	private TextView mTxtElapsedTime;
	private TextView mTxtTotalBeats;
	private TextView mTxtBeatMin;
	
	private Prefs mPrefs;
	/**
	 * Amplify index read from Prefs. initAmplify passes it to Setting.PLAY_VOICE_TYPE, and it is
	 * the preselected item in DIALOG_SELECT_ENV.
	 */
	private int mAmplify;
	
	/**
	 * Graph mode preference, applied by initMode on the first window focus: 0 selects RMS and 1
	 * selects wave.
	 */
	private int mMode;
	
	private MyGraphView mCtMyGraphView = null;
	
	/**
	 * Ids for onCreateDialog, used through showDialog and removeDialog.
	 */
	private final int DIALOG_SELECT_ENV	= 1;
	private final int DIALOG_SELECT_MODE	= 2;
	private final int DIALOG_MIC			= 3;
	private final int DIALOG_PROGRESS	= 4;
	
	/**
	 * Latch so the first-focus setup in onWindowFocusChanged runs only once.
	 */
	private boolean mInit;
	/**
	 * Kept current by mHeadsetPlugReceiver and read at each record start to turn echo back on or
	 * off.
	 */
	private boolean mIsHeadsetPluged;
	
	/**
	 * Diary row id from the intent. Only a value above 0 loads a stored recording.
	 */
	private int mDiaryId;
	/**
	 * Gates the save dialog. Starting a recording or loading an entry sets it true, and only
	 * initValues clears it.
	 */
	private boolean mIsExistData;
	
	/**
	 * Latest totals from the record callback, which save() stores in the standard layout. The
	 * adult layout saves the graph's totals instead.
	 */
	private int mBeatCount = 0, mBeatMin = 0;
	
	private String mTxtDate;
	private BPM_DB mBPM_DB;
	
	Context mContext;
	
	// Set seek bar for amp value 
	private int user_amp_volume = -1; // -1 : not settled
	private SeekBar sb;

	// Volume
	Button volMinusBtn, volPlusBtn;
	
	int nMode = 0; // 0: standard layout, 1: adult layout
	
	// Heart beat animation
	AnimationDrawable mframeAnimation = null;
	ImageView heartImg;
	
	TextView btnRecordText, btnStopText, btnResetText, btnSaveRecordText;
	/**
	 * Elapsed whole seconds from the last record callback, sent as the float "time" extra to the
	 * result screen.
	 */
	float nTime = 0;
	int nPlayMode = 0;
	/**
	 * The callback can report the same second for several frames, so this latch makes the
	 * 30-second check fire once. It is cleared on any other second.
	 */
	Boolean bCheck30sec = false;
	/**
	 * True while the save dialog is open, so onPause keeps the graph that save() reads through
	 * MyUtils.mGraphView.
	 */
	Boolean bCheckPopup = false;
	
	private AlertDialog mNoiseDialog; // noise cancelling alert dialog
	
	private AudioUtils.RecordCallback mRecordCallback;
	private AudioUtils.PlayCallback mPlayCallback;
	private View.OnClickListener mTopBtnClickListener;
	private View.OnClickListener mTopBtnClickListenerAdult;
	private BroadcastReceiver mHeadsetPlugReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on for the length of a recording.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mContext = this;
		
		Intent intent = getIntent();
		// If the extras lack "type", getBoolean yields false and the adult layout is used.
		boolean bType = (intent.getExtras().getBoolean("type"));
		if (bType == true)
		{
			setContentView(R.layout.isori_recording);
			nMode = 0;
		} else {
			setContentView(R.layout.isori_recording_adult);
			nMode = 1;
		}
		
        // Volume bar
		sb = (SeekBar)findViewById(R.id.seekBar1);
		// The range 0 to length-1 lets the progress value index ampValueFloat directly.
		sb.setMax(ampValueFloat.length-1);
		sb.setProgress(getAmpValueUsingPreferences());
		// The listener is attached after the initial setProgress, so loading the stored level does
		// not write it back.
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is ignored, so programmatic changes made by the volume buttons are also
				// stored and applied.
				userChangeAmpVolume(progress);
			}
			
			private void userChangeAmpVolume(int progress) {
				user_amp_volume = progress;
				setAmpValueUsingPreferences(progress);
			}
		});
		
		
		init();
		
		createNoiseDialog();
	}
	
	/**
	 * Drops references to views, listeners, callbacks and the dialog. The heart-animation or graph
	 * references are cleared according to nMode.
	 */
	private void controlRelease() {
		if(nMode == 0)
		{
			mframeAnimation = null;
			heartImg = null;
			mTopBtnClickListener = null;
		} else {
			mTopBtnClickListenerAdult = null;
			mCtMyGraphView = null;
		}
		
		mBtnPlay = null;
		mBtnRecord = null;
		mBtnStop = null;
		mBtnSave = null;
		mPrefs = null;
		mImgHeart = null;
		
		volMinusBtn = null;
		volPlusBtn = null;
		
		btnRecordText = null;
		btnStopText = null;
		btnResetText = null;
		btnSaveRecordText = null;
		
		mTxtElapsedTime = null;
		mTxtTotalBeats = null;
		mTxtBeatMin = null;
		
		sb = null;
		
		mNoiseDialog = null;
		
		mRecordCallback = null;
		mPlayCallback = null;
		
		mHeadsetPlugReceiver = null;
	}
	
	/**
	 * The stored index is read, falling back to getDefaultAmpIndex() when nothing is stored (-1).
	 * As a side effect, the matching amp value is pushed to AudioUtils, so calling this also
	 * applies the stored level.
	 */
	private int getAmpValueUsingPreferences() {
		SharedPreferences pref = getSharedPreferences("isori.volume", MODE_PRIVATE);
		int vol = pref.getInt("AmpVolume", -1);
		// -1 is the default for a key that was never stored.
		if (vol == -1)
			vol = getDefaultAmpIndex();
		
		AudioUtils.setAmpValue(ampValueFloat[vol]);
		return vol;
	}
	
	/**
	 * Stores the index under "AmpVolume" and applies the matching level. For example, 3 stores 3
	 * and passes ampValueFloat[3] to AudioUtils.
	 */
	private void setAmpValueUsingPreferences(int value) {
		SharedPreferences pref = getSharedPreferences("isori.volume", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("AmpVolume", value);
		// commit writes before returning, and the volume buttons read the value straight back.
		edit.commit();
		
		AudioUtils.setAmpValue(ampValueFloat[value]);
	}
	
	@Override
	protected void onPause() {
		// Stops any recording or playback when the screen leaves the foreground. setTopBtns then
		// reflects the idle state.
		switch(AudioUtils.getState()) {
		case AudioUtils.STATE_RECORD:
			AudioUtils.stopRecord();
			if(nMode == 1)
				mCtMyGraphView.stopRecord();
			stopHeartAni();
		
			break;
		case AudioUtils.STATE_PLAY:
		case AudioUtils.STATE_PAUSE:
			AudioUtils.stopAudio();
			break;
		}
		
		// The graph is kept while the save dialog is showing, because the dismiss handler saves
		// its bitmap and flags.
		if(bCheckPopup == false)
		{
			if(nMode == 1)
				mCtMyGraphView.clear();
		}
		
		setTopBtns();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with AudioUtils.initialize in initContents, and the unregister pairs with
		// registerReceiver in initEvents.
		AudioUtils.deInitialize();
		
		unregisterReceiver(mHeadsetPlugReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Graph mode is applied here on the first focus rather than in onCreate, and mInit keeps
		// it from running again.
		if(mInit != true && hasFocus == true) {
			Log.d("Test mode", ""+mMode);
			initMode(mMode);
			
			mInit = true;
			
			// A stored recording is read on a worker thread while an indeterminate spinner is
			// shown.
			if(mDiaryId > 0) {
				showDialog(DIALOG_PROGRESS);
				
				new Thread(new Runnable() {
					public void run() {
						final DiaryDAO diaryDAO = new DiaryDAO(ISori_Recording.this);
						diaryDAO.open();
						Cursor c = diaryDAO.fetchData( mDiaryId );
						if ( null != c ) {
							final ShortBuffer shortBuffer = diaryDAO.getData(c);
							
							// Hands the stored samples to AudioUtils so the play button replays
							// them.
							AudioUtils.setData(shortBuffer);
							
							final int totalBeat = diaryDAO.getTotalBeat(c);
							final int minBeat = diaryDAO.getMinBeat(c);
							
							// Flag lists 0 and 1 are the two sets the graph draws, matching
							// getFlags(0) and getFlags(1) used when saving.
							Flags flags1 = diaryDAO.getFlagsList(c, 0);
							Flags flags2 = diaryDAO.getFlagsList(c, 1);
							if(nMode == 1)
								mCtMyGraphView.setFlags(flags1, flags2);
							
							c.close();
							diaryDAO.close();
							
							if(nMode == 1)
							{
								// Rebuilds the graph from the loaded data: fill, clear, set the
								// range to one full recording of Setting.FRAME_COUNT_FOR_RECORD
								// frames, draw, then redraw.
								mCtMyGraphView.fillData();
								mCtMyGraphView.clear();
								mCtMyGraphView.setRange(0, Setting.FRAME_COUNT_FOR_RECORD);
								mCtMyGraphView.drawGraph();
								mCtMyGraphView.redraw();
							}
							// Text views and buttons change only on the UI thread. mIsExistData is
							// set so the save button opens its dialog for the loaded entry.
							runOnUiThread(new Runnable() {
								public void run() {
									mTxtTotalBeats.setText( String.format("%d", totalBeat) );
									mTxtBeatMin.setText( String.format("%d", minBeat) );
									
									setTopBtns();
									// set save mode
									mIsExistData = true;
									
									removeDialog(DIALOG_PROGRESS);
								}
							});
						}
					}
				}).start();
			}
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void prepare() {
		Intent intent = getIntent();
		// A missing DIARY_ID gives 0, which means a new recording with nothing to load.
		mDiaryId = intent.getIntExtra(Keys.DIARY_ID, 0);
	}
	
	private void init() {
		// Order matters here. mPrefs must exist before initValues reads it, listeners must exist
		// before initEvents attaches them and registers the receiver, views must be found before
		// button images and events are set, and initContents uses mAmplify from initValues.
		prepare();
		initObjects();
		initValues();
		initListeners();
		initViews();
		setBtnAndTextImage(nMode);
		initEvents();
		initContents();
		
		if(nMode == 0)
		{
			// Only the standard layout builds the animation. start and stopHeartAni do nothing
			// while mframeAnimation is null, so the adult layout can call them safely.
			initHeartAni();
		}
	}
	
	private void initObjects() {
		mPrefs = Prefs.getInstance(this);
	}
	
	private void initValues() {
		mInit = false;
		
		mIsHeadsetPluged = false;
		
		mMode = mPrefs.getMode();
		Log.d("mode", ""+mMode);
		mAmplify = mPrefs.getAmplify();
		Log.d("getAmplify", ""+mAmplify);
		
		mIsExistData = false;
	}
	
	/**
	 * Built once and reused by the record callback whenever noise stops a recording. CANCEL leaves
	 * recording stopped.
	 */
	private void createNoiseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.noise_text);
		
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	
            	// OK restarts recording the same way the record buttons do. nPlayMode is left as
            	// it was, so the earlier countdown rule still applies.
            	if(mIsHeadsetPluged == true) {
					AudioUtils.setEchoBack(true);
				} else {
					AudioUtils.setEchoBack(false);
				}
        		AudioUtils.startRecord(mRecordCallback);
        		if(nMode == 1)
        			mCtMyGraphView.startRecord();
                // Does nothing in the adult layout, where no animation exists.
                startHeartAni();
                
                mIsExistData = true;
                setTopBtns();
			}
		});
		
		mNoiseDialog = builder.create();
	}
	
	private void initListeners() {
		mRecordCallback = new AudioUtils.RecordCallback() {
			@Override
			public void onReadError(int error) {
				
			}
			
			@Override
			public void onData(final short[] wave, final short[] dbGraph, final short[] freqGraph,
					final int waveIndex, final int beatCount, final int bpm) {

				// Whole seconds from the frame index. For example, with F frames per second, index
				// 3F-1 gives 3F/F = 3.
				final int time = (int)((waveIndex+1)/Setting.FRAME_COUNT_PER_SECOND);
				nTime = time;

				mTxtElapsedTime.post(new Runnable() {
					@Override
					public void run() {
						// adult record mode counts down 30 seconds, the other modes 120 seconds
						if( nPlayMode != 0 && nPlayMode != PLAY_MODE)
						{
							// (30-time) is below 60 for any time of 0 or more, so this shows
							// 00:SS. For example, time 12 shows "00:18".
							if((30-time) >= 60) {
								mTxtElapsedTime.setText(String.format("%02d:%02d", (30-time)/60, (30-time)%60));
							}
							else {
								mTxtElapsedTime.setText(String.format("00:%02d", 30-time));
							}
						}
						else {
							// For example, time 45 leaves 75 seconds and shows "01:15", while time
							// 70 leaves 50 and shows "00:50".
							if((120-time) >= 60) {
								mTxtElapsedTime.setText(String.format("%02d:%02d", (120-time)/60, (120-time)%60));
							}
							else {
								mTxtElapsedTime.setText(String.format("00:%02d", 120-time));
							}
						}

						mTxtTotalBeats.setText( String.format("%d", beatCount) );
						mTxtBeatMin.setText( String.format("%d", bpm) );

						mBeatCount = beatCount;
						mBeatMin = bpm;

						if(nMode == 1)
						{
							// The graph keeps its own totals, and save() reads them through
							// MyUtils.mGraphView in the adult layout.
							mCtMyGraphView.totalBeat = beatCount;
							mCtMyGraphView.minBeat = bpm;

							if(nPlayMode == RECORD_MODE)
							{
								// At the 30-second mark of an adult recording there are two
								// outcomes. Below 40 bpm the recording is stopped and discarded
								// with an alert. Otherwise ISori_Adult_Result opens with the time
								// and bpm, and recording stops.
								if( time == 30 )
								{
									if( bCheck30sec == false )
									{
										bCheck30sec = true;

										if( bpm < 40 )
										{
											AudioUtils.stopRecord();
											mCtMyGraphView.stopRecord();
											// initReSet also calls resetRecord on the graph, so
											// the low-rate recording is dropped before the alert
											// shows.
											initReSet();
											setTopBtns();
											mCtMyGraphView.post(new Runnable() {
												@Override
												public void run() {
													ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog( mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.bpmUnder40Text) ); 
													WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes(); 
													wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
													wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
													wmlp.gravity = Gravity.TOP | Gravity.LEFT;
													icad.show(); 
												}
											});
										}
										else
										{
											mCtMyGraphView.post(new Runnable() {
												@Override
												public void run() {
													Intent result_intent = new Intent(ISori_Recording.this, ISori_Adult_Result.class);
													// nTime is a float and bpm an int, so the two extras
													// have different types.
													result_intent.putExtra("time", nTime);
													result_intent.putExtra("bpm", bpm);
													startActivity(result_intent);
													
													AudioUtils.stopRecord();
													mCtMyGraphView.stopRecord();
													initReSet();
													setTopBtns();
												}
											});
										}
									}
								}
								else {
									// Re-arms the 30-second latch once the reported second moves
									// on.
									bCheck30sec = false;
								}
							}
						}
					}
				});

				// A noise flag of 1 stops recording. The stop runs only while still recording,
				// because several callbacks can queue this before the first one runs. The noise
				// dialog's OK button restarts recording with the same callback.
				int flag = AudioUtils.getNoiseFlag();
				if(flag == 1) {
					if(nMode == 1)
					{
						mCtMyGraphView.post(new Runnable() {
							@Override
							public void run() {
								if(AudioUtils.getState() == AudioUtils.STATE_RECORD) {
									Log.i(TAG, "NoiseFlag is 1");
									AudioUtils.stopRecord();
									mCtMyGraphView.stopRecord();
									setTopBtns();
								}
							}
						});
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(AudioUtils.getState() == AudioUtils.STATE_RECORD) {
									Log.i(TAG, "NoiseFlag is 1");
									AudioUtils.stopRecord();
									setTopBtns();
									stopHeartAni();
								}
							}
						});
					}
					
					// The noise dialog is shown in both layouts, after the stop above is queued.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mNoiseDialog.show();
						}
					});
				}
				
				// The 120-second limit applies in every mode. In RECORD_MODE the 30-second branch
				// normally ends recording first.
				if((120-time) <= 0) {
					if(nMode == 1)
					{
						mCtMyGraphView.post(new Runnable() {
							@Override
							public void run() {
								AudioUtils.stopRecord();
								mCtMyGraphView.stopRecord();
								setTopBtns();
								// setTopBtns disables save in every state, so save is enabled
								// afterwards to allow saving the finished recording.
								mBtnSave.setEnabled(true);

								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setTitle(R.string.app_name);
								builder.setMessage(R.string.recording_time_over);
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							}
						});
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Stops whichever of recording or playback is active, then enables
								// save after setTopBtns for the same reason as in the graph
								// branch.
								switch(AudioUtils.getState()) {
								case AudioUtils.STATE_RECORD:
									AudioUtils.stopRecord();
									if(nMode == 0)
										stopHeartAni();
									break;
								case AudioUtils.STATE_PLAY:
								case AudioUtils.STATE_PAUSE:
									AudioUtils.stopAudio();
									break;
								}

								setTopBtns();
								mBtnSave.setEnabled(true);

								if(nMode == 0)
									mTxtElapsedTime.setText("02:00");
								else
									mTxtElapsedTime.setText("00:00");

								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setTitle(R.string.app_name);
								builder.setMessage(R.string.recording_time_over);
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							}
						});
					}
				} else {
					// The graph only gets frames that arrive before the time limit.
					if(nMode == 1)
						mCtMyGraphView.onData(wave, dbGraph, freqGraph, waveIndex);
				}
			}
		};
		
		mPlayCallback = new AudioUtils.PlayCallback() {
			@Override
			public void onUpdatePos(final int ms) {
				if(ms >= 0) {
					// Negative positions are ignored. The position divided by WAVE_SAMPLE_RATE
					// gives the whole seconds shown, and divided by WAVE_FRAME_SIZE gives the
					// graph frame to draw.
					final int time = ms/Setting.WAVE_SAMPLE_RATE;
					
					if(nMode == 1)
						mCtMyGraphView.drawForPlay(ms/Setting.WAVE_FRAME_SIZE);
					
					mTxtElapsedTime.post(new Runnable() {
						@Override
						public void run() {
							if((120-time) >= 60) {
								mTxtElapsedTime.setText(String.format("%02d:%02d", (120-time)/60, (120-time)%60));
							} else {
								mTxtElapsedTime.setText(String.format("00:%02d", 120-time));
							}
						}
					});
				}
			}
			
			@Override
			public void onAudioStop() {
				// After playback ends the buttons return to idle. The standard layout also stops
				// the heart and enables save after setTopBtns.
				setTopBtns();
				if(nMode == 1)
					mCtMyGraphView.redraw();
				else {
					stopHeartAni();
					mBtnSave.setEnabled(true);
				}
			}
			
			@Override
			public void onAudioResume() {
				setTopBtns();
			}
			
			@Override
			public void onAudioPause() {
				setTopBtns();
			}
		};
		
		// Handles the standard layout's buttons. initEvents also attaches the volume buttons in
		// both layouts to this listener.
		mTopBtnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.vol_minus_btn:
					// Volume steps are kept within 0 to 13, so minus at 0 and plus at 13 do
					// nothing. Setting the progress fires onProgressChanged, which stores the same
					// index again.
					int nVol = getAmpValueUsingPreferences();
					if (nVol > 0)
					{
						setAmpValueUsingPreferences(nVol-1);
						sb.setProgress(getAmpValueUsingPreferences());
					}
					break;
				case R.id.vol_plus_btn:
					nVol = getAmpValueUsingPreferences();
					if (nVol < 13)
					{
						setAmpValueUsingPreferences(nVol+1);
						sb.setProgress(getAmpValueUsingPreferences());
					}
					break;
				case R.id.btn_record:
					// From Android 6 on, the microphone permission is checked at run time. Without
					// it, only an alert is shown and nothing starts.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
					{
						if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							// Mode 0 uses the 120-second countdown and skips the 30-second check.
							nPlayMode = 0;
							
							if(mIsHeadsetPluged == true) {
								AudioUtils.setEchoBack(true);
							} else {
								AudioUtils.setEchoBack(false);
							}
			        		AudioUtils.startRecord(mRecordCallback);
			        		if(nMode == 1)
			        			mCtMyGraphView.startRecord();
			        		
			        		if(nMode == 0)
			        			startHeartAni();
			                
			                mIsExistData = true;
			                setTopBtns();
						} else {
							ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog( mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.alert_permission_recode) ); 
							WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							icad.show(); 
						}
					} else {
						nPlayMode = 0;
						
						if(mIsHeadsetPluged == true) {
							AudioUtils.setEchoBack(true);
						} else {
							AudioUtils.setEchoBack(false);
						}
		        		AudioUtils.startRecord(mRecordCallback);
		        		if(nMode == 1)
		        			mCtMyGraphView.startRecord();
		        		
		        		if(nMode == 0)
		        			startHeartAni();
		                
		                mIsExistData = true;
		                setTopBtns();
					}
					break;
				case R.id.btn_stop:
					nPlayMode = 0;
					switch(AudioUtils.getState()) {
					case AudioUtils.STATE_RECORD:
						AudioUtils.stopRecord();
						if(nMode == 1)
							mCtMyGraphView.stopRecord();
						if(nMode == 0)
							stopHeartAni();
						break;
					case AudioUtils.STATE_PLAY:
					case AudioUtils.STATE_PAUSE:
						AudioUtils.stopAudio();
						break;
					}
					setTopBtns();
					// Enabled after setTopBtns, which disables save in every state.
					mBtnSave.setEnabled(true);
					break;
				// Play starts from idle and toggles pause or resume while playing or paused. The
				// background is switched before the call so the icon matches the new state.
				case R.id.btn_play:
					nPlayMode = 0;
					switch(AudioUtils.getState()) {
					case AudioUtils.STATE_PLAY:
						mBtnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
						AudioUtils.pauseAudio();
						break;
					case AudioUtils.STATE_PAUSE:
						mBtnPlay.setBackgroundResource(R.drawable.selector_btn_play);
						AudioUtils.resumeAudio();
						break;
					default:
						// From idle, playback starts with mPlayCallback, which drives the time
						// display and the stop handling.
						AudioUtils.playAudio(mPlayCallback);
						startHeartAni();
						break;
					}
					setTopBtns();
					break;
				case R.id.btn_save_record:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
					{
						if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							nPlayMode = 0;
							// Nothing opens until a recording exists or a stored entry is loaded.
							// In the adult layout the graph is published through
							// MyUtils.mGraphView so save() can read it.
							if(mIsExistData == true) {
								if(nMode == 1)
									MyUtils.mGraphView = mCtMyGraphView;
								final ISori_SaveAlertDialog isad = new ISori_SaveAlertDialog( ISori_Recording.this ); 
								WindowManager.LayoutParams wmlp = isad.getWindow().getAttributes(); 
								wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
								wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
								wmlp.gravity = Gravity.TOP | Gravity.LEFT;
								isad.show(); 
								// Set right after show so that onPause, triggered by the dialog,
								// keeps the graph.
								bCheckPopup = true;
								isad.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										bCheckPopup = false;
										// Saves only for button index 1 with a non-empty name. The
										// name goes through replaceFileName before save().
										if( ( isad.getBtnClickIndex() == 1 ) && ( isad.getEtValue().length() != 0 ) ) {
											final String filename = replaceFileName( isad.getEtValue() );
											save( filename );
											
										}
										
									}
								});
							}
						} else {
							ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog( mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.alert_permission_save) ); 
							WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							icad.show(); 
						}
					} else {
						nPlayMode = 0;
						if(mIsExistData == true) {
							if(nMode == 1)
								MyUtils.mGraphView = mCtMyGraphView;
							final ISori_SaveAlertDialog isad = new ISori_SaveAlertDialog( ISori_Recording.this ); 
							WindowManager.LayoutParams wmlp = isad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							isad.show(); 
							bCheckPopup = true;
							isad.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									bCheckPopup = false;
									if( ( isad.getBtnClickIndex() == 1 ) && ( isad.getEtValue().length() != 0 ) ) {
										final String filename = replaceFileName( isad.getEtValue() );
										save( filename );
										
									}
									
								}
							});
						}
					}
					break;
				default:
					break;
				}
			}
		};
		
		// In the adult layout, play also starts a fresh recording, with PLAY_MODE instead of
		// RECORD_MODE. This keeps the 120-second limit and skips the 30-second result.
		mTopBtnClickListenerAdult = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.btn_record:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
					{
						if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							// RECORD_MODE turns on the 30-second check in the record callback.
							nPlayMode = RECORD_MODE;
							
							if(mIsHeadsetPluged == true) {
								AudioUtils.setEchoBack(true);
							} else {
								AudioUtils.setEchoBack(false);
							}
			        		AudioUtils.startRecord(mRecordCallback);
			        		mCtMyGraphView.startRecord();
			                
			                mIsExistData = true;
			                setTopBtns();
						} else {
							ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog( mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.alert_permission_recode) ); 
							WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							icad.show(); 
						}
					} else {
						nPlayMode = RECORD_MODE;
						
						if(mIsHeadsetPluged == true) {
							AudioUtils.setEchoBack(true);
						} else {
							AudioUtils.setEchoBack(false);
						}
		        		AudioUtils.startRecord(mRecordCallback);
		        		mCtMyGraphView.startRecord();
		                
		                mIsExistData = true;
		                setTopBtns();
					}
					break;
				case R.id.btn_stop:
					switch(AudioUtils.getState()) {
					case AudioUtils.STATE_RECORD:
						AudioUtils.stopRecord();
						if(nMode == 1)
							mCtMyGraphView.stopRecord();
						if(nMode == 0)
							stopHeartAni();
						break;
					case AudioUtils.STATE_PLAY:
					case AudioUtils.STATE_PAUSE:
						AudioUtils.stopAudio();
						break;
					}
					setTopBtns();
					mBtnSave.setEnabled(true);
					break;
				case R.id.btn_play:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
					{
						if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							nPlayMode = PLAY_MODE;
							
							if(mIsHeadsetPluged == true) {
								AudioUtils.setEchoBack(true);
							} else {
								AudioUtils.setEchoBack(false);
							}
			        		AudioUtils.startRecord(mRecordCallback);
			        		mCtMyGraphView.startRecord();
			                
			                mIsExistData = true;
			                setTopBtns();
						} else {
							ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog( mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.alert_permission_recode) ); 
							WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							icad.show(); 
						}
					} else {
							nPlayMode = PLAY_MODE;
						
						if(mIsHeadsetPluged == true) {
							AudioUtils.setEchoBack(true);
						} else {
							AudioUtils.setEchoBack(false);
						}
		        		AudioUtils.startRecord(mRecordCallback);
		        		mCtMyGraphView.startRecord();
		                
		                mIsExistData = true;
		                setTopBtns();
					}
					break;
				case R.id.btn_save_record:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
					{
						if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							// Same save flow as the standard listener. It resets nPlayMode to 0,
							// and the graph is published for save().
							nPlayMode = 0;
							if(mIsExistData == true) {
								if(nMode == 1)
									MyUtils.mGraphView = mCtMyGraphView;
								final ISori_SaveAlertDialog isad = new ISori_SaveAlertDialog( ISori_Recording.this ); 
								WindowManager.LayoutParams wmlp = isad.getWindow().getAttributes(); 
								wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
								wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
								wmlp.gravity = Gravity.TOP | Gravity.LEFT;
								isad.show(); 
								bCheckPopup = true;
								isad.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										bCheckPopup = false;
										if( ( isad.getBtnClickIndex() == 1 ) && ( isad.getEtValue().length() != 0 ) ) {
											final String filename = replaceFileName( isad.getEtValue() );
											save( filename );
											
										}
										
									}
								});
							}
						} else {
							ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog( mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.alert_permission_save) ); 
							WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							icad.show(); 
						}
					} else {
						nPlayMode = 0;
						if(mIsExistData == true) {
							if(nMode == 1)
								MyUtils.mGraphView = mCtMyGraphView;
							final ISori_SaveAlertDialog isad = new ISori_SaveAlertDialog( ISori_Recording.this ); 
							WindowManager.LayoutParams wmlp = isad.getWindow().getAttributes(); 
							wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
							wmlp.gravity = Gravity.TOP | Gravity.LEFT;
							isad.show(); 
							bCheckPopup = true;
							isad.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									bCheckPopup = false;
									if( ( isad.getBtnClickIndex() == 1 ) && ( isad.getEtValue().length() != 0 ) ) {
										final String filename = replaceFileName( isad.getEtValue() );
										save( filename );
										
									}
									
								}
							});
						}
					}
					break;
				default:
					break;
				}
			}
	    };
		
		// Reacts to headset plug and unplug. A "state" of 0 means unplugged, which clears the flag
		// and echo back. Any other value stops running audio and marks the headset as plugged.
		// Because the headset-plug broadcast is sticky, registering also delivers the current
		// state at once.
		mHeadsetPlugReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getExtras().getInt("state") == 0) {
					mIsHeadsetPluged = false;
					AudioUtils.setEchoBack(false);
				}
				else {
					int audioState = AudioUtils.getState();
					switch(audioState) {
					case AudioUtils.STATE_RECORD:
						AudioUtils.stopRecord();
						if(nMode == 1)
							mCtMyGraphView.stopRecord();
						break;
					case AudioUtils.STATE_PLAY:
					case AudioUtils.STATE_PAUSE:
						AudioUtils.stopAudio();
						break;
					}
					// Buttons are refreshed only if something was running, because STATE_NONE
					// leaves them unchanged.
					if(audioState != AudioUtils.STATE_NONE)
						setTopBtns();
					
					if(intent.getExtras().getInt("microphone") == 1) {
					}
					mIsHeadsetPluged = true;
				}
			}
		};
	}
	
	/**
	 * Finds the views for the chosen layout: heartImg only in the standard layout and the graph
	 * only in the adult one.
	 */
	private void initViews() {
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		if(nMode == 0)
		{
			heartImg = (ImageView)findViewById(R.id.heartImg);
		}
		
		mBtnPlay = (Button)findViewById(R.id.btn_play);
		mBtnRecord = (Button)findViewById(R.id.btn_record);
		mBtnStop = (Button)findViewById(R.id.btn_stop);
		mBtnSave = (Button)findViewById(R.id.btn_save_record);
		// Save starts disabled and is enabled only by stop, the time limit or the end of playback.
		mBtnSave.setEnabled(false);

		btnRecordText = (TextView)findViewById(R.id.btn_record_text);
		btnStopText = (TextView)findViewById(R.id.btn_stop_text);
		btnResetText = (TextView)findViewById(R.id.btn_reset_text);
		btnSaveRecordText = (TextView)findViewById(R.id.btn_save_record_text);
		
		mTxtElapsedTime = (TextView)findViewById(R.id.txt_elapsed_time);
		mTxtTotalBeats = (TextView)findViewById(R.id.txt_total_beats);
		mTxtBeatMin = (TextView)findViewById(R.id.txt_beat_min);
		
		if(nMode == 1)
			mCtMyGraphView = (MyGraphView)findViewById(R.id.ct_my_graph_view);
		mImgHeart = (ImageView)findViewById(R.id.img_heart);
		mImgHeart.setBackgroundResource(R.anim.frame_heart);
		
		mTxtElapsedTime.setTypeface(Typeface.DEFAULT_BOLD);
		mTxtTotalBeats.setTypeface(Typeface.DEFAULT_BOLD);
		mTxtBeatMin.setTypeface(Typeface.DEFAULT_BOLD);
		
		// volume
		volMinusBtn = (Button)findViewById(R.id.vol_minus_btn);
		volPlusBtn = (Button)findViewById(R.id.vol_plus_btn);
		
	}

	/**
	 * Sets which buttons are enabled and selected from AudioUtils.getState(). Every branch
	 * disables save, so callers that want it enabled must do so afterwards.
	 */
	private void setTopBtns() {
		if(nMode == 0)
		{
			// The standard layout also locks the volume controls while playing or paused
			// and unlocks them while recording or idle.
			switch(AudioUtils.getState()) {
			case AudioUtils.STATE_RECORD:
				mBtnPlay.setEnabled(false);
				mBtnRecord.setSelected(true);
				mBtnRecord.setEnabled(false);

				mBtnStop.setEnabled(true);

				mBtnSave.setEnabled(false);

				volMinusBtn.setEnabled(true);
				volPlusBtn.setEnabled(true);
				sb.setEnabled(true);
				break;
			case AudioUtils.STATE_PLAY:
				// In the standard layout the play icon follows the state: play while playing,
				// pause while paused, and hear while idle.
				mBtnPlay.setEnabled(true);
				mBtnPlay.setBackgroundResource(R.drawable.selector_btn_play);
				mBtnRecord.setEnabled(false);

				mBtnStop.setEnabled(true);

				mBtnSave.setEnabled(false);

				volMinusBtn.setEnabled(false);
				volPlusBtn.setEnabled(false);
				sb.setEnabled(false);
				break;
			case AudioUtils.STATE_PAUSE:
				mBtnPlay.setEnabled(true);
				mBtnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
				mBtnRecord.setEnabled(true);

				mBtnStop.setEnabled(true);

				mBtnSave.setEnabled(false);

				volMinusBtn.setEnabled(false);
				volPlusBtn.setEnabled(false);
				sb.setEnabled(false);
				break;
			default:
				mBtnPlay.setEnabled(true);
				mBtnPlay.setBackgroundResource(R.drawable.selector_btn_hear);
				mBtnRecord.setEnabled(true);
				mBtnRecord.setSelected(false);

				mBtnStop.setEnabled(false);

				mBtnSave.setEnabled(false);

				volMinusBtn.setEnabled(true);
				volPlusBtn.setEnabled(true);
				sb.setEnabled(true);
				break;
			}
		}
		else {
			// The adult layout always shows the hear icon, because play there starts a recording
			// instead of playback.
			switch(AudioUtils.getState()) {
			case AudioUtils.STATE_RECORD:
				mBtnPlay.setEnabled(false);
				mBtnRecord.setSelected(true);
				mBtnRecord.setEnabled(false);
				
				mBtnStop.setEnabled(true);
				
				mBtnSave.setEnabled(false);
				break;
			case AudioUtils.STATE_PLAY:
				mBtnPlay.setEnabled(true);
				mBtnPlay.setBackgroundResource(R.drawable.selector_btn_hear);
				mBtnRecord.setEnabled(false);
				
				mBtnStop.setEnabled(true);
				
				mBtnSave.setEnabled(false);
				break;
			case AudioUtils.STATE_PAUSE:
				mBtnPlay.setEnabled(true);
				mBtnPlay.setBackgroundResource(R.drawable.selector_btn_hear);
				mBtnRecord.setEnabled(true);
				
				mBtnStop.setEnabled(true);
				
				mBtnSave.setEnabled(false);
				break;
			default:
				mBtnPlay.setEnabled(true);
				mBtnPlay.setBackgroundResource(R.drawable.selector_btn_hear);
				mBtnRecord.setEnabled(true);
				mBtnRecord.setSelected(false);
				
				mBtnStop.setEnabled(false);
				
				mBtnSave.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * The top buttons get the listener for their layout. The receiver registered here is
	 * unregistered in onDestroy.
	 */
	private void initEvents() {
		if(nMode == 0)
		{
			mBtnPlay.setOnClickListener(mTopBtnClickListener);
			mBtnRecord.setOnClickListener(mTopBtnClickListener);
			mBtnStop.setOnClickListener(mTopBtnClickListener);
			mBtnSave.setOnClickListener(mTopBtnClickListener);
		}
		else {
			mBtnPlay.setOnClickListener(mTopBtnClickListenerAdult);
			mBtnRecord.setOnClickListener(mTopBtnClickListenerAdult);
			mBtnStop.setOnClickListener(mTopBtnClickListenerAdult);
			mBtnSave.setOnClickListener(mTopBtnClickListenerAdult);
		}
		// volume
		volMinusBtn.setOnClickListener(mTopBtnClickListener);
		volPlusBtn.setOnClickListener(mTopBtnClickListener);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		registerReceiver(mHeadsetPlugReceiver, filter);
	}

	private void initContents() {
		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AudioUtils.initialize();
		
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxMusicVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets the music volume one step below the maximum. For example, a maximum of 15 gives
		// (int)14.985 = 14, and a maximum of 1 gives 0.
		int initVolume = (int) (maxMusicVolume * 0.999f);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume, 0);
		initAmplify(mAmplify);
	}

	@Override
	protected void onResume() {
		// Each resume restores the starting texts: the full "02:00" countdown in the standard
		// layout and "00:00" in the adult one.
		initTimes();
		super.onResume();
	}

	private void initTimes() {
		if(nMode == 0)
		{
			mTxtElapsedTime.setText( "02:00" );
			mTxtTotalBeats.setText( "0" );
			mTxtBeatMin.setText( "0" );
		}
		else {
			mTxtElapsedTime.setText( "00:00" );
			mTxtTotalBeats.setText( "0" );
			mTxtBeatMin.setText( "0" );
		}
	}
	
	/**
	 * Returns the display and buttons to a fresh state after a discarded or saved recording. The
	 * adult layout keeps play enabled and also resets the graph.
	 */
	private void initReSet() {
		if(nMode == 0)
		{
			mTxtElapsedTime.setText( "02:00" );
			mTxtTotalBeats.setText( "0" );
			mTxtBeatMin.setText( "0" );
			
			mBtnPlay.setEnabled(false);
			mBtnRecord.setSelected(true);
			mBtnRecord.setEnabled(true);
			
			mBtnStop.setEnabled(false);
			
			mBtnSave.setEnabled(false);
		}
		else if(nMode == 1)
		{
			mTxtElapsedTime.setText( "00:00" );
			mTxtTotalBeats.setText( "0" );
			mTxtBeatMin.setText( "0" );
			
			mBtnPlay.setEnabled(true);
			mBtnRecord.setSelected(true);
			mBtnRecord.setEnabled(true);
			
			mBtnStop.setEnabled(false);
			
			mBtnSave.setEnabled(false);
			
			mCtMyGraphView.resetRecord();
		}
	}
	
	private void initAmplify(int amplify) {
		// The amplify index is applied globally through Setting.PLAY_VOICE_TYPE.
		Setting.PLAY_VOICE_TYPE = amplify;
		// The noise canceller runs in silent mode for the standard layout and in normal mode for
		// the adult layout.
		AudioUtils.setNoiseCancellerMode(nMode == 0 ? AudioUtils.NOISE_CANCELLER_SILENT : AudioUtils.NOISE_CANCELLER_NORMAL);
	}
	
	/**
	 * The mode preference 0 maps to GRAPH_RMS and 1 maps to GRAPH_WAVE. This applies only to the
	 * adult layout, which has a graph.
	 */
	private void initMode(int mode) {
		switch (mode) {
		case 0:
			if(nMode == 1)
				mCtMyGraphView.setGraphMode(MyGraphView.GRAPH_RMS);
			break;
		case 1:
			if(nMode == 1)
				mCtMyGraphView.setGraphMode(MyGraphView.GRAPH_WAVE);
			break;
		}
	}
	
	/**
	 * Creates the legacy managed dialogs by id. The progress dialog is removed with removeDialog,
	 * so each showDialog builds a new one. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = null;
		switch ( id ) {
		case DIALOG_SELECT_ENV:
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("");
			builder.setSingleChoiceItems(R.array.amplify, mAmplify, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int which) {
					dialog.dismiss();
					showDialog(DIALOG_PROGRESS);
					
					new Thread(new Runnable() {
						public void run() {
							// The amplify change and its preference are applied on a worker
							// thread, and the graph resize runs on the UI thread.
							initAmplify( which );
							mPrefs.setAmplify(which, true);
							runOnUiThread(new Runnable() {
								public void run() {
									if(which == 0)
									{
										if(nMode == 1)
											mCtMyGraphView.mWaveGraph.setYSize(128, 256);
									}
									else {
										if(nMode == 1)
											mCtMyGraphView.mWaveGraph.setYSize(32, 64);
									}
									removeDialog(DIALOG_PROGRESS);
								}
							});
						}
					}).start();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
			
		case DIALOG_SELECT_MODE:
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("");
			builder.setSingleChoiceItems(R.array.mode, mMode, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Applies the chosen graph mode at once and stores it as the default.
					initMode(which);
					mPrefs.setMode(which, true);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
			
		case DIALOG_MIC:
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle( R.string.txt_mic_headset );
			builder.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
			break;

		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progress;
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Saves the current recording under a title, if there is enough free space. A blank title
	 * returns at once. When free space is not above the estimate, the method returns without
	 * saving.
	 */
	private void save(final String title) {
		if(title == null || title.trim().length() == 0) {
			return;
		}
		
		StatFs stat = new StatFs(this.getFilesDir().getPath());
		// The block count and block size are widened to long before multiplying, so large volumes
		// do not overflow.
		long freeBytes = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		
		int dataLength = AudioUtils.mRawBuffer.length;
		int saveBytes;
		if(nMode == 1)
			saveBytes = dataLength * 2 * 2 + MyUtils.mGraphView.getBitmap().getRowBytes() * 2 + 4 + 4 + 4 + 160;
		else
			saveBytes = dataLength * 2 * 2 + 4 + 4 + 4 + 160;	// raw + wave + index + beat + minbeat + path_length(160)
		if(freeBytes > saveBytes) {
			showDialog(DIALOG_PROGRESS);
			new Thread(new Runnable() {
				public void run() {
					final DiaryDAO diaryDAO = new DiaryDAO(ISori_Recording.this);
					diaryDAO.open();
					// The adult layout stores the graph's totals and both flag lists. The standard
					// layout stores mBeatCount and mBeatMin with no flags.
					if(nMode == 1)
						diaryDAO.saveData( title, "", null, AudioUtils.mRawBuffer, AudioUtils.mWaveIndex, MyUtils.mGraphView.totalBeat, MyUtils.mGraphView.minBeat, MyUtils.mGraphView.getFlags(0), MyUtils.mGraphView.getFlags(1));
					else
						diaryDAO.saveData( title, "", null, AudioUtils.mRawBuffer, AudioUtils.mWaveIndex, mBeatCount, mBeatMin, null, null);
					diaryDAO.close();
					// Also writes the converted buffer up to mWaveIndex as a wave file through
					// MyUtils, using the given path and title.
					MyUtils.saveWaveOnMusicFolder( getBaseContext(), AudioUtils.mConvertedBuffer, AudioUtils.mWaveIndex, "/sdcard/record.wav", title);
					
					runOnUiThread(new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS);						
							// After saving, the screen is reset for a new recording.
							initReSet();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Inserts the displayed beats-per-minute text with a timestamp in the 12-hour pattern and "0"
	 * into BPM_DB.
	 */
	private void BPM_DB_Save()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd aa hh:mm:ss");
		mTxtDate = formatter.format(new Date());
		
		mBPM_DB.open();
		mBPM_DB.BPM_Insert(mTxtDate, mTxtBeatMin.getText().toString(), "0");		
		mBPM_DB.close();
	}

	/**
	 * Builds a looping animation from resources hbmov_00 to hbmov_13, resolved by name. At 50 ms
	 * per frame, one cycle of 14 frames takes 700 ms.
	 */
	private void initHeartAni()
	{
		mframeAnimation = new AnimationDrawable();
		mframeAnimation.setOneShot(false);
	 
		int reasonableDuration = 50;
		
		for (int i=0; i<14; i++)
		{
			String fileName = String.format("hbmov_%02d", i);
			int value = Util.resourcesToInt(mContext, fileName);
			BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(value);
			mframeAnimation.addFrame(frame1, reasonableDuration);
		}
	}
	
	private void startHeartAni()
	{
		if(mframeAnimation != null) {
			heartImg.setImageDrawable(mframeAnimation);
			// Restarting visibility resets the animation to its first frame before it starts.
			mframeAnimation.setVisible(true, true);
			mframeAnimation.start();
		}
	}
	
	private void stopHeartAni()
	{
		if(mframeAnimation != null) {
			// The first frame stays on screen as a still image once the animation stops.
			heartImg.setImageResource(R.drawable.hbmov_00);
			mframeAnimation.stop();
		}
	}
	
	/**
	 * Sets button images and labels for the layout. The standard layout starts with play and stop
	 * disabled, while the adult layout enables play because play starts a recording there.
	 */
	@SuppressWarnings("deprecation")
	private void setBtnAndTextImage(int _mode)
	{
		if( _mode == 0 )
		{
			mBtnRecord.setBackgroundResource(R.drawable.selector_btn_record);
			mBtnStop.setBackgroundResource(R.drawable.selector_btn_stop);
			mBtnStop.setEnabled(false);
			mBtnPlay.setBackgroundResource(R.drawable.selector_btn_hear);
			mBtnPlay.setEnabled(false);
			mBtnSave.setBackgroundResource(R.drawable.save_bt);
			
			btnRecordText.setText(R.string.recoding_btn_start);
			btnStopText.setText(R.string.recoding_btn_stop);
			btnResetText.setText(R.string.recoding_btn_replay);
			btnSaveRecordText.setText(R.string.recoding_btn_save);
		}
		else
		{
			mBtnRecord.setBackgroundResource(R.drawable.selector_btn_record);
			mBtnStop.setBackgroundResource(R.drawable.selector_btn_stop);
			mBtnPlay.setBackgroundResource(R.drawable.selector_btn_hear);
			mBtnPlay.setEnabled(true);
			mBtnSave.setBackgroundResource(R.drawable.save_bt);
	
			btnRecordText.setText(R.string.recoding_btn_start_adult);
			btnStopText.setText(R.string.recoding_btn_stop_adult);
			btnResetText.setText(R.string.recoding_btn_replay_adult);
			btnSaveRecordText.setText(R.string.recoding_btn_save_adult);
		}
	}
}
