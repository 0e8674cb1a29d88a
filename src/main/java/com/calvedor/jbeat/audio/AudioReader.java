package com.calvedor.jbeat.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads 16-bit mono PCM from the microphone on a background thread and hands it to a listener in
 * blocks of a fixed size.
 */
public class AudioReader {

	public interface Listener {
		/** Called on the reader thread with one full block; the array is reused for the next one. */
		void onReadComplete(short[] buffer);

		/** Called on the reader thread with the negative AudioRecord result; reading then stops. */
		void onReadError(int error);
	}

	private AudioRecord audioInput;
	private Thread readerThread;
	private volatile boolean running = false;

	/**
	 * Starts recording at sampleRate and delivers blocks of blockSize samples to listener until
	 * stopReader() is called or a read fails.
	 */
	public void startReader(int sampleRate, int blockSize, final Listener listener) {
		final int size = blockSize;
		int minBytes = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int bufferBytes = Math.max(minBytes, size * 2 * 4);

		audioInput = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
		audioInput.startRecording();

		final AudioRecord record = audioInput;
		running = true;
		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(record, size, listener);
			}
		}, "AudioReader");
		readerThread.start();
	}

	/** Stops reading, waits for the reader thread to end, then releases the recorder. */
	public void stopReader() {
		running = false;
		try {
			readerThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		readerThread = null;
		audioInput.stop();
		audioInput.release();
		audioInput = null;
	}

	private void readLoop(AudioRecord record, int size, Listener listener) {
		short[] buffer = new short[size];
		while (running) {
			int filled = 0;
			while (running && filled < size) {
				int n = record.read(buffer, filled, size - filled);
				if (n < 0) {
					running = false;
					listener.onReadError(n);
					return;
				}
				if (n == 0)
					Thread.yield();
				filled += n;
			}
			if (filled == size)
				listener.onReadComplete(buffer);
		}
	}
}
