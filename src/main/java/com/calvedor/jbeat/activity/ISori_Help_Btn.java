/*
 * Connects an activity's btn_help button to launch ISori_Help at a fixed page, and lets the owner
 * enable or disable that button. The activity's layout must already contain btn_help when this
 * object is constructed.
 */
package com.calvedor.jbeat.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.calvedor.jbeat.R;

public class ISori_Help_Btn {
	
	private Button helpBtn;
	
	private int mPos;

	// Opens the help gallery at page pos when the help button is pressed
	public ISori_Help_Btn(final Activity activity, int pos) {
		// Stored in a field so that the click listener sends the page given at construction.
		mPos = pos;
		
		helpBtn = (Button)activity.findViewById(R.id.btn_help);
		helpBtn.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	Intent mIntent = new Intent(activity,ISori_Help.class);
            	mIntent.putExtra("Position", mPos);
            	activity.startActivity(mIntent);           	
                
            }
        });
		
		
	}
	
	public void setEnabled(boolean state) {
		if(helpBtn!=null)
			helpBtn.setEnabled(state);
	}
	

}
