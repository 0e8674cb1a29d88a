/*
 * Dialog that asks for a recording's file name and lets the caller read the outcome after it
 * closes. The caller uses getBtnClickIndex for the button pressed and getEtValue for the typed
 * text. Cancel always dismisses. Save dismisses only if the title is non-empty and, after unsafe
 * characters become "_", does not equal the base name of an .mp3 or .wav file in FOLDER_PATH.
 * Otherwise a toast is shown and the dialog stays open.
 */
package com.calvedor.jbeat.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvedor.jbeat.R;

import java.io.File;
import java.io.FilenameFilter;

/***
 * 녹음된 파일의 이름을 받아와 저장
 */
public class ISori_SaveAlertDialog extends Dialog{

	EditText titleEt;
	/**
	 * 0 until a button is pressed, 1 after save, 2 after cancel.
	 */
	int nBtnIndex = 0;
	Context mContext;
	static final String FOLDER_PATH="/sdcard/JBEAT/Recode/";
	
	public ISori_SaveAlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_save_alert);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		mContext = context;
		
		titleEt = (EditText)findViewById(R.id.titleEt);
		
		Button cancelBtn = (Button)findViewById(R.id.alert_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nBtnIndex = 2;
				dismiss();
			}
		});
		
		
		Button saveBtn = (Button)findViewById(R.id.alert_ok);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set before validation, so a rejected save still reports 1 until another button
				// is pressed.
				nBtnIndex = 1;
				
				//SD카드에 같은 이름이 없는지 체크
				if(titleEt.getText().length()==0) {
					//제목 값 없을 때
					Toast toast = Toast.makeText(mContext,R.string.toast_no_title, Toast.LENGTH_LONG);
					toast.show();
				} else if(titleEt.getText().length() != 0){
					// 1. 넘어온 파일명 replace
					String tmpFileName = replaceFileName(titleEt.getText().toString());
					
					// 2. SD카드에 파일 이름이 있는지 check
					if(isFileNameTaken(tmpFileName)) {
						//파일 이름 겹칠때,
						Toast toast = Toast.makeText(mContext,R.string.toast_same_title, Toast.LENGTH_LONG);
						toast.show();
					} else {					
						dismiss();
					}	
				}
				else {
					dismiss();
				}
			}
		});
	}

	public int getBtnClickIndex() {
		return nBtnIndex;
	}
	
	/**
	 * Returns the text as typed, not the sanitized name used for the clash check.
	 */
	public String getEtValue() {
		return titleEt.getText().toString();
	}
	
	/**
	 * 저장할 파일명 문자 replace
	 * @param strFileName
	 * @return String
	 */
	private String replaceFileName(String strFileName) {
		
		String NewFileName = strFileName;
		
		//문자열 replace
		String[] FileNameReplace = {"\\\\", "/", ":", "[*]", "[?]", "\"", "<", ">", "[|]"};
				
		for(int i=0; i<FileNameReplace.length; i++) {
			
			NewFileName = NewFileName.replaceAll(FileNameReplace[i], "_");
		}
		
		return NewFileName;
	}
	
	
	/**
	 * 파일 이름 겹치는지 확인
	 * @return Boolean
	 */
	private Boolean isFileNameTaken(String strFileName) {
		
		//파일 folder 파일리스트 가져오기
		File folder = new File(FOLDER_PATH);
		
		
		// 파일명을 필터링을 위한 익명함수 작성
		File[] listFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.endsWith(".mp3") || filename.endsWith(".wav"))
					return true;
				
				return false;
			}
		});
		
		// listFiles gives null when the folder is missing or unreadable, and then no name counts
		// as taken.
		if(listFiles != null) {
			for(int i=0; i < listFiles.length; i++) {

				// The filter ensures a dot exists. The base name ends at the last dot, so
				// "song.v1.wav" gives "song.v1", and the comparison is case-sensitive.
				int dotIndex = listFiles[i].getName().lastIndexOf(".");
				String baseName = listFiles[i].getName().substring(0, dotIndex);

				if(baseName.equals(strFileName)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
