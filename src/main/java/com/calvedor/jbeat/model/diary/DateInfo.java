package com.calvedor.jbeat.model.diary;

/**
 * The day a calendar cell stands for. month is Calendar's zero-based month.
 */
public class DateInfo {
	private int mYear;
	private int mMonth;
	private int mDay;

	public DateInfo(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}
}
