/*
 * Runs the splash screen against a certification server started through Host and prints, rather
 * than asserts, what happens. It prints the version text, then whether the splash started another
 * activity or showed a dialog, then the certification value stored in Prefs. The server is stopped
 * in finally, so its port is released even when a step throws.
 */
package com.calvedor.jbeat;

import android.content.Intent;

import com.calvedor.jbeat.activity.ISori_SplashActivity;
import com.calvedor.jbeat.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import certification.CertificationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the launcher screen in its host with the certification stand-in running.
 * It prints where the start lands.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CertificationServer server = Host.startCertificationServer();
		try {
			final ActivityController<ISori_SplashActivity> splash = Robolectric.buildActivity(ISori_SplashActivity.class).setup();
			System.out.println("Splash shows: " + ((android.widget.TextView) splash.get().findViewById(R.id.verTv)).getText());
			// The sleep and up to 3 seconds of main-looper time let the splash's delayed steps and
			// network request run.
			Thread.sleep(200);
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			// The result is ignored; if neither happens in time, the next print reports dialog
			// "null".
			Host.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null || Host.dialogContent() != null);
			// peekNextStartedActivity in the wait leaves the intent in place;
			// getNextStartedActivity takes it here.
			Intent next = shadowOf(splash.get()).getNextStartedActivity();
			System.out.println("Start landed on: " + (next != null ? next.getComponent().getClassName() : "dialog \"" + Host.dialogContent() + "\""));
			System.out.println("Stored certification: " + Prefs.getInstance(RuntimeEnvironment.getApplication()).getCertification());
		} finally {
			server.stop();
		}
	}
}
