/*
 * Shows the user's overall and today's average BPM, each as a number and a progress bar, plus one
 * randomly chosen tip. onCreate first formats today's date, then calls the two loaders. Each
 * loader opens BPM_DB, averages the bpm column over rows whose usebpm is 1, stores the result in a
 * field and closes the database. The views are filled from those fields. TipString then sets the
 * TipRandom field, which onCreate copies into the commentary view.
 */
package com.calvedor.jbeat.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvedor.jbeat.R;
import com.calvedor.jbeat.db.BPM_DB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class ISori_Commentary extends Activity {
	
	/**
	 * Opened and closed inside each loader, so no connection stays open between BPM_DB_Load and
	 * BPM_DB_Today.
	 */
	private BPM_DB mBPM_DB;
	
	private TextView mBPM_Text;
	private TextView mToDay_BPM_Text;
	private TextView mCommentary_Text;
	
	private ProgressBar mProgressBar01;
	private ProgressBar mProgressBar02;
	
    private String mTxtDate;	
    /**
     * m_BPM and m_BPM_Today hold truncated integer averages, and are 0 when no qualifying rows
     * exist. onCreate passes each of them to both a progress bar and a text view.
     */
    private int m_BPM;
    private int m_BPM_Today;
    
    /**
     * Set by TipString and read by onCreate right after it runs. It is null until TipString has
     * been called.
     */
    private String TipRandom;
	
      
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isori_commentary);
		
		// Page 3 opens the help gallery at its fourth image, index 3 of the five that ISori_Help
		// builds. This must follow setContentView, because the helper looks up btn_help in the
		// layout.
		new ISori_Help_Btn(this,3);
	      
        // Gives an eight-digit year-month-day string in the device's default time zone.
        // BPM_SelectCount and BPM_Select receive it as the day key.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
        mTxtDate = s.format(new Date());
        
		// mTxtDate must be set before this point because BPM_DB_Today filters on it.
		mBPM_DB = new BPM_DB(this);
		
		// Both loaders must run before the views below are filled, because the setProgress and
		// setText calls read the fields that the loaders set.
		BPM_DB_Load();
        BPM_DB_Today();
	    
        mBPM_Text       = (TextView)findViewById(R.id.bpm_text);                
        mToDay_BPM_Text = (TextView)findViewById(R.id.today_bpm_text);                
          	
     	mProgressBar01=(ProgressBar)findViewById(R.id.progressBar1);
    	// ProgressBar draws a value above its maximum as a full bar, while the text view still
    	// shows the exact number.
    	mProgressBar01.setProgress(m_BPM);
    	mBPM_Text.setText(Integer.toString(m_BPM));

     	mProgressBar02=(ProgressBar)findViewById(R.id.progressBar2);
    	mProgressBar02.setProgress(m_BPM_Today);
    	mToDay_BPM_Text.setText(Integer.toString(m_BPM_Today));
    	
    	// The return value is unused; the chosen tip reaches the view only through the TipRandom
    	// field.
    	TipString();
    	
    	mCommentary_Text        = (TextView)findViewById(R.id.commentary_text);                
    	mCommentary_Text.setText(TipRandom);  	
	}
		
	// Average BPM over all stored records flagged with usebpm == 1
	private void BPM_DB_Load()
	{
		mBPM_DB.open();
		
		// num bounds the loop below, so it must match the number of rows that BPM_AllSelect
		// returns.
		int num = mBPM_DB.getTotalCount();
		int m_bpm_total = 0;
		int m_use_bpm_count = 0;
        
        // Reset first, so a repeated load cannot keep an older average when the table is empty.
        m_BPM = 0;
        
		if(num != 0)
		{
			Cursor mCursor = mBPM_DB.BPM_AllSelect();
			
			// Each row is read before moveToNext, so the loop relies on the returned cursor
			// already standing on its first row.
			for(int i=0;i<num;i++)
			{
				int m_row_use_bpm = mCursor.getInt(mCursor.getColumnIndexOrThrow("usebpm"));

				// Rows whose usebpm is anything other than 1 are left out of the average, but they
				// still advance the cursor below.
				if(m_row_use_bpm == 1) {
					int m_row_bpm = mCursor.getInt(mCursor.getColumnIndexOrThrow("bpm"));				                   		
					m_bpm_total += m_row_bpm;
					m_use_bpm_count++;
				}
					
				mCursor.moveToNext();
			}
			
			// Integer division truncates, so rows of 70 and 71 give 141/2 = 70. The count check
			// avoids division by zero when every row is excluded.
			if(m_use_bpm_count != 0)
				m_BPM = m_bpm_total/m_use_bpm_count;
			else
				m_BPM = 0;
			mCursor.close();
		}
		
		mBPM_DB.close();
	}    
	
	// Average BPM over today's records flagged with usebpm == 1
	private void BPM_DB_Today()
	{
		mBPM_DB.open();
		
		// Counts only the rows stored under today's date string, and that count bounds the loop
		// the way num does in BPM_DB_Load.
		int num = mBPM_DB.BPM_SelectCount(mTxtDate);
		int m_bpm_total = 0;
		int m_use_bpm_count = 0;
        
        m_BPM_Today = 0;
        
		if(num != 0)
		{
			Cursor mCursor = mBPM_DB.BPM_Select(mTxtDate);
			
			// Reads the current row first and moves on after it, exactly as in BPM_DB_Load, with
			// the same precondition on the cursor's starting position.
			for(int i=0;i<num;i++)
			{
				int m_row_use_bpm = mCursor.getInt(mCursor.getColumnIndexOrThrow("usebpm"));
				
				if(m_row_use_bpm == 1) {
					int m_row_bpm = mCursor.getInt(mCursor.getColumnIndexOrThrow("bpm"));				                   		
					m_bpm_total += m_row_bpm;
					m_use_bpm_count++;
				}
					
				mCursor.moveToNext();
			}
			
			// Same truncating average as the overall one: today's rows of 60, 62 and 65 give 187/3
			// = 62.
			if(m_use_bpm_count != 0)
				m_BPM_Today = m_bpm_total/m_use_bpm_count;	
			else
				m_BPM_Today = 0;		
			mCursor.close();
		}
		
		mBPM_DB.close();
	}    
	
    /**
     * Picks one of thirteen fixed messages, stores it in TipRandom and also returns it. A new
     * Random is created on each call, so every call is a separate draw.
     */
    private String TipString() {
			
		Random rand = new Random();
		
		// Yields 0 to 12 with equal chance, and each value assigns TipRandom in one branch below.
		int TipNumber = rand.nextInt(13);
		
		if(TipNumber == 0)
		{
				TipRandom = "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ued7f(\ufffd\u0231\ufffd, \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \u00fc\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u0178\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\u04f5\ufffd\ufffd\ufffd \ufffd\u0231\ufffd\ufffd..)\n\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u0173 \ufffd\ufffd \ufffd\u05bd\ufffd\ufffd\u03f4\ufffd.";			
		}
		else if(TipNumber == 1)
		{
				TipRandom = "\ufffd\ued7f \ufffd\u00f0\ufffd\ufffd\ufffd \ufffd\ufffd 3~4\u0238,\n \ufffd\ufffd\u0238 30~45\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0574\u03f4\ufffd.";			
		}
		else if(TipNumber == 2)
		{
			    TipRandom = "\ufffd\ued7f\ufffd\ufffd \ufffd\u063a\ufffd\ued7f 5\ufffd\ufffd,\n \ufffd\ufffd\ufffd\ued7f 30\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ued7f 5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f8\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u06fd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u057b\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u03ff\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u05fc\ufffd\u022f\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u0574\u03f4\ufffd.";			
		}
		else if(TipNumber == 3)
		{
		        TipRandom = "\ufffd\ufffd\u01ae\ufffd\ufffd\u012a\ufffd\ufffd 15\ufffd\ufffd \ufffd\u033b\ufffd,\n 3-5 cycle\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\u00b0\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";			
		}
		else if(TipNumber == 4)
		{
			TipRandom = "\ufffd\ued7f\ufffd\u00ff\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ued7f \ufffd\ufffd\ufffd\u0137\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ubc21 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u01f8\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f8\ufffd \ufffd\ufffd\ufffd\u2c21 \ufffd\ufffd \ufffd\ufffd\ufffd\u03f4\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";			
		}
		else if(TipNumber == 5)
		{
			TipRandom = "\ufffd\ufffd\u0122\ufffd\ufffd\ufffd\ufffd \ufffd\ued7f\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u07f8\ufffd \ufffd\u7d22\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0774\u03f4\ufffd.";			
		}
		else if(TipNumber == 6)
		{
			TipRandom = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\u7d22, \ufffd\ud9a3\ude35\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u033c\ufffd\ufffd\u057b\ufffd\ufffd\u0333\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f1\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u022f(\u01af\ufffd\ufffd, \ufffd\ufffd\ufffd\u5fe1 \ufffd\u01f8\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd \ufffd\ufffd\ufffd\udb97\udff8\ufffd\ufffd\ufffd \ufffd\ufffd\u022f)\ufffd\ufffd \ufffd\ufffd\u022d\ufffd\ufffd\u0173 \ufffd\ufffd \ufffd\u05bd\ufffd\ufffd\u03f4\ufffd.";			
		}
		else if(TipNumber == 7)
		{
			TipRandom = "\ufffd\ufffd\ufffd\u5eb4 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ued7f\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\u0737\u00fd\ufffd\u0170\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ued7f\ufffd\ufffd \ufffd\u0279\u06b5\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u05b4\ufffd \ufffd\u0279\u06b5\ufffd\ufffd\ufffd\ufffd\ufffd 50~75%\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u03f4\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";			
		}
		else if(TipNumber == 8)
		{
			TipRandom = "\ufffd\ued7f\ufffd\ufffd \ufffd\u03f4\u0670\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0333\ufffd \u0223\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u0178\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u6e6e\ufffd\u03f4\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f4\ufffd.";			
		}
		else if(TipNumber == 9)
		{
			TipRandom = "\ufffd\ufffd\ufffd\u5fe1 \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u00f8\ufffd\ufffd\ufffd\n - \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\n(\ufffd\ufffd\ufffd\ufffd\ufffd\u1fe1\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd, \ufffd\u05fb\ufffd\u022d\ufffd\ufffd, \ufffd\ufffd\ufffd\u05f3\u05fd\ufffd, \ufffd\ufffd\ufffd\u033c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u0535\u01fe\ufffd \ufffd\u05be\ufffd \ufffd\u0777\ufffd\ufffd\ufffd\ufffd\u05f7\u0470\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u0121\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u02f4\u03f4\ufffd.)";			
		}
		else if(TipNumber == 10)
		{

				TipRandom = "\ufffd\ufffd\ufffd\u5fe1 \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u00f8\ufffd\ufffd\ufffd \n- \ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\u0121\n(\ufffd\ufffd\ufffd\u07b0\ufffd3 \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd DHA\ufffd\ufffd \ufffd\ufffd\ufffd\u0535\u01fe\ufffd \ufffd\u05be\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u07f4\u00b5\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u02f4\u03f4\ufffd.)";						
		}
		else if(TipNumber == 11)
		{
				TipRandom = "\ufffd\ufffd\ufffd\u5fe1 \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u00f8\ufffd\ufffd\ufffd\n - \u0223\ufffd\ufffd\n(\ufffd\u03f7\ufffd \ufffd\ufffd \ufffd\ufffd(\ufffd\ufffd 40g)\ufffd\ufffd \u0223\ufffd\u03b8\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0777\ufffd\ufffd\ufffd\ufffd\u05f7\u03b8\ufffd \ufffd\ufffd\ufffd\u07f0\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\u04bd\ufffd\u0170\ufffd\ufffd \u023f\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd \ufffd\u05bd\ufffd\ufffd\u03f4\ufffd.)";
		}
		else if(TipNumber == 12)
		{
				TipRandom = "\ufffd\ufffd\ufffd\u5fe1 \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u00f8\ufffd\ufffd\ufffd\n - \u00fc\ufffd\ufffd, \ufffd\ufffd\u7ea3\ufffd\ufffd\n(\ufffd\u05fb\ufffd\u022d \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\u00fe\u01b4\ufffd\ufffd\ufffd \u01f3\ufffd\ufffd\ufffd\u03f0\ufffd \ufffd\ufffd\ufffd\ufffd\u05be\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\u0223\ufffd\u03f4\ufffd \ufffd\u06ff\ufffd\ufffd\ufffd \ufffd\u0574\u03f4\ufffd.)";
		}
		

		// Every value from nextInt(13) matches exactly one branch above, so the returned string is
		// never null.
		return TipRandom;		
	}

}
