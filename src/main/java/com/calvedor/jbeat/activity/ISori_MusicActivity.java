/*
 * Lists every audio file the media store marks as music, in title order, and plays the tapped one
 * with a MediaPlayer. onCreate runs a fixed chain of init steps that build the list and adapter,
 * create the click listener, find the views, attach the adapter and listener, and then fill the
 * list from the media store. Playback state is shared through mediaPlayer and nSelectMusicIndex.
 * The click listener, onPause and the completion callback keep these two fields in step.
 */
package com.calvedor.jbeat.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.adapter.music.MusicAdapter;
import com.calvedor.jbeat.custom.activity.BaseActivity;

import java.util.ArrayList;

/**
 * Music screen: lists the device's music with name and artist and plays the one tapped. Tapping
 * the playing song again, or leaving the screen, stops it.
 */
public class ISori_MusicActivity extends BaseActivity {

    /**
     * The same list object is handed to MusicAdapter, so loadMusicData changes it in place and
     * then notifies the adapter instead of replacing it.
     */
    private ArrayList<ContentValues> mItems;
    private MusicAdapter mMusicAdapter;
    /**
     * Null whenever no player is held; stopPlayer relies on this to make a second stop do nothing.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * -1 means nothing is playing.
     */
    int nSelectMusicIndex = -1;

    private ListView mListMusic;
    private TextView playListTv;
    private ProgressBar mLoadingProgressBar;

    private AdapterView.OnItemClickListener mMusicListClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.isori_music);

        init();
    }

    /**
     * The order matters: initEvents needs both the listener and the views, and initContents writes
     * the count into playListTv.
     */
    private void init() {
        initObjects();
        initListeners();
        initViews();
        initEvents();
        initContents();
    }

    private void initObjects() {
        mItems = new ArrayList<ContentValues>();
        mMusicAdapter = new MusicAdapter(this, mItems);
    }

    private void initListeners() {
        mMusicListClickListener = new OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Any current song is stopped before the choice is made. Tapping the playing row
                // therefore only stops it, for example row 2 playing and row 2 tapped gives index
                // -1. Tapping row 3 instead stops row 2 and starts row 3.
                stopPlayer();
                if(nSelectMusicIndex == position) {
                    nSelectMusicIndex = -1;
                } else {
                    startPlayer(Uri.parse(mItems.get(position).getAsString("uri")));
                    nSelectMusicIndex = position;
                }
            }
        };
    }

    private void initViews() {
        Button btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playListTv = (TextView)findViewById(R.id.playListTv);
        mListMusic = (ListView)findViewById(R.id.list_music);
        mLoadingProgressBar = (ProgressBar)findViewById(R.id.loading_progressBar);
    }

    private void initEvents() {
        mListMusic.setAdapter(mMusicAdapter);
        mListMusic.setOnItemClickListener(mMusicListClickListener);
    }

    private void initContents() {
        // The load runs synchronously on the main thread, so the bar is shown and hidden within
        // the same call.
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        loadMusicData();
        mLoadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Copies the media store's music into mItems, the list backing mMusicAdapter. The count is
     * appended to the label only when there are songs, as the diary does for its list.
     */
    private void loadMusicData() {
        mItems.clear();
        // The projection order fixes the column indexes read below: 0 is the id, 1 the title and 2
        // the artist.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // query can return null, in which case the list stays empty and only the plain label is
        // shown.
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                long musicId = cursor.getLong(0);
                values.put("music_name", cursor.getString(1));
                values.put("music_artist", cursor.getString(2));
                // The playable content URI is built from the row id and stored as a string, which
                // the click listener parses back.
                values.put("uri", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicId).toString());
                mItems.add(values);
            }
            cursor.close();
        }

        playListTv.setText(getString(R.string.music_play_list_text));
        // With 12 songs the label becomes the plain text followed by "(12)".
        if(!mItems.isEmpty()) {
            playListTv.setText(getString(R.string.music_play_list_text) + "(" + mItems.size() + ")");
        }
        mMusicAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        stopPlayer();
        // Resetting the index means the first tap after returning starts a song rather than being
        // taken as a stop.
        nSelectMusicIndex = -1;
        super.onPause();
    }

    private void startPlayer(Uri uri) {
        // create returns null when the URI cannot be prepared, and then nothing plays.
        mediaPlayer = MediaPlayer.create(this, uri);
        if(mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clears the selection when the song ends, so tapping the same row again
                    // replays it. The finished player stays held until the next stopPlayer call.
                    nSelectMusicIndex = -1;
                }
            });
            mediaPlayer.start();
        }
    }

    private void stopPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
