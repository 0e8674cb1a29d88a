/*
 * Lists music entries held as ContentValues in item_music rows, showing the "music_name" value as
 * title and "music_artist" as content. Rows are recycled through a MusicHolder stored in the view
 * tag. Both texts are set on every call, so a reused row shows its current entry.
 */
package com.calvedor.jbeat.adapter.music;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvedor.jbeat.R;

import java.util.ArrayList;

public class MusicAdapter extends BaseAdapter {

	// Variable Declaration
	private LayoutInflater mLayoutInflater;
	ArrayList<ContentValues> mItems;
	private Activity mActivity;
	/**
	 * ContentValues keys each entry must carry for its title and artist text.
	 */
	static final String MUSIC_NAME = "music_name";
	static final String MUSIC_ARTIST = "music_artist";

	// Constructor
	public MusicAdapter(Activity activity, ArrayList<ContentValues> items) {
		super();
		mItems = items;
		mActivity = activity;

		init();
	}

	private void init() {
		/******** Call Default Functions. ********/
		initObjects();
	}

	private void initObjects() {

		// Layout Inflater
		mLayoutInflater = mActivity.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		MusicHolder musicHolder;

		if (view == null) {
				
				// Inflated without a parent, so the row's own root layout params are not applied.
				view = mLayoutInflater.inflate(R.layout.item_music, null);

				musicHolder = new MusicHolder(view);

				view.setTag(musicHolder);

		} else {
			musicHolder = (MusicHolder) view.getTag();
		}
		
		// Reset here for both new and recycled rows.
		musicHolder.getTxtTitle().setText(
				mItems.get(position).getAsString(MUSIC_NAME));
		musicHolder.getTxtContent().setText(
				mItems.get(position).getAsString(MUSIC_ARTIST));

		return view;
	}

	@Override
	public int getCount() {
		Log.d("Test", ""+mItems.size());

		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
