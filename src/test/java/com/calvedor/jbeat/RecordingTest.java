package com.calvedor.jbeat;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Recording;
import com.telvirix.sound.utils.AudioUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: recording through the microphone and the engine. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private ActivityController<ISori_Recording> controller;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		if (AudioUtils.getState() == AudioUtils.STATE_RECORD)
			AudioUtils.stopRecord();
		ShadowAudioRecord.clearSource();
	}

	private ISori_Recording start(boolean baby) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Recording.class).putExtra("type", baby);
		controller = Robolectric.buildActivity(ISori_Recording.class, intent).setup();
		return controller.get();
	}

	private static String text(ISori_Recording activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void babyRecordingCountsTheBeatsOfTheInput() throws Exception {
		Heartbeat.play(75, 20);
		ISori_Recording activity = start(true);
		activity.findViewById(R.id.btn_record).performClick();
		assertEquals(AudioUtils.STATE_RECORD, AudioUtils.getState());
		assertTrue(Host.idleUntil(() -> AudioUtils.mWaveIndex >= 20 * 8000));

		activity.findViewById(R.id.btn_stop).performClick();
		assertEquals(AudioUtils.STATE_NONE, AudioUtils.getState());
		assertEquals("01:40", text(activity, R.id.txt_elapsed_time));
		assertEquals(25, Integer.parseInt(text(activity, R.id.txt_total_beats)), 1);
		assertEquals(75, Integer.parseInt(text(activity, R.id.txt_beat_min)), 3);
		assertTrue(activity.findViewById(R.id.btn_save_record).isEnabled());
	}
}
