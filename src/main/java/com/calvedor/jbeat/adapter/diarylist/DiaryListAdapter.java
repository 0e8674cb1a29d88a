/*
 * Shows each diary entry's date and filename in an item_diary_list row. Rows are recycled with a
 * DiaryListHolder kept in the view tag. setItemContent refills both texts on every call, so a
 * reused row always shows its current position.
 */
package com.calvedor.jbeat.adapter.diarylist;

import android.app.Activity;
import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calvedor.jbeat.R;

import java.util.ArrayList;

public class DiaryListAdapter extends ArrayAdapter<ContentValues> {

	// Variable Declaration
	private LayoutInflater mLayoutInflater;
	private Activity mActivity;

	// Constructor
	public DiaryListAdapter(Activity activity, ArrayList<ContentValues> items) {
		super(activity, R.layout.item_diary_list, items);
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
		DiaryListHolder diaryListHolder;
	
		if(view==null){
			view = mLayoutInflater.inflate(R.layout.item_diary_list, null);
			diaryListHolder = new DiaryListHolder(view);
			view.setTag(diaryListHolder);
		} else {
			diaryListHolder = (DiaryListHolder) view.getTag();
		}
		
		setItemContent(diaryListHolder, getItem(position));
		
		return view;
	
	}

	private void setItemContent(DiaryListHolder diaryListHolder, ContentValues cv) {
		// The value is unboxed to int, so "reg_date" must be present.
		int date = cv.getAsInteger("reg_date");
		
		// reg_date is stored as yyyyMMdd
		diaryListHolder.getTxtDate().setText(String.format("%d-%02d-%02d", date/10000, date/100%100, date%100));
		diaryListHolder.getTxtTitle().setText(cv.getAsString("filename"));
	}
}
