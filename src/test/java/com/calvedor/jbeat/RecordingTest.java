/*
 * Drives the recording screen with a synthetic microphone. Heartbeat installs a signal source, the
 * test presses record, and Host.idleUntil waits until AudioUtils.mWaveIndex shows the samples were
 * consumed at 8000 per second. The tests cover beat counts, timing, playback, volume, saving, the
 * time-over and noise dialogs, and headsets. AudioUtils state is static and shared between tests.
 * So tearDown stops a recording left running, clears the source, runs held playback tasks and
 * resets the AsyncTask executor. setUp grants the microphone and storage permissions.
 */
package com.calvedor.jbeat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Recording;
import com.calvedor.jbeat.activity.ISori_SaveAlertDialog;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.calvedor.jbeat.model.diary.DiaryTable;
import com.telvirix.sound.utils.AudioUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording through the microphone and the engine. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Where the save test expects its wave. The title t1_rec*1 is saved with the asterisk replaced
	 * by an underscore.
	 */
	private static final File SAVED = new File("/sdcard/JBEAT/Recode/t1_rec_1.wav");
	private ActivityController<ISori_Recording> controller;
	/**
	 * AsyncTask work held back by the executor override in the playback test, so that test decides
	 * when playback ends.
	 */
	private final List<Runnable> background = new ArrayList<>();

	@Before
	public void setUp() {
		Host.allowRecording();
		// Deleted before and after each test, so the size checks only ever read the file this test
		// wrote.
		SAVED.delete();
	}

	@After
	public void tearDown() {
		Host.endRecording();
		for (Runnable task : background)
			task.run(); // a held playback ends and releases its player
		ShadowPausedAsyncTask.reset();
		SAVED.delete();
	}

	private ISori_Recording start(boolean baby) {
		// The boolean type extra chooses the recording mode; every test here passes true.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Recording.class).putExtra("type", baby);
		controller = Robolectric.buildActivity(ISori_Recording.class, intent).setup();
		return controller.get();
	}

	private static String text(ISori_Recording activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A user can press only an enabled button. */
	private static void click(View button) {
		// Fails fast when a button is disabled, instead of performing a click a user could not
		// make.
		assertTrue("button enabled", button.isEnabled());
		button.performClick();
	}

	/** Records seconds of a 75 BPM heartbeat (all of it), stops and lets the screen catch up. */
	private ISori_Recording recordAndStop(int seconds) throws Exception {
		Heartbeat.play(75, seconds);
		ISori_Recording activity = start(true);
		click(activity.findViewById(R.id.btn_record));
		// Waits until the engine has consumed every sample the source gives, seconds times the
		// 8000 samples per second it produces.
		assertTrue(Host.idleUntil(() -> AudioUtils.mWaveIndex >= seconds * 8000));
		click(activity.findViewById(R.id.btn_stop));
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void babyRecordingCountsTheBeatsOfTheInput() throws Exception {
		Heartbeat.play(75, 20);
		ISori_Recording activity = start(true);
		activity.findViewById(R.id.btn_record).performClick();
		assertEquals(AudioUtils.STATE_RECORD, AudioUtils.getState());
		assertTrue(((ImageView) activity.findViewById(R.id.heartImg)).getDrawable() instanceof AnimationDrawable);
		assertTrue(Host.idleUntil(() -> AudioUtils.mWaveIndex >= 20 * 8000));

		activity.findViewById(R.id.btn_stop).performClick();
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
		assertEquals("01:40", text(activity, R.id.txt_elapsed_time));
		// 20 s at 75 BPM gives 20 × 75 / 60 = 25 beats, allowed ±1. The per-minute figure may be
		// off by up to 3.
		assertEquals(25, Integer.parseInt(text(activity, R.id.txt_total_beats)), 1);
		assertEquals(75, Integer.parseInt(text(activity, R.id.txt_beat_min)), 3);
		assertTrue(activity.findViewById(R.id.btn_save_record).isEnabled());
	}

	@Test
	public void playPlaysBackPausesResumesAndEndsIdle() throws Exception {
		// Collects AsyncTask work instead of running it, so playback stays in progress while pause
		// and resume are pressed.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ISori_Recording activity = recordAndStop(2);
		View play = activity.findViewById(R.id.btn_play);

		click(play);
		assertEquals(AudioUtils.STATE_PLAY, AudioUtils.getState());
		assertFalse(activity.findViewById(R.id.btn_record).isEnabled());
		click(play);
		assertEquals(AudioUtils.STATE_PAUSE, AudioUtils.getState());
		click(play);
		assertEquals(AudioUtils.STATE_PLAY, AudioUtils.getState());

		// Running the held tasks plays the recording to its end. The screen then re-enables save
		// and AudioUtils returns to STATE_NONE.
		for (Runnable task : background)
			task.run();
		assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.btn_save_record).isEnabled()));
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
		assertTrue(play.isEnabled());
		assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_stop).isEnabled());
	}

	@Test
	public void volumeButtonsAndSeekBarSetTheStoredAmplificationWithinItsBounds() {
		// The amplification index is kept in the isori.volume preferences under AmpVolume. Seeding
		// 1 checks that the screen reads it at start.
		SharedPreferences volume = RuntimeEnvironment.getApplication().getSharedPreferences("isori.volume", 0);
		volume.edit().putInt("AmpVolume", 1).commit();
		ISori_Recording activity = start(true);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar1);
		assertEquals(1, bar.getProgress());
		assertEquals(activity.ampValueFloat[1], AudioUtils.getAmpValue(), 0f);

		// A 0 in buttons means dragging the bar to 12 instead of pressing a button. Trace: minus
		// from 1 gives 0, minus again stays at 0, the drag gives 12, plus gives 13, and plus again
		// stays at 13, so the bounds are 0 and 13.
		int[] buttons = { R.id.vol_minus_btn, R.id.vol_minus_btn, 0, R.id.vol_plus_btn, R.id.vol_plus_btn };
		int[] expected = { 0, 0, 12, 13, 13 };
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == 0)
				bar.setProgress(12);
			else
				click(activity.findViewById(buttons[i]));
			assertEquals(expected[i], bar.getProgress());
			assertEquals(expected[i], volume.getInt("AmpVolume", -1));
			// Each step must agree in three places: the bar, the stored preference, and the engine
			// amplification taken from ampValueFloat at that index.
			assertEquals(activity.ampValueFloat[expected[i]], AudioUtils.getAmpValue(), 0f);
		}
	}

	@Test
	public void saveAsksForATitleThenWritesTheDiaryRowAndTheWave() throws Exception {
		ISori_Recording activity = recordAndStop(6);
		String bpm = text(activity, R.id.txt_beat_min);
		int samples = AudioUtils.mWaveIndex;
		// Registers ample free blocks for the files directory, so StatFs queries made during the
		// save report plenty of space.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);

		View save = activity.findViewById(R.id.btn_save_record);
		click(save);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ISori_SaveAlertDialog);
		// OK with an empty title shows the no-title toast and keeps the dialog open.
		click(dialog.findViewById(R.id.alert_ok));
		assertEquals(activity.getString(R.string.toast_no_title), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.titleEt)).setText("t1_rec*1");
		// With a title entered, the dialog closes. The asterisk is kept here, but the row and file
		// use t1_rec_1.
		click(dialog.findViewById(R.id.alert_ok));
		assertFalse(dialog.isShowing());
		// the screen resets once the row and the file are written, under a progress dialog
		assertTrue(Host.idleUntil(() -> !save.isEnabled() && "0".equals(text(activity, R.id.txt_beat_min))));
		// getShownDialogs keeps every dialog shown during the test, so the progress dialog is
		// found even after it has closed.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));

		DiaryDAO diary = new DiaryDAO(activity);
		diary.open();
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1 for the DAO's month argument.
		Cursor row = diary.fetchDayData(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		assertEquals(1, row.getCount());
		assertEquals("t1_rec_1", row.getString(row.getColumnIndex(DiaryTable.FILENAME)));
		assertEquals(Integer.parseInt(bpm), diary.getMinBeat(row));
		row.close();
		diary.close();

		byte[] wav = Files.readAllBytes(SAVED.toPath());
		// The WAV header is little-endian. Byte 24 holds the sample rate and byte 40 the data size
		// in bytes.
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
		assertEquals(8000, header.getInt(24));
		assertEquals(6 * 8000, samples);
		// At two bytes per sample, 6 × 8000 = 48000 samples make 96000 data bytes. Adding the
		// 44-byte header gives a 96044-byte file.
		assertEquals(2 * samples, header.getInt(40));
		assertEquals(44 + 2 * samples, wav.length);
	}

	@Test
	public void silenceRecordsTwoMinutesWithoutBeatsAndStopsWithTheTimeOverDialog() throws Exception {
		// No Heartbeat is installed, so the recording gets no beats, and the screen stops by
		// itself at two minutes.
		ISori_Recording activity = start(true);
		click(activity.findViewById(R.id.btn_record));
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.recording_time_over), shadowOf(dialog).getMessage().toString());
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
		// Two minutes at 8000 samples per second is 960000 samples.
		assertEquals(120 * 8000, AudioUtils.mWaveIndex);
		assertEquals("02:00", text(activity, R.id.txt_elapsed_time));
		assertEquals("0", text(activity, R.id.txt_total_beats));
		assertEquals("0", text(activity, R.id.txt_beat_min));
		assertTrue(activity.findViewById(R.id.btn_save_record).isEnabled());
	}

	@Test
	public void clippedInputStopsTheRecordingAndTheNoiseDialogRecordsAgain() throws Exception {
		// One second of full-scale square wave, the clipped input.
		Heartbeat.playNoise(1);
		ISori_Recording activity = start(true);
		click(activity.findViewById(R.id.btn_record));
		// Waits until recording has stopped and an alert exists. The extra idle lets any pending
		// UI messages run before the dialog is read.
		assertTrue(Host.idleUntil(() -> AudioUtils.getState() == AudioUtils.STATE_NONE && ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.noise_text), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.findViewById(R.id.btn_stop).isEnabled());

		// Installed before the positive button is pressed, so the recording it restarts reads this
		// heartbeat instead of the noise.
		Heartbeat.play(75, 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(AudioUtils.STATE_RECORD, AudioUtils.getState());
		assertTrue(activity.findViewById(R.id.btn_stop).isEnabled());
	}

	@Test
	public void withEarphonesInABabyRecordingEchoesAndCountsTheBeats() throws Exception {
		// The sticky HEADSET_PLUG broadcast with state 1 is also delivered to receivers registered
		// later, so each new screen starts with earphones plugged in. In the loop, the source's
		// first beat falls at 0.1 s and repeats every 0.8 s. So 2 s holds beats at 0.1, 0.9 and
		// 1.7 s, which is 3.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
		// The first block and the echo player race at each start: record often enough to lose it.
		for (int i = 0; i < 10; i++)
			assertEquals(3, Integer.parseInt(text(recordAndStop(2), R.id.txt_total_beats)));
	}

	@Test
	public void headsetPlugStopsTheRecording() throws Exception {
		Heartbeat.play(75, 2);
		ISori_Recording activity = start(true);
		click(activity.findViewById(R.id.btn_record));
		// A plain plug broadcast sent while recording must stop it and return the buttons to the
		// idle state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
		assertTrue(Host.idleUntil(() -> AudioUtils.getState() == AudioUtils.STATE_NONE));
		assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
		assertFalse(activity.findViewById(R.id.btn_stop).isEnabled());
	}
}
