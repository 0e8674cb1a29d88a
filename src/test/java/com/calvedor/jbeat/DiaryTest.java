/*
 * Exercises the diary screen against DiaryDAO and BPM_DB storage and against WAV files in DIR.
 * Each test writes rows and files through save, bpm and wav, then calls start(). It then checks
 * the calendar cells, the entry list and its count label, and the BPM averages. It also covers
 * playback through ShadowMediaPlayer and the long-press delete and share dialog. Data must be
 * written before start(), because the screen reads it during setup. setUp marks external storage
 * as mounted for every test. Files made by wav() are collected in made so that tearDown deletes
 * them.
 */
package com.calvedor.jbeat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Diary;
import com.calvedor.jbeat.db.BPM_DB;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.calvedor.jbeat.model.diary.DiaryTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diary calendar, its entries with playback, delete and share, and the BPM averages. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
	/**
	 * The folder that wav() writes into. The share test expects the stream URI to point at a file
	 * in this folder.
	 */
	private static final String DIR = "/sdcard/JBEAT/Recode/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Computed once per test instance in the yyyyMMdd form that the BPM rows use as their date.
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Every file wav() creates is collected here, so tearDown can delete it even when the test
	 * fails.
	 */
	private final List<File> made = new ArrayList<>();
	private ActivityController<ISori_Diary> controller;
	private ISori_Diary diary;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		for (File f : made)
			f.delete();
	}

	private long save(String title) {
		DiaryDAO dao = new DiaryDAO(app);
		dao.open();
		// Stores an entry with a fixed memo and no samples and returns its row id. The title is
		// what the list shows and the base name of the entry's WAV file. The id is what fetchData
		// and the BPM check use.
		long id = dao.saveData(title, "memo", null, new short[0], 0, 0, 0, null, null);
		dao.close();
		return id;
	}

	private void bpm(String date, int bpm, int use) {
		BPM_DB db = new BPM_DB(app);
		db.open();
		// Both numbers are stored as strings. A use of 1 makes the record count in the averages,
		// and 0 makes it skipped.
		db.BPM_Insert(date, String.valueOf(bpm), String.valueOf(use));
		db.close();
	}

	private File wav(String title) throws Exception {
		File f = new File(DIR + title + ".wav");
		// mkdirs creates the Recode folder on first use. Its result is ignored because the folder
		// may already exist.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes 64 zero bytes: enough for the file to exist, but with no WAV header. The
			// no-audio test relies on that.
			out.write(new byte[64]);
		}
		made.add(f);
		return f;
	}

	private void start() {
		// A phone-sized screen: on Robolectric's default 470dp the calendar leaves the list no room.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp");
		// The qualifiers must be set before the activity is built, because they only affect
		// layouts inflated afterwards.
		controller = Robolectric.buildActivity(ISori_Diary.class).setup();
		diary = controller.get();
		// Runs the messages the screen posted during setup, so the list and calendar are populated
		// before the test reads them.
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) diary.findViewById(id)).getText().toString();
	}

	private ListView list() {
		return (ListView) diary.findViewById(R.id.list_diary);
	}

	/** Day cells of the calendar, week by week. */
	private List<View> cells() {
		List<View> cells = new ArrayList<>();
		// The table holds one child per week and each week one child per day. The flattened list
		// therefore walks the cells in calendar order, grey days of the neighbouring months
		// included.
		ViewGroup table = (ViewGroup) diary.findViewById(R.id.tl_calendar);
		for (int w = 0; w < table.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) table.getChildAt(w);
			for (int d = 0; d < week.getChildCount(); d++)
				cells.add(week.getChildAt(d));
		}
		return cells;
	}

	private View todayCell() {
		View found = null;
		for (View cell : cells())
			if (cell.findViewById(R.id.img_data_exist_today).getVisibility() == View.VISIBLE) {
				// Fails if two cells show the today marker. The method returns null when the shown
				// month does not contain today.
				assertNull("one today marker", found);
				found = cell;
			}
		return found;
	}

	private static boolean visible(View cell, int id) {
		return cell.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void clickRow(int position) {
		ListView list = list();
		// Passes the laid-out child as the row view, so position must name a row that is on
		// screen.
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	@Test
	public void diaryMarksTodaysEntriesListsThemAndAveragesTheUsedBpm() throws Exception {
		// Two entries saved today. Then BPM records: 70 and 80 today are counted, 200 today is
		// ignored, and 90 on another date is counted.
		save("t3_a");
		save("t3_b");
		bpm(today, 70, 1);
		bpm(today, 80, 1);
		bpm(today, 200, 0);
		bpm("20000101", 90, 1);
		start();

		Calendar now = Calendar.getInstance();
		// The expected header is the year, a dot, and the month padded to two digits.
		// Calendar.MONTH is zero-based, hence the +1.
		String thisMonth = String.format("%d.%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		assertEquals(thisMonth, text(R.id.txt_year_month));
		View todayCell = todayCell();
		assertNotNull(todayCell);
		assertEquals(String.valueOf(now.get(Calendar.DATE)), ((TextView) todayCell.findViewById(R.id.btn_day)).getText().toString());
		View otherDay = null;
		for (View cell : cells()) {
			// Both entries were saved today, so only today's cell may show the filled data heart.
			assertEquals(cell == todayCell, visible(cell, R.id.img_data_exist));
			// Picks the first other cell whose day button carries the calendar tag, which is a
			// date the screen lets the user select. It serves as a day without entries.
			if (otherDay == null && cell != todayCell && cell.findViewById(R.id.btn_day).getTag(R.id.TAG_CARENDAR) != null)
				otherDay = cell;
		}
		// The count in parentheses follows the label only when the selected day has entries. The
		// day checked next, which has none, shows the bare string.
		assertEquals(diary.getString(R.string.diary_play_list_text) + "(2)", text(R.id.diaryPlayListText));
		assertEquals(2, list().getAdapter().getCount());

		// Only records with usebpm 1 count: (70 + 80 + 90) / 3 overall, (70 + 80) / 2 today.
		assertEquals("80", text(R.id.diary_bpm_text));
		assertEquals("75", text(R.id.diary_today_bpm_text));
		assertEquals(80, ((ProgressBar) diary.findViewById(R.id.diary_bpm)).getProgress());
		assertEquals(75, ((ProgressBar) diary.findViewById(R.id.diary_todaybpm)).getProgress());

		otherDay.findViewById(R.id.btn_day).performClick();
		assertEquals(diary.getString(R.string.diary_play_list_text), text(R.id.diaryPlayListText));
		assertTrue(diary.findViewById(R.id.img_no_data).getVisibility() == View.VISIBLE);
		// Tapping today again must bring back both entries and the count, not just leave the empty
		// state.
		todayCell.findViewById(R.id.btn_day).performClick();
		assertEquals(diary.getString(R.string.diary_play_list_text) + "(2)", text(R.id.diaryPlayListText));

		diary.findViewById(R.id.btn_diary_prev).performClick();
		Calendar prev = (Calendar) now.clone();
		// Setting the day to 1 before going back keeps the comparison to year and month. In
		// January, the add also moves the year back by one.
		prev.set(Calendar.DATE, 1);
		prev.add(Calendar.MONTH, -1);
		assertEquals(String.format("%d.%02d", prev.get(Calendar.YEAR), prev.get(Calendar.MONTH) + 1), text(R.id.txt_year_month));
		// The previous month never contains today, so no cell shows the marker. None shows the
		// data heart either, as all entries are today's.
		assertNull(todayCell());
		for (View cell : cells()) {
			assertFalse(visible(cell, R.id.img_data_exist));
			// A day of another month is grey and taps on it do nothing.
			TextView day = (TextView) cell.findViewById(R.id.btn_day);
			// Matching the resolved other_month colour picks out the days that fall outside the
			// shown month.
			if (day.getCurrentTextColor() == diary.getColor(R.color.other_month))
				assertFalse(day.hasOnClickListeners());
		}
		diary.findViewById(R.id.btn_diary_next).performClick();
		assertEquals(thisMonth, text(R.id.txt_year_month));
		assertTrue(visible(todayCell(), R.id.img_data_exist));

		// Runs the rest of the lifecycle so that pausing and destroying the screen after
		// playback-free use is exercised too.
		controller.pause().stop().destroy();
	}

	@Test
	public void tappingAnEntryPlaysItsWavUntilTappedAgainAndAMissingWavShowsADialog() throws Exception {
		save("t3_gone");
		save("t3_play");
		String path = wav("t3_play").getPath();
		// MediaInfo(60000, 0) gives this file a 60000 ms duration and no preparation delay. Only
		// t3_play's path is registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer the screen creates, in order, so the test can count them and
		// read their states.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		start();

		// Row 0 is t3_play, the entry saved last; the list shows the newest entry first. Without
		// the storage permission, the tap shows the save-permission alert instead of playing.
		clickRow(0);
		assertEquals(diary.getString(R.string.alert_permission_save), Host.dialogContent());
		ShadowDialog.getLatestDialog().dismiss();

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		clickRow(0);
		// The playing icon shows at once, but the player is only created between 700 and 800 ms of
		// looper time after the tap.
		assertTrue(visible(list().getChildAt(0), R.id.img_music));
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertTrue(players.isEmpty());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1, players.size());
		ShadowMediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		clickRow(0);
		// State.END means the second tap released the player, and the icon goes back to hidden.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertFalse(visible(list().getChildAt(0), R.id.img_music));

		// Row 1 is t3_gone, which has no WAV. It shows the no-file dialog, and even a second of
		// looper time creates no second player.
		clickRow(1);
		assertEquals(diary.getString(R.string.diary_play_no_file), Host.dialogContent());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, players.size());
	}

	@Test
	public void aWavThatIsNoAudioPutsTheRowBackToIdle() throws Exception {
		save("t3_bad");
		wav("t3_bad");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();

		// The 64-byte file has no registered media info, so playback fails within a second and the
		// icon hides. The next tap shows the playing state again, which proves the failure left
		// the row usable.
		clickRow(0);
		assertTrue(visible(list().getChildAt(0), R.id.img_music));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(visible(list().getChildAt(0), R.id.img_music));
		clickRow(0);
		assertTrue(visible(list().getChildAt(0), R.id.img_music));
	}

	@Test
	public void deletingAfterMovingToAnotherMonthFillsNoHeartThere() throws Exception {
		save("t3_one");
		save("t3_two");
		start();
		// After moving to the previous month, the list still holds today's two entries, so row 0
		// can be long-pressed.
		diary.findViewById(R.id.btn_diary_prev).performClick();

		list().getChildAt(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		// idleUntil runs the looper in 10 ms steps for up to ten seconds until the list has one
		// row.
		assertTrue(Host.idleUntil(() -> list().getAdapter().getCount() == 1));
		for (View cell : cells()) {
			ImageView heart = (ImageView) cell.findViewById(R.id.img_data_exist);
			// Every cell of the shown previous month must keep the outline heart. The refresh
			// after deleting may not mark days there.
			assertEquals(R.drawable.icon_heartoutline, shadowOf(heart.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void anEntrySavedFromNoonIsPmAndFromMidnightAm() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// Each call saves an entry while the local clock reads the given hour. The stored time
			// must carry the PM label at 12 and the AM label at 0, with the hour written as 00 in
			// both cases.
			assertTrue(savedAt(12).contains(" " + app.getString(R.string.diary_time_pm) + " 00:"));
			assertTrue(savedAt(0).contains(" " + app.getString(R.string.diary_time_am) + " 00:"));
		} finally {
			// savedAt changes the process-wide default zone, so the original is restored even when
			// an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/** The time stored for an entry saved in a time zone whose clock shows the given hour. */
	private String savedAt(int hour) throws Exception {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Close to the end of a UTC hour, the save could fall into the next hour. Sleeping three
		// seconds moves past that boundary before the offset is chosen.
		if (utc.get(Calendar.MINUTE) == 59 && utc.get(Calendar.SECOND) >= 58) {
			Thread.sleep(3000);
			utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		// Picks the whole-hour offset in -11..+12 that makes local time show the wanted hour.
		// Example: for hour 12 at 20:xx UTC, floorMod(12 - 20 + 11, 24) - 11 = 3 - 11 = -8. So
		// GMT-08:00 shows 12:xx.
		int offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 11, 24) - 11;
		// %+03d writes the sign and two digits, so -8 becomes GMT-08:00 and 3 becomes GMT+03:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
		long id = save("t3_time");
		DiaryDAO dao = new DiaryDAO(app);
		dao.open();
		Cursor row = dao.fetchData(id);
		String time = row.getString(row.getColumnIndex(DiaryTable.REG_DATE_STR));
		row.close();
		dao.close();
		return time;
	}

	@Test
	public void longPressDeletesTheEntryItsBpmRecordAndWavOrSharesIt() throws Exception {
		long keep = save("t3_keep");
		long drop = save("t3_drop");
		bpm(today, 70, 1);
		bpm(today, 80, 1);
		File dropWav = wav("t3_drop");
		start();
		assertEquals("t3_drop", ((TextView) list().getChildAt(0).findViewById(R.id.txt_title)).getText().toString());

		// Row 0 is t3_drop, the entry saved last, as the title check above confirms.
		list().getChildAt(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertTrue(Host.idleUntil(() -> list().getAdapter().getCount() == 1));
		assertEquals(diary.getString(R.string.diary_play_list_text) + "(1)", text(R.id.diaryPlayListText));
		assertFalse(dropWav.exists());
		DiaryDAO dao = new DiaryDAO(app);
		dao.open();
		// fetchData returns null for the deleted id, while the kept id still yields a cursor.
		assertNull(dao.fetchData(drop));
		Cursor kept = dao.fetchData(keep);
		assertNotNull(kept);
		kept.close();
		dao.close();
		BPM_DB db = new BPM_DB(app);
		db.open();
		Cursor left = db.BPM_AllSelect();
		assertEquals(1, left.getCount());
		// The one BPM row left has the kept entry's id. So the delete removed the BPM record whose
		// _id matched the dropped entry.
		assertEquals(keep, left.getLong(left.getColumnIndexOrThrow("_id")));
		left.close();
		db.close();

		list().getChildAt(0).performLongClick();
		// Share wraps an ACTION_SEND intent in a chooser. Its stream is a file URI in DIR built
		// from the kept entry's title, although no WAV was written for it.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_share).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(diary).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(DIR + "t3_keep.wav")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
