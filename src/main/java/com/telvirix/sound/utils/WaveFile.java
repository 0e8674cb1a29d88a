/*
 * Builds a 44-byte RIFF/WAVE header and appends the first len samples in little-endian order, then
 * writes everything in one call. An IOException is returned as false.
 */
package com.telvirix.sound.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 16-bit mono PCM samples as a WAV file at Setting.WAVE_SAMPLE_RATE.
 */
public class WaveFile {

	public static boolean SaveToFile(short[] buffer, int len, File file) {
		int dataSize = len * 2;
		// For example, 8000 samples give dataSize 16000, a 16044-byte buffer and a RIFF size of
		// 16036.
		ByteBuffer bb = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		bb.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		// The byte rate is the sample rate times 2, since one mono 16-bit frame is two bytes.
		bb.putInt(Setting.WAVE_SAMPLE_RATE).putInt(Setting.WAVE_SAMPLE_RATE * 2);
		bb.putShort((short) 2).putShort((short) 16);
		bb.put("data".getBytes()).putInt(dataSize);
		for (int i = 0; i < len; i++)
			bb.putShort(buffer[i]);

		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(bb.array());
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
