/*
 * Lists diary entries held as ContentValues, inflating item_diary_long_text when an entry's
 * "filename" has 14 or more characters and item_diary otherwise. Each position is reported as its
 * own view type, so the list only hands back a recycled row for the same position. Title, date
 * text and icon are filled only when a row is first inflated, through a DiaryHolder kept in the
 * row's tag.
 */
package com.calvedor.jbeat.adapter.diary;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvedor.jbeat.R;

import java.util.ArrayList;

public class DiaryAdapter extends BaseAdapter {

	// Variable Declaration
	private LayoutInflater mLayoutInflater;
	ArrayList<ContentValues> mItems;
	private Activity mActivity;

	// Constructor
	public DiaryAdapter(Activity activity, ArrayList<ContentValues> items) {
		super();
		mItems = items;
		mActivity = activity;

		init();
	}

	// getItemViewType() view 의 position 을 리턴하도록 한다
	@Override
	public int getItemViewType(int position) {
		// Returning the position makes every row a distinct type, so each position's recycled row
		// was built for that same entry.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type per entry, but never zero: an empty list still reports 1.
		int nCount = getCount();

		if (nCount > 0)
			return nCount;
		else
			return 1;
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

		if (view == null) {
			// A 14-character name gets the long-text layout, while a 13-character one gets
			// item_diary.
			if(mItems.get(position).getAsString("filename").length() >= 14) {
				view = mLayoutInflater.inflate(R.layout.item_diary_long_text, null);
			}else {
				view = mLayoutInflater.inflate(R.layout.item_diary, null);
			}

			DiaryHolder diaryHolder = new DiaryHolder(view);

			view.setTag(diaryHolder);

			diaryHolder.getTxtTitle().setText(
					mItems.get(position).getAsString("filename"));
			diaryHolder.getTxtContent().setText(
					mItems.get(position).getAsString("reg_date_str"));
			// The music image is always hidden and the icon fixed in these rows.
			diaryHolder.getImgMusic().setVisibility(View.GONE);
			diaryHolder.getImgIcon().setImageResource(R.drawable.icon_musicplay_1);

		} else {
			// A recycled row keeps the content set when it was first inflated.
			DiaryHolder diaryHolder = (DiaryHolder) view.getTag();

			view.setTag(diaryHolder);
		}

		return view;
	}

	@Override
	public int getCount() {
		Log.d("Test", "mItems size" + mItems.size());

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
