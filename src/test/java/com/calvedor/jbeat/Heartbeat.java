package com.calvedor.jbeat;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone as the device gives it: a heartbeat-like signal (a 60 Hz thump of 80 ms at each
 * beat) at a given rate for a given time, then nothing more until the recording stops.
 * clipped=true gives a square wave at full scale instead, the noise the recording must stop for.
 */
public class Heartbeat implements ShadowAudioRecord.AudioRecordSource {
	private final int bpm;
	private final int total;
	private final boolean clipped;
	private volatile int position;

	private Heartbeat(int bpm, int seconds, boolean clipped) {
		this.bpm = bpm;
		this.total = seconds * 8000;
		this.clipped = clipped;
	}

	/** Plays a heartbeat into every recorder made from now on and returns the source. */
	public static Heartbeat play(int bpm, int seconds) {
		return install(new Heartbeat(bpm, seconds, false));
	}

	public static Heartbeat playNoise(int seconds) {
		return install(new Heartbeat(0, seconds, true));
	}

	private static Heartbeat install(final Heartbeat source) {
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
		return source;
	}

	public short sample(int n) {
		if (clipped)
			return (short) ((n / 40) % 2 == 0 ? 32767 : -32768);
		double t = n / 8000.0 - 0.1;
		double period = 60.0 / bpm;
		if (t < 0)
			return 0;
		double inBeat = t % period;
		if (inBeat >= 0.08)
			return 0;
		double envelope = Math.min(1, inBeat / 0.005) * Math.exp(-inBeat / 0.0267);
		return (short) (8000 * envelope * Math.sin(2 * Math.PI * 60 * inBeat));
	}

	/** True once every sample was read. */
	public boolean done() {
		return position >= total;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		if (position >= total) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return 0;
		}
		int n = Math.min(sizeInShorts, total - position);
		for (int i = 0; i < n; i++)
			audioData[offsetInShorts + i] = sample(position + i);
		position += n;
		return n;
	}
}
