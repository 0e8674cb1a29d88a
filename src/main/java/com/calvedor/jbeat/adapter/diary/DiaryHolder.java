/*
 * Looks up and caches one diary row's child views, each on its first getter call, so later calls
 * skip findViewById. The text getters also set the typeface once at lookup: bold for the title,
 * default for the content.
 */
package com.calvedor.jbeat.adapter.diary;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvedor.jbeat.R;

public class DiaryHolder {

	// Variable Declaration
	private View base;
	private ImageView imgIcon;
	private ImageView imgMusic;
	private TextView txtTitle;
	private TextView txtContent;

	// Constructor
	public DiaryHolder(View base) {
		super();
		// The view must already be inflated with the ids the getters look up.
		this.base = base;
	}

	// ImageView
	public ImageView getImgIcon() {
		if (imgIcon == null) {
			imgIcon = (ImageView) base.findViewById(R.id.img_icon);
		}
		return imgIcon;
	}

	public ImageView getImgMusic() {
		if (imgMusic == null) {
			imgMusic = (ImageView) base.findViewById(R.id.img_music);
		}
		return imgMusic;
	}

	// TextView

	public TextView getTxtTitle() {
		if (txtTitle == null) {
			txtTitle = (TextView) base.findViewById(R.id.txt_title);
			txtTitle.setTypeface(Typeface.DEFAULT_BOLD); // set Font
		}
		return txtTitle;
	}

	public TextView getTxtContent() {
		if (txtContent == null) {
			txtContent = (TextView) base.findViewById(R.id.txt_content);
			txtContent.setTypeface(Typeface.DEFAULT); // set Font
		}
		return txtContent;
	}

}
