/*
 * Tests the music screen against a fake media store. MediaStoreProvider answers queries on the
 * external audio URI with the rows in the static songs list. start() fills that list, registers
 * the provider under the media authority and opens the screen. The first test reaches the screen
 * through the main screen's music button. It checks the rows, tap-to-play and tap-to-stop, replay
 * after completion, a song that cannot be opened, and the back button. The second test checks the
 * empty store.
 */
package com.calvedor.jbeat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Main;
import com.calvedor.jbeat.activity.ISori_MusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music screen lists the media store's songs and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Static, because Robolectric creates the provider instance, not the test. start() clears and
	 * refills it before each screen is built.
	 */
	static final List<Object[]> songs = new ArrayList<>();

	/** The device's media store: the songs in {@link #songs} as _id, title, artist. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are _ID, TITLE and ARTIST in that order, so each row in songs must be an
			// Object[] of id, title and artist. Projection, selection and sort order are ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST });
			// Any other URI gets an empty cursor with the same columns.
			if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
				for (Object[] song : songs)
					cursor.addRow(song);
			return cursor;
		}
		/**
		 * Writes do nothing: insert and getType return null, and delete and update report zero
		 * rows.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private ISori_MusicActivity start(Intent intent, Object[]... rows) {
		songs.clear();
		for (Object[] row : rows)
			songs.add(row);
		// Registered before buildActivity, so the screen's media store query reaches this
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// A phone-sized screen so that the list lays out its rows.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp");
		ISori_MusicActivity music = Robolectric.buildActivity(ISori_MusicActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return music;
	}

	private static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void musicButtonOpensTheSongListAndATapPlaysTheSongUntilTappedAgain() {
		ISori_Main main = Robolectric.buildActivity(ISori_Main.class).setup().get();
		main.findViewById(R.id.btn_music).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The content URI of song id 11 in the external audio table. Only this source gets media
		// info, so Broken, id 12, has none.
		Uri alpha = Uri.parse("content://media/external/audio/media/11");
		// A 60000 ms duration lets the player prepare and later reach completion once 61 s of
		// looper time pass.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), alpha), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ISori_MusicActivity music = start(intent, new Object[] { 11L, "Alpha", "Artist A" }, new Object[] { 12L, "Broken", "Artist B" });

		assertEquals(music.getString(R.string.music_play_list_text) + "(2)", text(music.getWindow().getDecorView(), R.id.playListTv));
		ListView list = (ListView) music.findViewById(R.id.list_music);
		// getChildCount counts laid-out rows, which needs the phone-sized screen set in start().
		assertEquals(2, list.getChildCount());
		assertEquals("Alpha", text(list.getChildAt(0), R.id.txt_title));
		assertEquals("Artist A", text(list.getChildAt(0), R.id.txt_content));
		assertEquals("Broken", text(list.getChildAt(1), R.id.txt_title));
		assertEquals("Artist B", text(list.getChildAt(1), R.id.txt_content));

		list.performItemClick(list.getChildAt(0), 0, 0);
		// The first tap creates exactly one player, bound to Alpha's URI, and starts it.
		assertEquals(1, players.size());
		ShadowMediaPlayer player = players.get(0);
		assertEquals(alpha, player.getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// END means the stop tap released the player.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());

		// A song that played to its end plays again at the first tap.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Advancing 61 s of looper time passes the 60 s duration, so the second player completes.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(1).getState());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Checks the newest player, because the tap after completion may create another.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		// Stops the replay, so that the check below sees no player still started.
		list.performItemClick(list.getChildAt(0), 0, 0);

		// A song the player cannot open plays nothing and leaves the screen working.
		list.performItemClick(list.getChildAt(1), 1, 0);
		// No player made so far may be playing. That covers the Broken row and every earlier Alpha
		// player.
		for (ShadowMediaPlayer created : players)
			assertNotEquals(ShadowMediaPlayer.State.STARTED, created.getState());

		music.findViewById(R.id.btn_back).performClick();
		// The back button finishes the screen.
		assertTrue(music.isFinishing());
	}

	@Test
	public void withNoMusicTheListIsEmptyAndTheLabelHasNoCount() {
		// A plain intent and no song rows, so the provider returns an empty cursor.
		ISori_MusicActivity music = start(new Intent(RuntimeEnvironment.getApplication(), ISori_MusicActivity.class));
		assertEquals(music.getString(R.string.music_play_list_text), text(music.getWindow().getDecorView(), R.id.playListTv));
		assertEquals(0, ((ListView) music.findViewById(R.id.list_music)).getAdapter().getCount());
	}
}
