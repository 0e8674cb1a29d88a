package com.calvedor.jbeat;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.telvirix.sound.utils.AudioUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

import certification.CertificationServer;

/**
 * What the device and the network do for the tests: the certification stand-in and waiting for
 * replies that come back to the main looper from other threads.
 */
public class Host {

	public static CertificationServer startCertificationServer() throws Exception {
		CertificationServer server = new CertificationServer(System.getProperty("certification.keystore"), 443);
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** The message of the latest ISori_CustomAlertDialog, or null. */
	public static String dialogContent() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		TextView content = (TextView) dialog.findViewById(R.id.alert_content);
		return content == null ? null : content.getText().toString();
	}

	/** The user has allowed the microphone and storage, as the recording screens ask. */
	public static void allowRecording() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Stops a recording a test left running and takes the microphone's source away. */
	public static void endRecording() {
		if (AudioUtils.getState() == AudioUtils.STATE_RECORD)
			AudioUtils.stopRecord();
		ShadowAudioRecord.clearSource();
	}
}
