/*
 * Shows five help images in a horizontally scrolling Gallery, opened at the page given in the
 * Position extra. onCreate reads the extra, fills the Gallery through HelpPopup, and only then
 * selects that page.
 */
package com.calvedor.jbeat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Gallery;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.adapter.help.ISoriHelpAdapter;
import com.calvedor.jbeat.adapter.help.ISoriHelpList;

import java.util.ArrayList;

public class ISori_Help extends Activity {
	
	private int mPos = 0;		
	
    private ArrayList<ISoriHelpList> m_ISoriArrayList;  
    private Gallery m_help_Popup_Gallery; 
	private ISoriHelpList m_ISoriHelpList;
	private ISoriHelpAdapter m_HelpAdapter; 
	private Integer[] m_Help_Image;	
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isori_help);		
		
		Intent i =  getIntent();
		// getExtras() returns null when the intent carries no extras, so callers must put
		// Position, as ISori_Help_Btn does. Its value should lie from 0 to 4.
		mPos  = i.getExtras().getInt("Position");
		
		m_help_Popup_Gallery = (Gallery) findViewById(R.id.help_image_grid);
		  
		HelpPopup();
		
		// Runs after HelpPopup so that the adapter already holds the entries the position refers
		// to.
		m_help_Popup_Gallery.setSelection(mPos);
	}
	
    private void HelpPopup() {   
  	   m_ISoriArrayList = new ArrayList<ISoriHelpList>();
  	   
  	   m_Help_Image = new Integer[5];  
  	   
  	   m_Help_Image[0] = R.drawable.help_img_01;     	
  	   m_Help_Image[1] = R.drawable.help_img_02;     	
  	   m_Help_Image[2] = R.drawable.help_img_03;     	
  	   m_Help_Image[3] = R.drawable.help_img_04;     	
  	   m_Help_Image[4] = R.drawable.help_img_05;     	
  	   
  	   // Wraps each drawable id in its own list entry, in order, so a list index equals a page
  	   // number.
  	   for (int i = 0; m_Help_Image.length > i; i++) {  		   
  		   m_ISoriHelpList = new ISoriHelpList(m_Help_Image[i]);
  		   m_ISoriArrayList.add(m_ISoriHelpList);
  	   } 
  	   
  	   m_HelpAdapter = new ISoriHelpAdapter(this, R.layout.isori_help_row, m_ISoriArrayList);
  	   m_help_Popup_Gallery.setAdapter(m_HelpAdapter);
     }	  
}
