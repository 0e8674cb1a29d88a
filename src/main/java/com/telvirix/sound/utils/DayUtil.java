/*
 * Converts a date into a signed count of whole days from now, giving -1, or an empty string, when
 * any part is negative.
 */
package com.telvirix.sound.utils;

import java.util.Calendar;

public class DayUtil {

    public static long getDDay(int year, int month, int day){
        long result = -1;

        if(year >= 0 && month >= 0 && day >= 0){
            Calendar s_day = Calendar.getInstance();
            Calendar e_day = Calendar.getInstance();

            // The month goes straight to Calendar, so it is zero-based; the current time of day is
            // kept, so the same time tomorrow gives 86400000 ms and 1.
            e_day.set(year, month, day);

            long e_milliseconds = e_day.getTimeInMillis();
            long s_milliseconds = s_day.getTimeInMillis();

            long diff = e_milliseconds - s_milliseconds;

            result = diff / (24 * 60 * 60 * 1000);
        }

        return result;
    }

    public static String getDDayString(int year, int month, int day){
        String result = "";

        if(year >= 0 && month >= 0 && day >= 0){
            result = String.valueOf(getDDay(year, month, day));
        }

        return result;
    }

    public static String getDDayString(){
        return getDDayString(Setting.getYear(),Setting.getMonth(),Setting.getDay());
    }
}
