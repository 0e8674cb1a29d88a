/*
 * Builds a dialog without a title bar or background, showing a title, body text and one, two or
 * three buttons. Each button dismisses the dialog and records which button was pressed in
 * nBtnIndex, which callers read through getBtnClickIndex.
 */
package com.calvedor.jbeat.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvedor.jbeat.R;

public class ISori_CustomAlertDialog extends Dialog{
	Context mContext;
	
	/**
	 * Stays 0 until a button is pressed, then becomes 1 for ok, 2 for cancel or 3 for share. It is
	 * never reset, so the last press wins.
	 */
	int nBtnIndex = 0;
	
	public ISori_CustomAlertDialog(Context context, String BtnName, String Title, String Contents) {
		super(context);
		// Must come before setContentView, because Android rejects window feature requests once
		// the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_custom_alert);		
		// The transparent window background lets the layout's own shape show instead of the
		// default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mContext = context;		
		
		TextView title = (TextView) findViewById(R.id.alert_title);
		title.setText(Title);
		TextView contents = (TextView) findViewById(R.id.alert_content);
		contents.setText(Contents);
		
		Button btnDone = (Button) findViewById(R.id.alert_ok);
		btnDone.setText(BtnName);
		btnDone.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dismiss();

				nBtnIndex = 1;
			}
		});

		// In the single-button form cancel and share are hidden.
		Button btnCancel = (Button) findViewById(R.id.alert_cancel);	
		btnCancel.setVisibility(View.GONE);	
		
		Button btnShare = (Button) findViewById(R.id.alert_share);	
		btnShare.setVisibility(View.GONE);	
	}
	
	/**
	 * BtnName needs at least two entries. Exactly three selects the alternate layout and shows the
	 * share button; any other length of two or more uses the standard layout with share hidden.
	 */
	public ISori_CustomAlertDialog(Context context, String[] BtnName, String Title, String Contents) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		if(BtnName.length == 3)
			setContentView(R.layout.dialog_custom_alert2); 
		else
			setContentView(R.layout.dialog_custom_alert);		
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mContext = context;
		
		TextView title = (TextView) findViewById(R.id.alert_title);
		title.setText(Title);
		TextView contents = (TextView) findViewById(R.id.alert_content);
		contents.setText(Contents);
		
		Button btnDone = (Button) findViewById(R.id.alert_ok);
		// Made visible explicitly, so the button shows whichever layout was loaded above.
		btnDone.setVisibility(View.VISIBLE);	
		btnDone.setText(BtnName[0]);
		btnDone.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dismiss();
				
				nBtnIndex = 1;
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.alert_cancel);	
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setText(BtnName[1]);
		btnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dismiss();

				nBtnIndex = 2;
			}
		});	

		Button btnShare = (Button) findViewById(R.id.alert_share);
		if(BtnName.length == 3) {
			btnShare.setVisibility(View.VISIBLE);
			btnShare.setText(BtnName[2]);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();

					nBtnIndex = 3;
				}
			});
		}
		else {
			btnShare.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns 0 if the dialog closed without one of its buttons being pressed, for example by the
	 * back key.
	 */
	public int getBtnClickIndex() {
		return nBtnIndex;
	}
}
