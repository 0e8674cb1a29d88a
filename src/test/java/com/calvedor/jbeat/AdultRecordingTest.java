/*
 * Robolectric tests drive the adult and baby recording screens, the graph layers and the result
 * screen through their buttons. Each test starts a screen through start(), which sizes the graph
 * surface before the window is focused. Background work is awaited with Host.idleUntil. Static
 * state is shared between tests: the AudioUtils indexes, MyUtils.mGraphView and the AsyncTask
 * executor. Because of this, tearDown clears what the tests set, and deletes the WAV file that a
 * save titled "t2_graph" writes.
 */
package com.calvedor.jbeat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.EditText;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Adult_Result;
import com.calvedor.jbeat.activity.ISori_Recording;
import com.calvedor.jbeat.graph.GraphBitmap;
import com.calvedor.jbeat.graph.MyGraphView;
import com.calvedor.jbeat.graph.SonarGraphBitmap;
import com.calvedor.jbeat.model.diary.DiaryDAO;
import com.calvedor.jbeat.model.diary.DiaryTable;
import com.telvirix.sound.utils.AudioUtils;
import com.telvirix.sound.utils.Flags;
import com.telvirix.sound.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adult recording with its graph, its stored recordings and its result. */
@RunWith(RobolectricTestRunner.class)
public class AdultRecordingTest {
	/**
	 * This is the path expected from saving with the title "t2_graph" in the graph test.
	 */
	private static final File WAV = new File("/sdcard/JBEAT/Recode/t2_graph.wav");
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Host.allowRecording();
	}

	@After
	public void tearDown() {
		Host.endRecording();
		ShadowPausedAsyncTask.reset();
		// MyUtils.mGraphView is static and is set by a save, so it is cleared here to keep it from
		// leaking into the next test.
		MyUtils.mGraphView = null;
		WAV.delete();
	}

	/** The recording screen as the device shows it: the graph's surface sized, then the window focused. */
	static ISori_Recording start(boolean baby, int diaryId) {
		// The "type" extra is true for the baby layout. A diary id is added only when positive, so
		// that a stored recording is loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Recording.class).putExtra("type", baby);
		if (diaryId > 0)
			intent.putExtra("diary_id", diaryId);
		ActivityController<ISori_Recording> controller = Robolectric.buildActivity(ISori_Recording.class, intent).setup();
		// Only the adult layout's graph is sized here, to 720 by 1000.
		if (!baby) {
			MyGraphView graph = controller.get().findViewById(R.id.ct_my_graph_view);
			graph.surfaceChanged(shadowOf(graph).getFakeSurfaceHolder(), 0, 720, 1000);
		}
		controller.windowFocusChanged(true);
		return controller.get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The graph layer on show: RMS for the default mode, the wave for the other. */
	private static GraphBitmap shownLayer(MyGraphView graph) {
		return graph.getGraphMode() == MyGraphView.GRAPH_WAVE ? graph.mWaveGraph : graph.mRmsGraph;
	}

	@Test
	public void recordingOpensTheResultWithTimeAndBpmAtThirtySeconds() throws Exception {
		Heartbeat.play(75, 31);
		final ISori_Recording activity = start(false, 0);
		activity.findViewById(R.id.btn_record).performClick();
		assertEquals(AudioUtils.STATE_RECORD, AudioUtils.getState());

		assertTrue(Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ISori_Adult_Result.class.getName(), result.getComponent().getClassName());
		// The time must be exactly 30, while the detected bpm may differ from 75 by up to 3.
		assertEquals(30f, result.getFloatExtra("time", -1), 0);
		assertEquals(75, result.getIntExtra("bpm", 0), 3);
		// Recording has stopped by the time the result is opened.
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
	}

	@Test
	public void slowHeartbeatShowsTheUnder40AlertInstead() throws Exception {
		// At 30 bpm, which is under 40, the alert dialog opens instead of the result screen.
		Heartbeat.play(30, 31);
		final ISori_Recording activity = start(false, 0);
		activity.findViewById(R.id.btn_record).performClick();

		assertTrue(Host.idleUntil(() -> Host.dialogContent() != null));
		assertEquals(context.getString(R.string.bpmUnder40Text), Host.dialogContent());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
	}

	@Test
	public void playRecordsAgainWithoutTheThirtySecondResult() throws Exception {
		Heartbeat.play(75, 32);
		final ISori_Recording activity = start(false, 0);
		activity.findViewById(R.id.btn_play).performClick();
		// The test waits past the sample count at which the record path would already have opened
		// the result. It then sleeps and idles the main looper so that any posted start would have
		// run before the null check.
		assertTrue(Host.idleUntil(() -> AudioUtils.mWaveIndex >= 31 * 8000));
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(AudioUtils.STATE_RECORD, AudioUtils.getState());
	}

	/**
	 * The host draws no pixels (legacy graphics), so what the graph shows is read from the lines
	 * drawn on its layer: silence is a 1-pixel line, a sound a longer one.
	 */
	@Test
	public void graphShowsTheRecordingAndSaveStoresItsTotalsAndFlags() throws Exception {
		Heartbeat.play(75, 10);
		ISori_Recording activity = start(false, 0);
		MyGraphView graph = activity.findViewById(R.id.ct_my_graph_view);
		activity.findViewById(R.id.btn_record).performClick();
		assertTrue(Host.idleUntil(() -> AudioUtils.mWaveIndex >= 10 * 8000));
		Thread.sleep(100); // the reader's last graph sample

		Canvas layer = ReflectionHelpers.getField(shownLayer(graph), "mCanvas");
		ShadowCanvas drawn = shadowOf(layer);
		// The history is cleared so that only the lines drawn on stop are measured.
		drawn.resetCanvasHistory();
		activity.findViewById(R.id.btn_stop).performClick();
		// drawSample draws silence as a line exactly one pixel long. A span above 1 therefore
		// means at least one sample away from silence was drawn.
		float tallest = 0;
		for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++)
			tallest = Math.max(tallest, Math.abs(drawn.getDrawnLine(i).startY - drawn.getDrawnLine(i).stopY));
		assertTrue("graph after stop shows only silence", tallest > 1);

		graph.addFlag();
		// Flags are indexed 0 for the wave layer and 1 for the RMS layer, matching the layer on
		// show.
		Flags shown = graph.getFlags(graph.getGraphMode() == MyGraphView.GRAPH_WAVE ? 0 : 1);
		// A copy is taken so that the expected point stays fixed while the graph's own flag is
		// saved.
		PointF flag = new PointF(shown.getPoints().get(0).x, shown.getPoints().get(0).y);
		String total = text(activity, R.id.txt_total_beats), bpm = text(activity, R.id.txt_beat_min);
		// 10 seconds at 75 bpm is 12.5 beats, so the test accepts 13 give or take 1.
		assertEquals(13, Integer.parseInt(total), 1);

		// The files directory is given free and available blocks, so any free-space query during
		// the save finds room.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);
		activity.findViewById(R.id.btn_save_record).performClick();
		// The save shares the graph through this static field, which tearDown clears.
		assertSame(graph, MyUtils.mGraphView);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.titleEt)).setText("t2_graph");
		dialog.findViewById(R.id.alert_ok).performClick();
		// The save is done once the file exists and the on-screen total has been reset to "0".
		assertTrue(Host.idleUntil(() -> WAV.exists() && "0".equals(text(activity, R.id.txt_total_beats))));

		DiaryDAO dao = new DiaryDAO(context);
		dao.open();
		Cursor all = dao.fetchAllData();
		assertEquals(1, all.getCount());
		Cursor row = dao.fetchData(all.getLong(all.getColumnIndex(DiaryTable.ID)));
		assertEquals("t2_graph", row.getString(row.getColumnIndex(DiaryTable.FILENAME)));
		// The stored total and bpm must equal what the screen showed before saving.
		assertEquals(Integer.parseInt(total), dao.getTotalBeat(row));
		assertEquals(Integer.parseInt(bpm), dao.getMinBeat(row));
		Flags stored = dao.getFlagsList(row, graph.getGraphMode() == MyGraphView.GRAPH_WAVE ? 0 : 1);
		assertNotNull(stored);
		assertEquals(1, stored.size());
		assertEquals(flag, stored.getPoints().get(0));
		all.close();
		row.close();
		dao.close();
	}

	/** The host's surface holder has no canvas to lock, as a surface destroyed in the background. */
	@Test
	public void graphDrawsNothingWithoutASurfaceNorPastTheColumnsItHolds() {
		MyGraphView graph = start(false, 0).findViewById(R.id.ct_my_graph_view);
		// Nothing is asserted here: the test passes if drawing without a lockable canvas, and
		// drawing past the data, throw nothing.
		graph.drawForPlay(100);

		SonarGraphBitmap sonar = new SonarGraphBitmap(0);
		sonar.setSize(250, 260);
		// These are two columns of 26 values each, while the calls below ask for 10.
		short[] twoColumns = new short[2 * 26];
		sonar.drawGraph(twoColumns, 0, 10);
		// These statics make the next draw start at column 0 and run to index 10.
		MyGraphView.mOffsetX = 0;
		AudioUtils.mGraphIndex = 10;
		sonar.drawGraph(twoColumns);
	}

	@Test
	public void storedRecordingShowsItsTotalsAndFlagsAndPlays() throws Exception {
		short[] data = new short[5 * 8000];
		for (int i = 0; i < data.length; i++)
			data[i] = (short) (i % 4000 < 640 ? 8000 * Math.sin(i * 0.047) : 0);
		Flags waveFlags = new Flags(), rmsFlags = new Flags();
		waveFlags.addFlag(context, new PointF(100, 5));
		rmsFlags.addFlag(context, new PointF(120, 0));
		DiaryDAO dao = new DiaryDAO(context);
		dao.open();
		// The row is saved with 37 total beats and 74 bpm, which are the texts the screen must
		// show once it loads.
		int id = (int) dao.saveData("t2_stored", "", null, data, data.length, 37, 74, waveFlags, rmsFlags);
		dao.close();

		final ISori_Recording adult = start(false, id);
		assertTrue(Host.idleUntil(() -> "37".equals(text(adult, R.id.txt_total_beats))));
		assertEquals("74", text(adult, R.id.txt_beat_min));
		MyGraphView graph = adult.findViewById(R.id.ct_my_graph_view);
		assertEquals(new PointF(100, 5), graph.getFlags(0).getPoints().get(0));
		assertEquals(new PointF(120, 0), graph.getFlags(1).getPoints().get(0));
		// Loading a stored recording sets the wave index to its full sample count.
		assertEquals(data.length, AudioUtils.mWaveIndex);

		// The adult play button records; playing a stored recording is the baby layout's.
		final List<Runnable> background = new ArrayList<>();
		// Queued AsyncTasks are collected instead of run, so that playback happens only when the
		// test runs it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		final ISori_Recording baby = start(true, id);
		assertTrue(Host.idleUntil(() -> "37".equals(text(baby, R.id.txt_total_beats))));
		baby.findViewById(R.id.btn_play).performClick();
		assertEquals(AudioUtils.STATE_PLAY, AudioUtils.getState());
		assertEquals(1, background.size());
		// Running the single task on this thread plays the recording to its end. After that, save
		// is re-enabled and the state is back to none.
		background.get(0).run();
		assertTrue(Host.idleUntil(() -> baby.findViewById(R.id.btn_save_record).isEnabled()));
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
	}

	@Test
	public void resultShowsTimeBpmAndBandAndReRecordAndBackClose() {
		ISori_Adult_Result result = result(30f, 75);
		// 30 seconds is shown as "00:30". For 75 bpm the title is the one for the 50 band.
		assertEquals("00:30", text(result, R.id.txt_elapsed_time));
		assertEquals("75", text(result, R.id.bpmTextView));
		assertEquals(context.getString(R.string.bpmResultDescTitleText50), text(result, R.id.bpmDescTitleText));
		result.findViewById(R.id.reRecodeBtn).performClick();
		assertTrue(result.isFinishing());

		// These boundaries are checked in pairs: 39 is under 40; 40 and 50 fall in the 40 band; 51
		// and 79 in the 50 band; 80 and 99 in the 80 band; and 100 in the 100 band.
		int[] bpms = { 39, 40, 50, 51, 79, 80, 99, 100 };
		int[] bands = { R.string.bpmUnder40Text, R.string.bpmResultDescText40, R.string.bpmResultDescText40,
				R.string.bpmResultDescText50, R.string.bpmResultDescText50, R.string.bpmResultDescText80,
				R.string.bpmResultDescText80, R.string.bpmResultDescText100 };
		for (int i = 0; i < bpms.length; i++)
			assertEquals("bpm " + bpms[i], context.getString(bands[i]), text(result(30f, bpms[i]), R.id.bpmDescText));

		result = result(125.7f, 100);
		// 125.7 seconds is shown as "02:05", so the fraction is dropped rather than rounded up to
		// 02:06.
		assertEquals("02:05", text(result, R.id.txt_elapsed_time));
		result.onBackPressed();
		assertTrue(result.isFinishing());
	}

	private static ISori_Adult_Result result(float time, int bpm) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Adult_Result.class).putExtra("time", time).putExtra("bpm", bpm);
		return Robolectric.buildActivity(ISori_Adult_Result.class, intent).setup().get();
	}
}
