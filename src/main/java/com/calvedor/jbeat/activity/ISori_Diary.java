/*
 * Shows a diary screen with a month calendar, a list of recordings for one day, and two
 * average-BPM gauges. The calendar is drawn from a month cursor from DiaryDAO, and a heart marks
 * each day that has entries. Tapping a day loads that day's rows into mItems, which backs the list
 * adapter. Tapping a row plays its .wav file from FOLDER_PATH after a short delay, and a long
 * press offers delete or share. init runs the setup steps in a fixed order, and fields such as
 * curYear/curMonth/curDay/nTagId, nSelectDiaryIndex and iconImg/imgMusic carry the selected day
 * and the playing row between the listeners.
 */
package com.calvedor.jbeat.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.adapter.diary.DiaryAdapter;
import com.calvedor.jbeat.adapter.diary.DiaryHolder;
import com.calvedor.jbeat.custom.activity.BaseActivity;
import com.calvedor.jbeat.db.BPM_DB;
import com.calvedor.jbeat.model.diary.DateInfo;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.telvirix.sound.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ISori_Diary extends BaseActivity {
    Context mContext;
    private boolean mIsHeadsetPluged = false;
    /**
     * True from the moment a row is tapped to play until playback completes, is stopped, or
     * MediaPlayer.create fails; the row and day listeners use it to decide whether a player must
     * be stopped first.
     */
    private boolean mIsPlaying = false;
    /**
     * Read by the completion listener: when true, the row icons are left alone and only the flag
     * is reset; every play start in this class sets it to false.
     */
    private boolean mIsPlayingBtn = false;
    private BroadcastReceiver mHeadsetPlugReceiver;
    ISori_CustomAlertDialog icad;
    /**
     * One heart image per calendar cell, indexed week * 7 + day; initCalendar reallocates it on
     * every redraw and fills only cells inside the shown month.
     */
    ImageView[] arrImgDataExist;
    DiaryHolder selectDiaryHolder;
    /**
     * The animation most recently built by startHeartAni; stopHeartAni stops only this one.
     */
    AnimationDrawable mframeAnimation;
    /**
     * iconImg and imgMusic hold the views of the row last started or stopped, so startPlayer and
     * the completion listener can return that row to idle.
     */
    ImageView iconImg;
    ImageView imgMusic;
    /**
     * List position of the row now selected for playback, or -1 when none; a second tap on the
     * same position stops playback instead of restarting it.
     */
    int nSelectDiaryIndex = -1;
    /**
     * Recordings are looked up here as the cleaned entry name plus ".wav".
     */
    static final String FOLDER_PATH = "/sdcard/JBEAT/Recode/";
    private MediaPlayer mediaPlayer = null;
    Handler handler = new Handler();

    /**
     * Date of the selected calendar day (month 0-based as in Calendar.MONTH) and its cell index,
     * kept so the day can be reloaded after a delete.
     */
    int curYear = 0;
    int curMonth = 0;
    int curDay = 0;
    int nTagId = 0;

    private Calendar mCalendar;
    /**
     * Holds the month shown in the calendar; the prev/next buttons move it and initCalendar reads
     * year and month from it.
     */
    private MonthDisplayHelper mMonthHelper;
    private Resources mRes;

    private DiaryDAO mDiaryDAO;
    /**
     * Day-of-month numbers that have diary entries in the shown month, filled by setMonthData.
     */
    private ArrayList<Integer> mDataExistDays;
    private DiaryAdapter mDiaryAdapter;
    /**
     * Rows of the selected day; DiaryAdapter is built on this same list, so setDayData clears and
     * refills it in place rather than replacing it.
     */
    private ArrayList<ContentValues> mItems;
    private BPM_DB mBPM_DB;

    /**
     * Each cursor has a DataSetObserver registered; the load methods unregister and close the old
     * cursor before taking a new one.
     */
    private Cursor mMonthCursor;
    private Cursor mDayCursor;
    private DateInfo mDateInfo;
    private String mTxtDate;

    /**
     * False until the first initCalendar pass ends; only that pass selects today and loads its
     * entries on its own.
     */
    private boolean mIsInit;
    /**
     * Today's day, month (0-based) and year, taken once when the screen is created.
     */
    private int mToday;
    private int mMonth;
    private int mYear;
    /**
     * Integer averages of bpm over rows whose usebpm is 1: m_BPM over all rows, m_BPM_Today over
     * today's rows only.
     */
    private int m_BPM;
    private int m_BPM_Today;

    private View.OnClickListener mBtnClickListener;
    private View.OnClickListener mCalendarClickListener;
    private AdapterView.OnItemClickListener mDiaryListClickListener;
    private AdapterView.OnItemLongClickListener mDiaryListLongClickListener;

    private DataSetObserver mMonthDataSetObserver;
    private DataSetObserver mDayDataSetObserver;

    private TableLayout mTbCalendar;
    private Button mBtnDiaryPrev;
    private TextView mTxtYearMonth;
    private Button mBtnDiaryNext;

    private ProgressBar mDiary_BPM;
    private ProgressBar mDiary_ToDayBPM;
    private TextView mDiary_BPM_Text;
    private TextView mDiary_ToDayBPM_Text;

    /**
     * Cell layouts as [week][day], rebuilt by initCalendar and read by initCalendarColor.
     */
    private RelativeLayout[][] mCalendarDays;
    private ListView mListDiary;
    private TextView mImgNoData;

    TextView diaryPlayListText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary);

        // init must run after setContentView, because initViews looks up views in this layout.
        init();
    }

    private void controlRelease() {
        mHeadsetPlugReceiver = null;
        icad = null;
        if(arrImgDataExist!=null) {
            for(int i=0; i<arrImgDataExist.length; i++) {
                arrImgDataExist[i] = null;
            }
        }
        selectDiaryHolder = null;
        mframeAnimation = null;
        iconImg = null;
        imgMusic = null;

        mediaPlayer = null;
        mCalendar = null;
        mMonthHelper = null;
        mRes = null;

        mDiaryDAO = null;
        mDataExistDays = null;
        mDiaryAdapter = null;
        mItems = null;
        mBPM_DB = null;

        mMonthCursor = null;
        mDayCursor = null;
        mDateInfo = null;
        mTxtDate = null;


        mBtnClickListener = null;
        mCalendarClickListener = null;
        mDiaryListClickListener = null;
        mDiaryListLongClickListener = null;

        mMonthDataSetObserver = null;
        mDayDataSetObserver = null;

        mTbCalendar = null;
        mBtnDiaryPrev = null;
        mTxtYearMonth = null;
        mBtnDiaryNext = null;

        mDiary_BPM = null;
        mDiary_ToDayBPM = null;
        mDiary_BPM_Text = null;
        mDiary_ToDayBPM_Text = null;


        mCalendarDays = null;
        mListDiary = null;
        mImgNoData = null;

        diaryPlayListText = null;

        handler = null;
    }

    @Override protected void onDestroy() {
        // Closes the DAO opened in initObjects.
        mDiaryDAO.close();
        super.onDestroy();
    }

    /**
     * The order matters: initValues reads mCalendar from initObjects; initListeners must come
     * before initViews, whose initCalendar call attaches mCalendarClickListener and registers
     * mMonthDataSetObserver; initViews reads the BPM averages set in initValues; initEvents uses
     * buttons found in initViews.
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
        mContext = this;
        mCalendar = Calendar.getInstance();
        // The helper starts on the current month; with this constructor weeks start on Sunday, so
        // column 0 is Sunday and column 6 is Saturday in initCalendar.
        mMonthHelper = new MonthDisplayHelper(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));
        mRes = getResources();

        mDiaryDAO = new DiaryDAO(this);
        // Opened here before any month or day query runs.
        mDiaryDAO.open();
        mDataExistDays = new ArrayList<Integer>();
        mItems = new ArrayList<ContentValues>();
        mDiaryAdapter = new DiaryAdapter(this, mItems);
    }

    private void initValues() {
        mIsInit = false;
        mToday = mCalendar.get(Calendar.DATE);
        mMonth = mCalendar.get(Calendar.MONTH);
        mYear = mCalendar.get(Calendar.YEAR);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        // Today's key as eight digits, year then month then day, used by BPM_DB_Today to select
        // today's rows.
        mTxtDate =  simpleDateFormat.format(new Date());

        mBPM_DB = new BPM_DB(this);
        BPM_DB_Load();
        BPM_DB_Today();
    }

    /**
     * Returns every row now on screen to the idle play icon and hides its music image; only
     * attached children are reached, since it walks parent's children.
     */
    private void initDiaryList(AdapterView<?> parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            ImageView imgIcon = (ImageView)v.findViewById(R.id.img_icon);
            ImageView imgmusic = (ImageView)v.findViewById(R.id.img_music);
            imgIcon.setImageResource(R.drawable.icon_musicplay_1);
            imgmusic.setVisibility(View.GONE);
        }
    }

    // Returns the row view for a position, asking the adapter for one when it is off screen
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        // Example: with first visible 3 and five children, positions 3..7 map to children 0..4,
        // while position 9 gets a new view from the adapter that is not attached to the list.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void delayDiaryPlay(final Uri uri){
        // startPlayer runs 750 ms later on the handler's thread; the row's icons are switched to
        // playing before this call.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                startPlayer(uri);
            }
        }, 750);
    }


    private void initListeners() {
        mBtnClickListener = new OnClickListener() {
            @Override public void onClick(View v) {
                // Clears all day backgrounds before the month changes.
                initCalendarColor();

                switch(v.getId()) {
                    case R.id.btn_diary_prev:
                        Log.i("Diary Debugging", "Prev Key Pressed");
                        mMonthHelper.previousMonth();
                        break;
                    case R.id.btn_diary_next:
                        Log.i("Diary Debugging", "Next Key Pressed");
                        mMonthHelper.nextMonth();
                        break;
                }

                // The helper has moved, so the month is queried again rather than reusing the old
                // cursor.
                initCalendar(false);
            }
        };

        mCalendarClickListener = new OnClickListener() {
            @Override public void onClick(View v) {
                initCalendarColor();

                // Clears the selected row so the first tap in the new day's list starts playback.
                nSelectDiaryIndex = -1;
                mDateInfo = (DateInfo) v.getTag(R.id.TAG_CARENDAR);
                curYear = mDateInfo.getYear();
                curMonth = mDateInfo.getMonth();
                curDay = mDateInfo.getDay();
                // TAG_ID was stored as an Integer by initCalendar, so toString and parseInt give
                // the cell index back.
                nTagId =Integer.parseInt(v.getTag(R.id.TAG_ID).toString());



                // loadDayData returns true when the day has no entries. When entries exist,
                // initCalendar redraws every heart as an outline and the tapped cell's heart is
                // then filled; since mIsInit is already true, the redraw does not reload today.
                Boolean bData = loadDayData(mDateInfo.getYear(), mDateInfo.getMonth(), mDateInfo.getDay());
                if(!bData){
                    initCalendar(false);
                    Log.d("Test","index  : " + v.getTag(R.id.TAG_ID).toString());
                    arrImgDataExist[Integer.parseInt(v.getTag(R.id.TAG_ID).toString())].setImageResource(R.drawable.icon_heartfill);
                }else{
                    initCalendar(false);
                }
                // The list is about to show other rows, so any playing recording is stopped.
                if(mIsPlaying){
                    handler.removeMessages(0);
                    stopPlayer();
                    mIsPlaying = false;
                }
                // Scrolls the refreshed list back to its top.
                mListDiary.setSelectionAfterHeaderView();
            }
        };

        mDiaryListLongClickListener = new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
                // The row id is read when the press happens, before the dialog opens.
                final int diaryId = mItems.get(position).getAsInteger("_id");

                Log.d("###", "####Long Key Pressed " + position + " " + id + " " + diaryId);
                // onDismiss treats click index 1 as delete and index 3 as share; any other index
                // does nothing.
                String[] btnText = {getString(R.string.alert_delete), getString(R.string.alert_cancle), getString(R.string.alert_share)};
                final ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(ISori_Diary.this, btnText, getString(R.string.alert_title), getString(R.string.alert_menu_desc));
                // The dialog window is made full-screen and anchored top-left before it is shown.
                WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.gravity = Gravity.LEFT | Gravity.TOP;
                icad.show();
                // The choice is handled when the dialog closes, not when a button is pressed.
                icad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if(icad.getBtnClickIndex() == 1) {
                            // The file name is read here, while the UI thread still owns mItems.
                            final String strTitle = mItems.get(position).getAsString("filename");
                            // The database deletes and the file delete run on a worker thread;
                            // only the final refresh goes back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mBPM_DB.open();
                                    mBPM_DB.BPM_Delete(diaryId);
                                    Log.d("Test","####["+diaryId+"] th Diary was deleted.. ");
                                    mBPM_DB.close();

                                    // The DAO result is only logged; the refresh below runs
                                    // whether or not a row was deleted.
                                    if(mDiaryDAO.deleteData(diaryId)) {
                                        Log.d("#### Diary Debugging", "####["+diaryId+"] th Diary was deleted.. ");
                                    }

                                    //wav 파일삭제
                                    // Regex patterns, one per character not allowed in a file
                                    // name. "\\\\" matches a single backslash, and the bracketed
                                    // forms escape regex metacharacters. Each match becomes "_",
                                    // so "a/b:c" gives "a_b_c".
                                    String[] invalidName = {"\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]"};
                                    String filename = strTitle;
                                    for(int i = 0; i < invalidName.length; i++) {
                                        filename = filename.replaceAll(invalidName[i], "_");
                                    }
                                    // The same cleaning as the share branch below, so both build
                                    // the same path for one entry.
                                    String strWavFileName = FOLDER_PATH +filename+ ".wav";
                                    File fWavFile = new File(strWavFileName);
                                    // Deletes only when the path names an existing regular file,
                                    // so a missing recording is skipped quietly.
                                    if(fWavFile.exists() && fWavFile.isFile()) {
                                        fWavFile.delete();
                                    }
                                    // The refresh touches views and mItems, so it is posted to the
                                    // UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reloads the day still selected (curYear, curMonth,
                                            // curDay). If entries remain and that day's month is
                                            // shown, the heart at nTagId is refilled after
                                            // initCalendar has reset it.
                                            Boolean bData = loadDayData(curYear, curMonth, curDay);
                                            if(!bData){
                                                initCalendar(false);
                                                if(mMonthHelper.getYear() == curYear && mMonthHelper.getMonth() == curMonth)
                                                    arrImgDataExist[nTagId].setImageResource(R.drawable.icon_heartfill);
                                            }else{
                                                initCalendar(false);
                                            }


                                            // Rebuilds mItems from the day cursor again after
                                            // initCalendar, so the list and its count title match
                                            // the current cursor.
                                            setDayData();
                                        }
                                    });

                                }
                            }).start();
                        }
                        else if(icad.getBtnClickIndex() == 3){ //share
                            // Builds the same cleaned .wav path as the delete branch and shares it
                            // as a file URI through a chooser.
                            String strTitle = mItems.get(position).getAsString("filename");
                            String[] invalidName = {"\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]"};
                            String filename = strTitle;
                            for(int i = 0; i < invalidName.length; i++) {
                                filename = filename.replaceAll(invalidName[i], "_");
                            }
                            String strWavFileName = FOLDER_PATH +filename+ ".wav";
                            File file = new File(strWavFileName);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            Uri urifile = Uri.fromFile(file);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, urifile);

                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_text)));

                        }
                    }
                });
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        };

        mDiaryListClickListener = new OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // From Android M on, playback is allowed only when write access to external
                // storage is granted; otherwise a notice dialog is shown. The branch below M runs
                // the same steps with no check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // All visible rows go idle first; only the tapped row is then set to
                        // playing.
                        initDiaryList(parent);

                        String strFilename = mItems.get(position).getAsString("filename");
                        // The stored entry name is turned into the file name by replaceFileName
                        // before the path is built.
                        strFilename = replaceFileName(strFilename);
                        String fullPath = FOLDER_PATH + strFilename + ".wav";

                        if(checkFileExist(fullPath)){
                            // A second tap on the playing row stops it and clears the selection.
                            if(nSelectDiaryIndex == position) {
                                handler.removeMessages(0);
                                DiaryHolder diaryHolder = (DiaryHolder)v.getTag();
                                iconImg = diaryHolder.getImgIcon();
                                iconImg.setImageResource(R.drawable.icon_musicplay_1);
                                imgMusic = diaryHolder.getImgMusic();
                                imgMusic.setVisibility(View.GONE);
                                stopHeartAni(imgMusic);
                                mIsPlaying=false;
                                nSelectDiaryIndex = -1;
                                stopPlayer();
                            }else{
                                // Switching rows while something plays. The old player is
                                // released without a completion callback, so the new row's
                                // completion resets its icons as usual.
                                if(mIsPlaying){
                                    handler.removeMessages(0);
                                    stopPlayer();

                                    DiaryHolder diaryHolder = (DiaryHolder)v.getTag();
                                    iconImg = diaryHolder.getImgIcon();
                                    iconImg.setImageResource(R.drawable.icon_musicstop_1);
                                    imgMusic = diaryHolder.getImgMusic();
                                    imgMusic.setVisibility(View.VISIBLE);
                                    startHeartAni(imgMusic);
                                    Log.d("Test", "play");
                                    mIsPlayingBtn = false;
                                    mIsPlaying = true;
                                    Uri uri = Uri.parse(fullPath);
                                    delayDiaryPlay(uri);
                                }else{

                                    DiaryHolder diaryHolder = (DiaryHolder)v.getTag();
                                    iconImg = diaryHolder.getImgIcon();
                                    iconImg.setImageResource(R.drawable.icon_musicstop_1);
                                    imgMusic = diaryHolder.getImgMusic();
                                    imgMusic.setVisibility(View.VISIBLE);
                                    startHeartAni(imgMusic);

                                    mIsPlayingBtn = false;
                                    mIsPlaying = true;
                                    Uri uri = Uri.parse(fullPath);
                                    delayDiaryPlay(uri);

                                }
                                // Remembers this row so that the next tap on it stops playback.
                                nSelectDiaryIndex = position;
                            }

                        }else{
                            // The recording is missing (or storage is not mounted), so a notice
                            // dialog is shown instead.
                            ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.diary_play_no_file));
                            WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
                            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            wmlp.gravity = Gravity.LEFT | Gravity.TOP;
                            icad.show();
                        }
                    } else {
                        // Shown when the storage permission has not been granted.
                        ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.alert_permission_save));
                        WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
                        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
                        icad.show();
                    }
                } else {
                    // Below Android M no runtime permission is asked for; the steps match the
                    // branch above.
                    initDiaryList(parent);

                    String strFilename = mItems.get(position).getAsString("filename");
                    strFilename = replaceFileName(strFilename);
                    String fullPath = FOLDER_PATH + strFilename + ".wav";

                    if(checkFileExist(fullPath)){
                        if(nSelectDiaryIndex == position) {
                            handler.removeMessages(0);
                            DiaryHolder diaryHolder = (DiaryHolder)v.getTag();
                            iconImg = diaryHolder.getImgIcon();
                            iconImg.setImageResource(R.drawable.icon_musicplay_1);
                            imgMusic = diaryHolder.getImgMusic();
                            imgMusic.setVisibility(View.GONE);
                            stopHeartAni(imgMusic);
                            mIsPlaying=false;
                            nSelectDiaryIndex = -1;
                            stopPlayer();
                        }else{
                            if(mIsPlaying){
                                handler.removeMessages(0);
                                stopPlayer();

                                DiaryHolder diaryHolder = (DiaryHolder)v.getTag();
                                iconImg = diaryHolder.getImgIcon();
                                iconImg.setImageResource(R.drawable.icon_musicstop_1);
                                imgMusic = diaryHolder.getImgMusic();
                                imgMusic.setVisibility(View.VISIBLE);
                                startHeartAni(imgMusic);
                                Log.d("Test", "play");
                                mIsPlayingBtn = false;
                                mIsPlaying = true;
                                Uri uri = Uri.parse(fullPath);
                                delayDiaryPlay(uri);
                            }else{

                                DiaryHolder diaryHolder = (DiaryHolder)v.getTag();
                                iconImg = diaryHolder.getImgIcon();
                                iconImg.setImageResource(R.drawable.icon_musicstop_1);
                                imgMusic = diaryHolder.getImgMusic();
                                imgMusic.setVisibility(View.VISIBLE);
                                startHeartAni(imgMusic);

                                mIsPlayingBtn = false;
                                mIsPlaying = true;
                                Uri uri = Uri.parse(fullPath);
                                delayDiaryPlay(uri);

                            }
                            nSelectDiaryIndex = position;
                        }

                    }else{
                        ISori_CustomAlertDialog icad = new ISori_CustomAlertDialog(mContext, getString(R.string.alert_done), getString(R.string.alert_title), getString(R.string.diary_play_no_file));
                        WindowManager.LayoutParams wmlp = icad.getWindow().getAttributes();
                        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.gravity = Gravity.LEFT | Gravity.TOP;
                        icad.show();
                    }
                }



            }
        };

        mMonthDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Reuses the current month cursor (setMonthData) instead of querying again when
                // its data changes.
                initCalendar(true);
            }
        };

        mDayDataSetObserver = new DataSetObserver() {
            @Override public void onChanged() {
                // Rebuilds the day list from the existing day cursor when its data changes.
                setDayData();
            }
        };
    }

    private void startHeartAni(ImageView imageview)
    {
        // A new looping animation is built on each call and replaces mframeAnimation, so only the
        // newest one can be stopped later.
        mframeAnimation = new AnimationDrawable();
        mframeAnimation.setOneShot(false);
        BitmapDrawable frame1;

        int reasonableDuration  = 50;

        String fileName;
        int value;

        // Frames 2 to 32, 31 in all: i = 2 formats as "equalizer_00002" and i = 32 as
        // "equalizer_00032". At 50 ms per frame one loop takes 1550 ms.
        for (int i = 2; i<33; i++) {
            fileName = String.format("equalizer_000%02d",i);

            // The frame name is turned into a drawable id by Util.resourcesToInt.
            value = Util.resourcesToInt(this,fileName);
            frame1 = (BitmapDrawable)getResources().getDrawable(value);
            mframeAnimation.addFrame(frame1, reasonableDuration);
        }
        imageview.setImageDrawable(mframeAnimation);

        mframeAnimation.setVisible(true,true);
        mframeAnimation.start();
    }

    private void stopHeartAni(ImageView imageview)
    {
        // Stops the most recently started animation, whichever view shows it.
        if(mframeAnimation != null)
            mframeAnimation.stop();
    }

    /**
     * Averages bpm over every row whose usebpm is 1. Example: bpm 70 and 75 with usebpm 1 and 200
     * with usebpm 0 give (70 + 75) / 2 = 72 by integer division.
     */
    private void BPM_DB_Load() {
        mBPM_DB.open();
        int i = 0;
        Cursor cursor = null;
        int Count = 0;
        int UseBpm = 0;
        int BPM = 0;
        int BPM_Total = 0;
        int useBPMCount = 0;
        m_BPM = 0;

        Count = mBPM_DB.getTotalCount();
        // With no rows, no cursor is opened and m_BPM stays 0.
        if(Count != 0) {
            cursor = mBPM_DB.BPM_AllSelect();
            // The loop runs getTotalCount times and reads the cursor from the position
            // BPM_AllSelect returns it at, stepping one row each pass.
            for(i = 0 ; i < Count ; i++ ){
                UseBpm = cursor.getInt(cursor.getColumnIndexOrThrow("usebpm"));
                if(UseBpm == 1){
                    BPM = cursor.getInt(cursor.getColumnIndexOrThrow("bpm"));
                    BPM_Total =BPM_Total+ BPM;
                    useBPMCount++;
                }
                cursor.moveToNext();
            }
            if(useBPMCount!=0){
                // Only rows with usebpm 1 count; if none do, the average is 0 rather than a
                // division by zero.
                m_BPM = BPM_Total/useBPMCount;
            }else{
                m_BPM = 0;
            }
            cursor.close();
        }
        mBPM_DB.close();
    }
    /**
     * 오늘날짜기준
     */
    private void BPM_DB_Today() {
        mBPM_DB.open();
        int i = 0;
        Cursor cursor = null;
        int Count = 0;
        int UseBpm = 0;
        int BPM =0;
        int BPM_Total = 0;
        int useBPMCount = 0;
        m_BPM_Today = 0;

        // mTxtDate is today's date as yyyyMMdd, set in initValues before this runs. Only rows with
        // that key are averaged, with the same usebpm rule as BPM_DB_Load.
        Count = mBPM_DB.BPM_SelectCount(mTxtDate);

        // With no rows for today, m_BPM_Today stays 0.
        if(Count != 0) {
            cursor = mBPM_DB.BPM_Select(mTxtDate);
            for(i = 0 ; i < Count ; i++){
                UseBpm = cursor.getInt(cursor.getColumnIndexOrThrow("usebpm"));
                if(UseBpm == 1){
                    BPM = cursor.getInt(cursor.getColumnIndexOrThrow("bpm"));
                    BPM_Total = BPM_Total+BPM;
                    useBPMCount++;
                }
                cursor.moveToNext();
            }
            if(useBPMCount!=0){
                // Integer division, as in BPM_DB_Load: 60 and 65 give 62.
                m_BPM_Today = BPM_Total/useBPMCount;
            }else{
                m_BPM_Today=0;
            }
            cursor.close();
        }
        mBPM_DB.close();
    }


    private void initViews() {
        Button btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back button also clears the handler's messages before finishing.
                handler.removeMessages(0);
                finish();

            }
        });

        mTbCalendar = (TableLayout)findViewById(R.id.tl_calendar);
        mBtnDiaryPrev = (Button)findViewById(R.id.btn_diary_prev);
        mTxtYearMonth = (TextView)findViewById(R.id.txt_year_month);
        mBtnDiaryNext = (Button)findViewById(R.id.btn_diary_next);
        mListDiary = (ListView)findViewById(R.id.list_diary);
        mImgNoData = (TextView)findViewById(R.id.img_no_data);
        mDiary_BPM = (ProgressBar)findViewById(R.id.diary_bpm);
        // The gauges and labels show the averages computed in initValues; they are set once here
        // and not refreshed by a delete.
        mDiary_BPM.setProgress(m_BPM);
        mDiary_ToDayBPM = (ProgressBar)findViewById(R.id.diary_todaybpm);
        mDiary_ToDayBPM.setProgress(m_BPM_Today);
        mDiary_BPM_Text = (TextView)findViewById(R.id.diary_bpm_text);
        mDiary_BPM_Text.setText(Integer.toString(m_BPM));
        mDiary_ToDayBPM_Text = (TextView)findViewById(R.id.diary_today_bpm_text);
        mDiary_ToDayBPM_Text.setText(Integer.toString(m_BPM_Today));

        diaryPlayListText = (TextView)findViewById(R.id.diaryPlayListText);

        // First draw: mIsInit is still false, so today's entries load if today has any.
        initCalendar(false);
    }

    private void initEvents() {
        mBtnDiaryPrev.setOnClickListener(mBtnClickListener);
        mBtnDiaryNext.setOnClickListener(mBtnClickListener);

        // setDayData also sets this adapter again on every refresh.
        mListDiary.setAdapter(mDiaryAdapter);
        mListDiary.setOnItemClickListener(mDiaryListClickListener);
        mListDiary.setOnItemLongClickListener(mDiaryListLongClickListener);

    }

    private void initContents() {}

    private void initCalendar(boolean isOnChanged) {
        int year = mMonthHelper.getYear();
        int month = mMonthHelper.getMonth();
        // true comes from the month observer, which reuses the cursor; false queries the month
        // again.
        if(isOnChanged) {
            setMonthData();
        } else {
            loadMonthData(year, month);
        }

        // The helper's month is 0-based, so 1 is added and padded to two digits: month 0 gives
        // ".01".
        String strYearMonth = year + "." + String.format("%02d", (month + 1));
        mTxtYearMonth.setText(strYearMonth);

        // Each table row is one week; the cell count is taken from the first row, and both arrays
        // are reallocated here on every redraw.
        int weekCount = mTbCalendar.getChildCount();
        int dayCount = -1;

        for(int week = 0; week < weekCount; week++) {
            TableRow tr = (TableRow)mTbCalendar.getChildAt(week);
            if(dayCount == -1) {
                dayCount = tr.getChildCount();
                mCalendarDays = new RelativeLayout[weekCount][dayCount];
                arrImgDataExist = new ImageView[weekCount * dayCount];
            }
            for(int day = 0; day < dayCount; day++) {
                RelativeLayout rlDay = (RelativeLayout)tr.getChildAt(day);
                Button btnDay = (Button)rlDay.findViewById(R.id.btn_day);
                ImageView imgDataExist = (ImageView)rlDay.findViewById(R.id.img_data_exist);
                ImageView imgDataToday = (ImageView)rlDay.findViewById(R.id.img_data_exist_today);

                imgDataToday.setVisibility(View.GONE);
                // Every heart is reset to an outline; fills are applied afterwards only for the
                // selected day.
                imgDataExist.setImageResource(R.drawable.icon_heartoutline);

                // getDayAt also returns day numbers for cells that belong to the previous or next
                // month; isWithinCurrentMonth separates them.
                int helperDay = mMonthHelper.getDayAt(week, day);
                if(mMonthHelper.isWithinCurrentMonth(week, day)) {
                    if(mDataExistDays.contains(helperDay)) {
                        imgDataExist.setVisibility(View.VISIBLE);
                    } else {
                        imgDataExist.setVisibility(View.GONE);
                    }

                    // Today's cell shows its marker and keeps its layout text color, since the
                    // weekday colors below are skipped for it.
                    if(mToday == helperDay && mMonth == month && mYear == year) {
                        imgDataToday.setVisibility(View.VISIBLE);
                        // Only on the first draw: if today has entries, its heart is filled, it
                        // becomes the selected day and its entries load; otherwise the list and
                        // empty-text just follow mItems.
                        if(!mIsInit) {
                            if(mDataExistDays.contains(mToday)) {
                                imgDataExist.setImageResource(R.drawable.icon_heartfill);
                                curYear = mYear;
                                curMonth = mMonth;
                                curDay = mToday;
                                // The index assumes seven cells per row: week 2, column 3 gives
                                // 17.
                                nTagId = week * 7 + day;
                                loadDayData(mYear, mMonth, mToday);
                            } else {
                                mListDiary.setVisibility(mItems.isEmpty() ? View.GONE : View.VISIBLE);
                                mImgNoData.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                        }
                    } else {
                        // Saturday and Sunday columns get their own colors, the rest gray.
                        if(day % 7 == 6) {
                            btnDay.setTextColor(mRes.getColor(R.color.main_sat));
                        } else if(day % 7 == 0) {
                            btnDay.setTextColor(mRes.getColor(R.color.main_sun));
                        } else {
                            btnDay.setTextColor(mRes.getColor(R.color.main_gray));
                        }
                    }
                    btnDay.setOnClickListener(mCalendarClickListener);
                    // The click listener reads these tags to know the date and cell index of the
                    // tapped day.
                    btnDay.setTag(R.id.TAG_CARENDAR,new DateInfo(year, month, helperDay));
                    btnDay.setTag(R.id.TAG_ID,week * 7 + day);
                    Log.d("Test","init  : " +  (week * 7 + day));
                    arrImgDataExist[week * 7 + day] = imgDataExist;
                } else {
                    // Cells from an adjacent month get no click listener and hide both markers.
                    btnDay.setTextColor(mRes.getColor(R.color.other_month));
                    btnDay.setOnClickListener(null);
                    imgDataToday.setVisibility(View.GONE);
                    imgDataExist.setVisibility(View.GONE);
                    mListDiary.setVisibility(mItems.isEmpty() ? View.GONE : View.VISIBLE);
                    mImgNoData.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
                btnDay.setText(String.valueOf(helperDay));
                mCalendarDays[week][day] = rlDay;
            }
        }
        mIsInit = true;
    }

    /**
     * Clears every day button's background to transparent. It needs mCalendarDays, so
     * initCalendar must have run first.
     */
    private void initCalendarColor() {
        int weekCount = mCalendarDays.length;
        for(int week = 0; week < weekCount; week++) {
            int dayCount = mCalendarDays[week].length;
            for(int day = 0; day < dayCount; day++) {
                ((Button)mCalendarDays[week][day].findViewById(R.id.btn_day)).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void loadMonthData(int year, int month) {
        // The old cursor is unregistered, released from activity management and closed before
        // being replaced, so its observer no longer fires.
        if(mMonthCursor != null) {
            mMonthCursor.unregisterDataSetObserver(mMonthDataSetObserver);
            stopManagingCursor(mMonthCursor);
            mMonthCursor.close();
        }

        // The calendar month is 0-based; fetchMonthData is given month + 1.
        mMonthCursor = mDiaryDAO.fetchMonthData(year, (month + 1));
        if(mMonthCursor != null) {
            mMonthCursor.registerDataSetObserver(mMonthDataSetObserver);
            // The activity manages the cursor across its lifecycle.
            startManagingCursor(mMonthCursor);
        }

        setMonthData();
    }

    private void setMonthData() {
        // Rebuilt from scratch on each call; an empty or null cursor leaves no marked days.
        mDataExistDays.clear();
        if(mMonthCursor != null && mMonthCursor.moveToFirst()) {
            int index = mMonthCursor.getColumnIndex("reg_date");
            do {
                // reg_date is read as a number whose last two digits are the day: a value ending
                // in 07 gives 7. Several entries on one day add that day more than once, which
                // contains() still handles.
                int day = mMonthCursor.getInt(index) % 100;
                mDataExistDays.add(day);
            } while (mMonthCursor.moveToNext());
        }
    }

    private Boolean loadDayData(int year, int month, int day) {
        // Same replacement rule as loadMonthData for the day cursor.
        if(mDayCursor != null) {
            mDayCursor.unregisterDataSetObserver(mDayDataSetObserver);
            stopManagingCursor(mDayCursor);
            mDayCursor.close();
        }

        // Month is again passed 1-based.
        mDayCursor = mDiaryDAO.fetchDayData(year, (month + 1), day);
        if(mDayCursor != null) {
            mDayCursor.registerDataSetObserver(mDayDataSetObserver);
            startManagingCursor(mDayCursor);
        }

        // Returns true when the day has no entries, false when it has some.
        return setDayData();
    }

    private Boolean setDayData (){
        // The title is first reset to its plain text and gets a count only when rows are found.
        mItems.clear();
        diaryPlayListText.setText(getString(R.string.diary_play_list_text));
        if(mDayCursor != null && mDayCursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                values.put("_id", mDayCursor.getInt(mDayCursor.getColumnIndex("_id")));
                values.put("filename", mDayCursor.getString(mDayCursor.getColumnIndex("filename")));
                values.put("memo", mDayCursor.getString(mDayCursor.getColumnIndex("memo")));
                values.put("reg_date", mDayCursor.getString(mDayCursor.getColumnIndex("reg_date")));
                values.put("reg_date_str", mDayCursor.getString(mDayCursor.getColumnIndex("reg_date_str")));
                mItems.add(values);
            } while (mDayCursor.moveToNext());
        }

        if(!mItems.isEmpty()){
            // With three rows the title ends in "(3)".
            diaryPlayListText.setText(getString(R.string.diary_play_list_text) + "(" + mItems.size() + ")");
        }
        mDiaryAdapter.notifyDataSetChanged();
        mListDiary.setAdapter(mDiaryAdapter);
        mListDiary.setVisibility(mItems.isEmpty() ? View.GONE : View.VISIBLE);
        mImgNoData.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Callers treat true as "no entries"; the list and the empty-text swap visibility on the
        // same test.
        return mItems.isEmpty();
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped and pending messages cleared before the screen is left.
        stopPlayer();
        handler.removeMessages(0);
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        // Playback does not continue while the screen is paused.
        stopPlayer();
        handler.removeMessages(0);
        super.onPause();
    }

    private void startPlayer(Uri uri){
        // Any earlier player is released first so only one exists at a time.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = MediaPlayer.create(this, uri);
        // A file that is not audio gives no player: the row goes back to idle as on completion.
        if (mediaPlayer == null) {
            iconImg.setImageResource(R.drawable.icon_musicplay_1);
            imgMusic.setVisibility(View.GONE);
            stopHeartAni(imgMusic);
            nSelectDiaryIndex = -1;
            mIsPlaying = false;
            return;
        }
        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Unless mIsPlayingBtn is set, the row returns to idle: play icon, music image
                // hidden, animation stopped and selection cleared.
                if(!mIsPlayingBtn){
                    iconImg.setImageResource(R.drawable.icon_musicplay_1);
                    imgMusic.setVisibility(View.GONE);
                    stopHeartAni(imgMusic);
                    nSelectDiaryIndex = -1;
                }else{
                    mIsPlayingBtn = false;
                }
                mIsPlaying=false;
            }
        });
    }

    /**
     * Stopping this way sends no completion callback, so callers reset the row icons themselves.
     */
    private void stopPlayer(){
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    /**
     * Returns true only when external storage is mounted and the path exists; when storage is not
     * mounted a short toast is shown and false is returned.
     */
    private Boolean checkFileExist(String path){
        boolean result = false;
        File file = null;
        String sdcard= Environment.getExternalStorageState();
        if(sdcard.equals(Environment.MEDIA_MOUNTED)){
            file = new File(path);

            if (file.exists() ) { // file exists
                result = true;
            }
            else{
                result = false;
            }
        }else{
            Toast.makeText(this, "SD Card ERROR", Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

}
