/*
 * Covers the start flow: the splash with and without a network or server, the certification form,
 * the permission check and the main menu. All tests share the Prefs singleton and the static
 * CertificationServer.lastRequest. setUp clears lastRequest, so a test can show that nothing was
 * posted. A test that starts a server keeps it in a field, so tearDown can stop it.
 */
package com.calvedor.jbeat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.calvedor.jbeat.activity.ISori_Certification;
import com.calvedor.jbeat.activity.ISori_Diary;
import com.calvedor.jbeat.activity.ISori_Main;
import com.calvedor.jbeat.activity.ISori_MusicActivity;
import com.calvedor.jbeat.activity.ISori_Recording;
import com.calvedor.jbeat.activity.ISori_SplashActivity;
import com.calvedor.jbeat.prefs.Prefs;
import com.calvedor.jbeat.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import certification.CertificationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the certification and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Context context;
	private Prefs prefs;
	/**
	 * Null unless the test started a server, which is why tearDown checks before stopping.
	 */
	private CertificationServer server;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = Prefs.getInstance(context);
		// lastRequest is static and would otherwise still hold the previous test's form.
		CertificationServer.lastRequest = null;
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Builds the splash, sleeps 200 ms for work off the main thread, then runs up to 3 seconds of
	 * queued main-looper tasks so that delayed steps fire.
	 */
	private ISori_SplashActivity startSplash() throws Exception {
		ISori_SplashActivity splash = Robolectric.buildActivity(ISori_SplashActivity.class).setup().get();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return splash;
	}

	@Test
	public void splashPostsStoredValuesAndTheRefusalOpensCertification() throws Exception {
		// Stored values the splash is expected to post as the form fields phone, serial and dev.
		prefs.setCertificationPhone("01012345678", true);
		prefs.setCertificationSerial("SN-1", true);
		prefs.setCertificationDevice("dev-9", true);
		prefs.setCertification("Y", true);
		server = Host.startCertificationServer();

		final ISori_SplashActivity splash = startSplash();
		assertEquals("Ver 1.0", ((TextView) splash.findViewById(R.id.verTv)).getText().toString());
		assertTrue(Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null));

		// The server answers every POST with code 1001. The splash is expected to take this as a
		// refusal, turn the stored "Y" into "N" and open the certification screen.
		assertEquals(ISori_Certification.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals("N", prefs.getCertification());
		assertEquals("01012345678", CertificationServer.lastRequest.get("phone"));
		assertEquals("SN-1", CertificationServer.lastRequest.get("serial"));
		assertEquals("dev-9", CertificationServer.lastRequest.get("dev"));
	}

	@Test
	public void splashWithoutNetworkShowsTheNetworkDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the splash must show the disconnect dialog without sending
		// anything or starting a screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		ISori_SplashActivity splash = startSplash();
		assertEquals(context.getString(R.string.network_disconnect), Host.dialogContent());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashWithTheServerUnreachableShowsTheNetworkError() throws Exception {
		// No server is started here, so the request cannot connect, and the same disconnect dialog
		// is expected as with no network.
		final ISori_SplashActivity splash = startSplash();
		assertTrue(Host.idleUntil(() -> Host.dialogContent() != null));
		assertEquals(context.getString(R.string.network_disconnect), Host.dialogContent());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void certificationAsksForEachEmptyFieldAndSendsNothing() throws Exception {
		ISori_Certification certification = Robolectric.buildActivity(ISori_Certification.class).setup().get();
		// With both fields empty, the first click asks for the phone number; once the phone is
		// filled, the next click asks for the device number.
		certification.findViewById(R.id.btn_itj_certi).performClick();
		assertEquals(context.getString(R.string.certification_phone_number_hint_text), Host.dialogContent());

		((EditText) certification.findViewById(R.id.phone_number_editText)).setText("01012345678");
		certification.findViewById(R.id.btn_itj_certi).performClick();
		assertEquals(context.getString(R.string.certification_device_number_hint_text), Host.dialogContent());
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		// Still null after idling, which shows that neither incomplete form was posted.
		assertNull(CertificationServer.lastRequest);
	}

	@Test
	public void certificationRefusalShowsTheErrorAndClearsPhoneAndSerial() throws Exception {
		// READ_PHONE_STATE is granted only in this test, before the form is sent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		prefs.setCertificationPhone("old", true);
		prefs.setCertificationSerial("old", true);
		server = Host.startCertificationServer();

		ISori_Certification certification = Robolectric.buildActivity(ISori_Certification.class).setup().get();
		((EditText) certification.findViewById(R.id.phone_number_editText)).setText("01012345678");
		((EditText) certification.findViewById(R.id.device_number_editText)).setText("SN-1");
		certification.findViewById(R.id.btn_itj_certi).performClick();

		assertTrue(Host.idleUntil(() -> Host.dialogContent() != null));
		assertEquals(context.getString(R.string.certification_error_text), Host.dialogContent());
		assertEquals("01012345678", CertificationServer.lastRequest.get("phone"));
		assertEquals("SN-1", CertificationServer.lastRequest.get("serial"));
		// After the refusal the stored certification is "N", and phone and serial are emptied
		// rather than kept as "old" or the values just sent.
		assertEquals("N", prefs.getCertification());
		assertEquals("", prefs.getCertificationPhone());
		assertEquals("", prefs.getCertificationSerial());
	}

	@Test
	public void aPermissionDeniedWithARationaleDueIsNotTakenAsGranted() {
		ISori_Certification certification = Robolectric.buildActivity(ISori_Certification.class).setup().get();
		// With a rationale due, checkPermission must return false, so the permission is not
		// reported as granted.
		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		assertFalse(CommonUtil.checkPermission(certification, new String[] { Manifest.permission.READ_PHONE_STATE }));
	}

	@Test
	public void mainMenuButtonsOpenTheirScreens() {
		ISori_Main main = Robolectric.buildActivity(ISori_Main.class).setup().get();
		// Parallel arrays: clicking buttons[i] must start screens[i].
		int[] buttons = { R.id.btn_record_start_baby, R.id.btn_record_start_adult, R.id.btn_diary, R.id.btn_music };
		Class<?>[] screens = { ISori_Recording.class, ISori_Recording.class, ISori_Diary.class, ISori_MusicActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// The two recording buttons differ only in the type extra: baby sends true, adult
			// false. The default i != 0 is the opposite of the expected value, so a missing extra
			// fails the assert.
			if (i < 2)
				assertEquals(i == 0, started.getBooleanExtra("type", i != 0));
		}
	}

	@Test
	public void mainMenuLeavesOnASecondBackWithinThreeSeconds() {
		ISori_Main main = Robolectric.buildActivity(ISori_Main.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(context.getString(R.string.app_back_text), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// Idling 3 seconds of looper time lets the back window lapse. The next press then counts
		// as a first press again and does not finish, while the third press, within the window,
		// does.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
