/*
 * Checks that the save dialog on the recording screen refuses a title whose file-name form
 * collides with an existing recording. The file t1_a_b.wav is created first, and the title
 * "t1_a*b" is expected to clean to that same name. OK must then show the same-title toast and
 * leave the dialog open.
 */
package com.calvedor.jbeat;

import android.content.Intent;
import android.widget.EditText;

import com.calvedor.jbeat.activity.ISori_Recording;
import com.calvedor.jbeat.activity.ISori_SaveAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The save dialog refuses a title whose cleaned file name already exists. */
@RunWith(RobolectricTestRunner.class)
public class SaveTitleTest {
	/**
	 * Plays the part of an earlier recording; tearDown removes it, so other tests see no
	 * collision.
	 */
	private static final File EXISTING = new File("/sdcard/JBEAT/Recode/t1_a_b.wav");

	@After
	public void tearDown() {
		EXISTING.delete();
	}

	@Test
	public void aTitleWhoseCleanedNameExistsIsRefused() throws Exception {
		EXISTING.getParentFile().mkdirs();
		// Passes whether the file was left over or is created now, since createNewFile returns
		// false for an existing file.
		assertTrue(EXISTING.exists() || EXISTING.createNewFile());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Recording.class).putExtra("type", true);
		ISori_Recording activity = Robolectric.buildActivity(ISori_Recording.class, intent).setup().get();

		ISori_SaveAlertDialog dialog = new ISori_SaveAlertDialog(activity);
		dialog.show();
		((EditText) dialog.findViewById(R.id.titleEt)).setText("t1_a*b");
		dialog.findViewById(R.id.alert_ok).performClick();

		assertEquals(activity.getString(R.string.toast_same_title), ShadowToast.getTextOfLatestToast());
		// A refused title keeps the dialog showing, so the user can edit it.
		assertTrue(dialog.isShowing());
	}
}
