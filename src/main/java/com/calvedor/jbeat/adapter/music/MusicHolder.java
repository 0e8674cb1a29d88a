/*
 * Caches a music row's icon, title and content views on first access. The title is set bold and
 * the content plain when first looked up.
 */
package com.calvedor.jbeat.adapter.music;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvedor.jbeat.R;

public class MusicHolder {

	// Variable Declaration
	private View base;
	private ImageView imgIcon;
	private TextView txtTitle;
	private TextView txtContent;

	// Constructor
	public MusicHolder(View base) {
		super();
		// The view must contain the ids the getters look up.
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
