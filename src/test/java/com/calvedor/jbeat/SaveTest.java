/*
 * Drives the save screen under Robolectric. A recording made on the recording screen supplies the
 * elapsed time, total beats, beats per minute and the shared graph view to ISori_Save. Its save
 * button must then write a diary row, a WAV file and a BPM record, or write nothing when the title
 * is empty. setUp and tearDown bracket each test with Host.allowRecording and Host.endRecording.
 * tearDown also clears the static MyUtils.mGraphView and deletes the WAV file, so no test sees
 * another's leftovers.
 */
package com.calvedor.jbeat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Recording;
import com.calvedor.jbeat.activity.ISori_Save;
import com.calvedor.jbeat.db.BPM_DB;
import com.calvedor.jbeat.graph.MyGraphView;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.calvedor.jbeat.model.diary.DiaryTable;
import com.telvirix.sound.utils.AudioUtils;
import com.telvirix.sound.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The save screen after a graph recording. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	/**
	 * The file the first test's save is expected to produce for the title t2_save; its length is
	 * checked and tearDown deletes it.
	 */
	private static final File WAV = new File("/sdcard/JBEAT/Recode/t2_save.wav");
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Host.allowRecording();
	}

	@After
	public void tearDown() {
		Host.endRecording();
		// MyUtils.mGraphView is static, so a graph view left from one test would otherwise reach
		// the next save screen.
		MyUtils.mGraphView = null;
		WAV.delete();
	}

	/**
	 * Runs ISori_Save through its full lifecycle with the three extras it displays, passed as
	 * strings exactly as read from the recording screen.
	 */
	private static ISori_Save startSave(String time, String totalBeats, String beat) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Save.class)
				.putExtra("time", time).putExtra("total_beats", totalBeats).putExtra("beat", beat);
		return Robolectric.buildActivity(ISori_Save.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Formats today as yyyyMMdd, so the query finds the record written during this run.
	 */
	private Cursor todaysBpm(BPM_DB db) {
		return db.BPM_Select(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	@Test
	public void saveWritesTheDiaryRowTheWavAndTheBpmRecord() throws Exception {
		Heartbeat.play(75, 10);
		ISori_Recording recording = AdultRecordingTest.start(false, 0);
		recording.findViewById(R.id.btn_record).performClick();
		// Waits until at least 10 * 8000 = 80000 units of wave data are indexed; assertTrue fails
		// the test if Host.idleUntil gives up first.
		assertTrue(Host.idleUntil(() -> AudioUtils.mWaveIndex >= 10 * 8000));
		recording.findViewById(R.id.btn_stop).performClick();
		recording.findViewById(R.id.btn_save_record).performClick();
		// Save on the recording screen opens a dialog; cancelling it must leave this screen's
		// graph view in MyUtils.mGraphView, the static the save screen draws from.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		MyGraphView graph = recording.findViewById(R.id.ct_my_graph_view);
		assertSame(graph, MyUtils.mGraphView);

		// The totals are read back from the recording screen, so the save screen gets exactly what
		// that screen showed.
		String total = text(recording, R.id.txt_total_beats), beat = text(recording, R.id.txt_beat_min);
		final ISori_Save save = startSave("00:20", total, beat);
		assertEquals("00:20", text(save, R.id.save_elapsed_time));
		assertEquals(total, text(save, R.id.save_total_beats));
		assertEquals(beat, text(save, R.id.save_beat_min));
		BitmapDrawable image = (BitmapDrawable) ((ImageView) save.findViewById(R.id.img_graph)).getDrawable();
		assertEquals(720, image.getBitmap().getWidth());

		((EditText) save.findViewById(R.id.edit_title)).setText("t2_save");
		((EditText) save.findViewById(R.id.edit_content)).setText("after a walk");
		((CheckBox) save.findViewById(R.id.checkBox1)).setChecked(true);
		// Gives StatFs figures of 100000 blocks for the app's files directory before saving, so
		// any space query there has numbers to read.
		ShadowStatFs.registerStats(save.getFilesDir(), 100000, 100000, 100000);
		save.findViewById(R.id.btn_save).performClick();
		// The save screen finishes itself once saving is done, so waiting for isFinishing marks
		// the end of the save.
		assertTrue(Host.idleUntil(save::isFinishing));

		DiaryDAO dao = new DiaryDAO(context);
		dao.open();
		Cursor all = dao.fetchAllData();
		assertEquals(1, all.getCount());
		Cursor row = dao.fetchData(all.getLong(all.getColumnIndex(DiaryTable.ID)));
		assertEquals("t2_save", row.getString(row.getColumnIndex(DiaryTable.FILENAME)));
		assertEquals("after a walk", row.getString(row.getColumnIndex(DiaryTable.MEMO)));
		assertNotNull(dao.getBitmap(row));
		assertEquals(graph.totalBeat, dao.getTotalBeat(row));
		// The stored wave data holds one element per indexed unit, so its limit equals
		// AudioUtils.mWaveIndex.
		assertEquals(AudioUtils.mWaveIndex, dao.getData(row).limit());
		all.close();
		row.close();
		dao.close();
		// A 44-byte WAV header plus two bytes per sample, e.g. 80000 samples give 160044 bytes.
		assertEquals(44 + 2L * AudioUtils.mWaveIndex, WAV.length());

		BPM_DB bpm = new BPM_DB(context);
		bpm.open();
		Cursor record = todaysBpm(bpm);
		assertEquals(1, record.getCount());
		// The stored bpm is the beats-per-minute text from the recording screen, and usebpm is 1
		// because checkBox1 was ticked.
		assertEquals(Integer.parseInt(beat), record.getInt(record.getColumnIndex("bpm")));
		assertEquals(1, record.getInt(record.getColumnIndex("usebpm")));
		record.close();
		bpm.close();
	}

	@Test
	public void emptyTitleWritesNoDiaryRowNorBpmRecordAndCancelCloses() throws Exception {
		// Only the graph view is set up, and no recording is made, since a save with an empty
		// title must stop before using any data.
		MyUtils.mGraphView = AdultRecordingTest.start(false, 0).findViewById(R.id.ct_my_graph_view);
		ISori_Save save = startSave("00:20", "12", "72");
		ShadowStatFs.registerStats(save.getFilesDir(), 100000, 100000, 100000);
		save.findViewById(R.id.btn_save).performClick();
		// A fixed sleep and an idle give any background work time to post its results, so the
		// asserts below really show that nothing was saved.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertFalse(save.isFinishing());

		DiaryDAO dao = new DiaryDAO(context);
		dao.open();
		// With no rows, fetchAllData is expected to return null rather than an empty cursor.
		assertNull(dao.fetchAllData());
		dao.close();
		BPM_DB bpm = new BPM_DB(context);
		bpm.open();
		assertEquals(0, bpm.getTotalCount());
		bpm.close();

		// Cancel finishes the screen at once, with no waiting.
		save.findViewById(R.id.btn_cancel).performClick();
		assertTrue(save.isFinishing());
	}
}
