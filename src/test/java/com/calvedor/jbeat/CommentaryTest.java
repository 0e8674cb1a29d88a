/*
 * Checks the commentary and help screens under Robolectric. The first test writes BPM records to
 * the database, then opens the commentary screen. It checks the averaged texts, the progress bars
 * and the tip, then presses help and reads the started intent. The rows must be inserted and the
 * database closed before buildActivity, because the screen reads them during setup. The second
 * test opens the help screen directly with a Position extra and checks which gallery page is
 * selected and its image.
 */
package com.calvedor.jbeat;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Commentary;
import com.calvedor.jbeat.activity.ISori_Help;
import com.calvedor.jbeat.db.BPM_DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The commentary screen's averages and tip, and the help gallery it opens. */
@RunWith(RobolectricTestRunner.class)
public class CommentaryTest {

	/**
	 * Reads a TextView's text by id. It throws ClassCastException if the id names another kind of
	 * view.
	 */
	private static String text(ISori_Commentary activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void commentaryAveragesTheUsedBpmShowsATipAndOpensHelpAtPageFour() {
		BPM_DB db = new BPM_DB(RuntimeEnvironment.getApplication());
		db.open();
		// Formats today as yyyyMMdd, the same form as the literal date below, so the first two
		// rows count as today's.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The third argument is the usebpm flag as a string. "1" rows enter the averages, and the
		// "0" row with 200 must be ignored by both of them.
		db.BPM_Insert(today, "60", "1");
		db.BPM_Insert(today, "200", "0");
		db.BPM_Insert("20000101", "90", "1");
		db.close();

		// setup() runs create, start and resume, so the views are filled before the assertions
		// read them.
		ISori_Commentary commentary = Robolectric.buildActivity(ISori_Commentary.class).setup().get();
		// Only records with usebpm 1 count: (60 + 90) / 2 overall, 60 today.
		assertEquals("75", text(commentary, R.id.bpm_text));
		assertEquals("60", text(commentary, R.id.today_bpm_text));
		// The bars carry the same integers as the texts: 75 overall and 60 today.
		assertEquals(75, ((ProgressBar) commentary.findViewById(R.id.progressBar1)).getProgress());
		assertEquals(60, ((ProgressBar) commentary.findViewById(R.id.progressBar2)).getProgress());
		assertFalse(text(commentary, R.id.commentary_text).trim().isEmpty());

		commentary.findViewById(R.id.btn_help).performClick();
		Intent help = shadowOf(commentary).getNextStartedActivity();
		assertEquals(ISori_Help.class.getName(), help.getComponent().getClassName());
		// Gallery positions count from zero, so 3 is the fourth help page.
		assertEquals(3, help.getIntExtra("Position", -1));
	}

	@Test
	public void helpGalleryHoldsTheFivePagesAndOpensAtThePositionExtra() {
		// Position 4 selects the fifth and last of the five pages.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISori_Help.class).putExtra("Position", 4);
		ISori_Help help = Robolectric.buildActivity(ISori_Help.class, intent).setup().get();
		Gallery gallery = (Gallery) help.findViewById(R.id.help_image_grid);
		assertEquals(5, gallery.getAdapter().getCount());
		assertEquals(4, gallery.getSelectedItemPosition());
		ImageView page = (ImageView) gallery.getSelectedView().findViewById(R.id.help_popup_Img);
		// getCreatedFromResId shows which resource the selected page's image came from: index 4
		// maps to help_img_05.
		assertEquals(R.drawable.help_img_05, shadowOf(page.getDrawable()).getCreatedFromResId());
	}
}
