package com.calvedor.jbeat.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.calvedor.jbeat.R;

/**
 * Construct after setContentView, because btn_help is looked up in the activity's current layout.
 */
public class ISori_Help_Btn {
	
	private Button home;
	
	private int Pos;

	// Opens the help gallery at page mPos when the help button is pressed
	public ISori_Help_Btn(final Activity activity, int mPos) {
		// Captured once, so every click opens the same help page.
		Pos = mPos;
		
		home = (Button)activity.findViewById(R.id.btn_help);
		home.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	Intent mIntent = new Intent(activity,ISori_Help.class);
            	mIntent.putExtra("Position", Pos);
            	activity.startActivity(mIntent);           	
                
            }
        });
		
		
	}
	
	public void setEnabled(boolean state) {
		if(home!=null)
			home.setEnabled(state);
	}
	

}
