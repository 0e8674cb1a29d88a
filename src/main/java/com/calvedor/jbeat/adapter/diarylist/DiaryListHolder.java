/*
 * Caches a diary-list row's icon, date and title views on first access. The date is set bold and
 * the title plain when first looked up.
 */
package com.calvedor.jbeat.adapter.diarylist;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvedor.jbeat.R;

public class DiaryListHolder {

	// Variable Declaration
	private View base;
	private ImageView imgIcon;
	private TextView txtDate;
	private TextView txtTitle;

	// Constructor
	public DiaryListHolder(View base) {
		super();
		// The row must contain the ids used by the getters.
		this.base = base;
	}

	// ImageView
	public ImageView getImgIcon() {
		if (imgIcon == null) {
			imgIcon = (ImageView) base.findViewById(R.id.img_icon);
		}
		return imgIcon;
	}

	// TextView
	public TextView getTxtDate() {
		if (txtDate == null) {
			txtDate = (TextView) base.findViewById(R.id.txt_date);
			txtDate.setTypeface(Typeface.DEFAULT_BOLD); // set Font
		}
		return txtDate;
	}

	public TextView getTxtTitle() {
		if (txtTitle == null) {
			txtTitle = (TextView) base.findViewById(R.id.txt_title);
			txtTitle.setTypeface(Typeface.DEFAULT); // set Font
		}
		return txtTitle;
	}

}
