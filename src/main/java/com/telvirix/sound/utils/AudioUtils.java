/*
 * Records, filters, graphs and plays back 16-bit audio through static state and a native library.
 * startRecord has AudioReader feed each frame to mListener, which appends raw samples to
 * mRawBuffer, runs the current noise canceller into mConvertedBuffer, and adds one waveform point,
 * one RMS value and a block of sonar data per frame to the graph buffers. convertData rebuilds the
 * converted and graph buffers from mRawBuffer when data is loaded or the filter changes. Playback
 * runs PlayTask, which writes mConvertedBuffer to an AudioTrack and is steered by the pause and
 * play flags. The process has one set of these buffers and one player.
 */
package com.telvirix.sound.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.calvedor.jbeat.audio.AudioReader;
import com.calvedor.jbeat.config.C;

import java.nio.ShortBuffer;

public class AudioUtils {
    static String tag="###";

    /**
     * Values returned by getNoiseCancellerMode.
     */
    public static final int NOISE_CANCELLER_NORMAL = 0;
    public static final int NOISE_CANCELLER_SILENT = 1;

    /**
     * Values returned by getState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_RECORD = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_PAUSE = 3;

    public static int mNoiseCheckIndex;

    private static final String TAG = "AudioUtils";
    private static AudioReader audio = null;
    private static AudioTrack player = null;

    private static RecordCallback mRecordCallback = null;
    private static PlayCallback mPlayCallback = null;

    private static final float MAX_16_BIT = 32768.0f;
    private static final float FUDGE = 0.6f;
    private static final float RANGE_BELS = 2;
    private static final int maxColors = 250;

    public static short[] mRawBuffer = new short[Setting.WAVE_MAX_SIZE];
    public static short[] mConvertedBuffer= new short[Setting.WAVE_MAX_SIZE];

    /**
     * mColorData holds SONAR_GRAPH_DATA values per graph entry, at offset
     * mGraphIndex*SONAR_GRAPH_DATA, next to one entry per frame in the 7500-entry RMS and waveform
     * buffers.
     */
    public static short[] mColorData= new short[195000];
    public static short[] mRMSGraphBuffer= new short[7500];
    public static short[] mWaveFormGraphBuffer= new short[7500];

    /**
     * Set to mConvertedBuffer while echo back is on, so the record listener can play what it has
     * just filtered.
     */
    private static short[] mPlayBuffer;
    private static float spectrumData[]= new float[64];

    /**
     * mWaveIndex counts the valid samples in mRawBuffer and mConvertedBuffer; mGraphIndex counts
     * the frames written to the graph buffers.
     */
    public static int mWaveIndex;
    public static int mGraphIndex;

    /**
     * Written by the pause, resume and stop calls and polled by the PlayTask loop on its
     * background thread.
     */
    private static boolean mbPause = false;
    private static boolean mbPlay = false;
    private static boolean mbEchoBack = false;
    /**
     * Picks which native filter processes each frame; the setters below reprocess the recorded
     * data after a switch.
     */
    private static NoiseCanceller mNoiseCanceller = new NoiseCancellerNormal();

    static {
        // The native methods of this class are resolved from this library when the class loads,
        // before any of them can be called.
        System.loadLibrary(C.engine.stethoscope);
    }

    interface NoiseCanceller {
        void noiseCanceller(short[] in, short[] out);
    }

    /**
     * The two filters differ only in their native code; getNoiseCancellerMode tells them apart by
     * class.
     */
    static class NoiseCancellerNormal implements NoiseCanceller {
        public native void noiseCanceller(short[] in, short[] out);
    }

    static class NoiseCancellerSilent implements NoiseCanceller {
        public native void noiseCanceller(short[] in, short[] out);
    }

    public static void setNoiseCancellerMode() {
        // One manufacturer string gets the normal filter and every other device gets the silent
        // one.
        if (Build.MANUFACTURER.equals("samsung")) {
           mNoiseCanceller = new NoiseCancellerNormal();
        }else {
            mNoiseCanceller = new NoiseCancellerSilent();
        }

    	// Reprocesses what is already in mRawBuffer, so the converted samples and graphs match the
    	// new filter.
    	convertData();
    }
    public static void setNoiseCancellerMode(int type) {
        // Skips reprocessing when the mode is unchanged; any type other than NORMAL selects the
        // silent filter.
        if (getNoiseCancellerMode()!=type) {
            if (type==NOISE_CANCELLER_NORMAL) {
                mNoiseCanceller = new NoiseCancellerNormal();
            } else {
                mNoiseCanceller = new NoiseCancellerSilent();
            }
            convertData();
        }
    }

    public static int getNoiseCancellerMode() {
        if (mNoiseCanceller instanceof NoiseCancellerNormal) {
            return NOISE_CANCELLER_NORMAL;
        } else {
            return NOISE_CANCELLER_SILENT;
        }
    }

    public static void setData(ShortBuffer shBuff) {
        // Reads limit() samples from the buffer's current position, so position must be 0 or the
        // read underflows; for example a limit of 16000 sets mWaveIndex to 16000 and convertData
        // then builds 16000 / WAVE_FRAME_SIZE graph entries.
        int index = shBuff.limit();
        shBuff.get(AudioUtils.mRawBuffer, 0, index);
        AudioUtils.mWaveIndex = index;
        convertData();
    }

    // Amplification factor chosen by device manufacturer and model
    public static void AMPValue(){
        Log.d(tag,"AMPValue Function");

        if(Build.MANUFACTURER.contains("samsung")){
            String model = Build.MODEL;
            if (model.contains("SM-N91")){
                setAmpValue(0.001f);

            }else if (model.contains("SM-G90")){

                setAmpValue(0.00015f);

            }else if(model.contains("SHV-E3")){

                setAmpValue(0.0003f);

            }else if(model.contains("SHV-E2")){

                setAmpValue(0.00015f);

            }else if(model.contains("SM-N90")){

                setAmpValue(0.0003f);

            }else if(model.contains("SM-N75")){

                setAmpValue(0.0003f);

            }else{
                setAmpValue(0.0001f);
            }
        }else{
            // In this branch every model, matched or not, gets 0.0001f, the same value as the
            // fallback above.
            String model = Build.MODEL;
            if (model.contains("LG-F3")){

                setAmpValue(0.0001f);

            }else if(model.contains("LG-F4")){

                setAmpValue(0.0001f);

            }else{
                setAmpValue(0.0001f);
            }
        }

    }

    public static void convertData() {
        // in is a fresh scratch frame, while out and sonarData are the static scratch arrays also
        // used by the record listener.
        short[] in = new short[Setting.WAVE_FRAME_SIZE];
        mGraphIndex = 0;
        int i;
        // Clears the native analysis state so beat and sonar results start over from the first
        // frame.
        reset();
        for(i = 0; i < mWaveIndex; i+=Setting.WAVE_FRAME_SIZE) {
            // The graph buffers hold 7500 entries; frames past that are skipped whole, so their
            // converted samples are not written either.
            if (mWaveFormGraphBuffer.length > mGraphIndex) {
                System.arraycopy(mRawBuffer, i, in, 0, Setting.WAVE_FRAME_SIZE);
                mNoiseCanceller.noiseCanceller(in, out);
                System.arraycopy(out, 0, mConvertedBuffer, i, Setting.WAVE_FRAME_SIZE);
                // The waveform graph keeps only the first sample of each frame, and the RMS value
                // is scaled by 100 and truncated to short, so 0.4567 becomes 45.
                mWaveFormGraphBuffer[mGraphIndex] = in[0];
                mRMSGraphBuffer[mGraphIndex] = (short)(getRMSPower()*100);
                getSonarGraph(sonarData);
                System.arraycopy(sonarData, 0, mColorData, mGraphIndex*Setting.SONAR_GRAPH_DATA, Setting.SONAR_GRAPH_DATA);
                mGraphIndex++;
            }
        }
    }

    /**
     * Replaces the graph arrays with new zeroed ones; arrays handed to callbacks earlier are not
     * the ones filled afterwards.
     */
    public static void initBuffer() {
        AudioUtils.mRMSGraphBuffer= new short[7500];
        AudioUtils.mWaveFormGraphBuffer= new short[7500];
        AudioUtils.mColorData= new short[195000];
    }

    public static void setEchoBack(boolean bEchoBack) {
    	mbEchoBack = bEchoBack;
    }

    /**
     * Recording takes precedence, so during echo back, when a reader and a player both exist,
     * RECORD is reported.
     */
    public static int getState() {
        if (audio != null) {
            return STATE_RECORD;
        } else if (player != null) {
            if (mbPause) {
                return STATE_PAUSE;
            } else {
                return STATE_PLAY;
            }
        } else {
            return STATE_NONE;
        }
    }

    private static AudioReader.Listener mListener = new AudioReader.Listener() {
        @Override
		public void onReadComplete(short[] buffer) {
            // Once mWaveIndex reaches the raw buffer length, later frames are dropped.
            if(AudioUtils.mWaveIndex < AudioUtils.mRawBuffer.length) {
                int len = buffer.length;
                System.arraycopy(buffer, 0, AudioUtils.mRawBuffer, AudioUtils.mWaveIndex, len);
                mNoiseCanceller.noiseCanceller(buffer, out);
                AudioUtils.mWaveFormGraphBuffer[AudioUtils.mGraphIndex] = buffer[0];
                AudioUtils.mRMSGraphBuffer[AudioUtils.mGraphIndex] = (short)(getRMSPower()*100);
                // The filtered frame is stored at the old mWaveIndex before it advances, so
                // mWaveIndex - len below is the start of this frame.
                System.arraycopy(out, 0, AudioUtils.mConvertedBuffer, AudioUtils.mWaveIndex, len);
                AudioUtils.mWaveIndex+=len;
                getSonarGraph(sonarData);
                System.arraycopy(sonarData, 0, AudioUtils.mColorData, AudioUtils.mGraphIndex*Setting.SONAR_GRAPH_DATA, Setting.SONAR_GRAPH_DATA);

                // The callback fires only when the total sample count is a whole number of frames,
                // and it gets the index of the entry just written.
                if (mWaveIndex % Setting.WAVE_FRAME_SIZE == 0) {
                    mRecordCallback.onData(AudioUtils.mWaveFormGraphBuffer, AudioUtils.mRMSGraphBuffer, AudioUtils.mColorData, AudioUtils.mGraphIndex, getBeatCount(), getBeatMin());
                }
                AudioUtils.mGraphIndex++;
                if(mbEchoBack) {
                    player.write(mPlayBuffer, AudioUtils.mWaveIndex-len, len);
                }
            }
        }

        @Override
		public void onReadError(int error) {
            mRecordCallback.onReadError(error);
        }
    };


    /**
     * Resets both indices and the native state so a new recording overwrites from the start; the
     * echo player is created and started before the reader so the first frame can already be
     * written to it.
     */
    public static void startRecord(RecordCallback cb) {
        mRecordCallback = cb;
        audio = new AudioReader();
		AudioUtils.mGraphIndex = 0;
		AudioUtils.mWaveIndex = 0;

		reset();
		AudioUtils.mNoiseCheckIndex = 0;

        if (mbEchoBack) {
            mPlayBuffer = mConvertedBuffer;
            createPlayer();
            player.play();
        }
        audio.startReader(Setting.WAVE_SAMPLE_RATE, Setting.WAVE_FRAME_SIZE, mListener);
    }

    /**
     * startRecord must have run first, since audio is dereferenced here.
     */
    public static void stopRecord() {
        audio.stopReader();
        audio = null;
        if (player != null) {
            destroyPlayer();
        }
    }

    public interface PlayCallback {
        void onAudioStop();
        void onAudioResume();
        void onAudioPause();
        void onUpdatePos(int pos);
    }

    public interface RecordCallback {
        void onData(short[] wfd, short[] rmsd, short[] colors, int count, int beatCount, int beatMin);
        void onReadError(int error);
    }

    private static class PlayTask extends AsyncTask<Void, Void, Void> implements AudioTrack.OnPlaybackPositionUpdateListener {
        int bufferSize;

        @Override
        protected void onPreExecute() {
            // The player is built here on the calling thread; doInBackground builds another only
            // if this one is missing.
            bufferSize = createPlayer();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            int begin = 0, step;
            short[] playbuffer;
            mbPlay = true;
            mbPause = false;
            if (player==null) bufferSize = createPlayer();
            try{
                player.play();
                player.setPlaybackPositionUpdateListener(this);
                // Periodic notifications every bufferSize frames drive onUpdatePos.
                player.setPositionNotificationPeriod(bufferSize);
            }catch (Exception e){
                if (player!=null) {
                    // A track that failed to start is released, so a new one takes its place.
                    player.release();
                    player = null;
                }
                if (player==null) {
                    bufferSize = createPlayer();
                    player.play();
                    player.setPlaybackPositionUpdateListener(this);
                    player.setPositionNotificationPeriod(bufferSize);
                }
                e.printStackTrace();
            }
            playbuffer = mConvertedBuffer;

            // Chunk size equals the buffer size from createPlayer; with len 10000 and step 4000
            // the writes cover 4000, 4000 and then min(4000, 2000) = 2000 samples before begin
            // reaches 12000 and the loop ends.
            step = bufferSize;
            int len = mWaveIndex;

            // stopAudio clears mbPlay to end the loop early; while paused, the loop polls every 50
            // ms and writes nothing.
            while (mbPlay && begin < len) {
                if(mbPause) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    player.write(playbuffer, begin, Math.min(step, len - begin));
                    begin+=step;
                }
            }
            // Clearing mbPlay first stops onPeriodicNotification from reporting positions while
            // the track is torn down.
            mbPlay = false;
            destroyPlayer();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the playback loop and player teardown have finished.
            mPlayCallback.onAudioStop();
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
        }

        @Override
		public void onPeriodicNotification(AudioTrack track) {
        	if (mbPlay) {
                // Reports the playback head position plus bufferSize.
                mPlayCallback.onUpdatePos(track.getPlaybackHeadPosition() + bufferSize);
            }
        }
    }

    public static PlayTask playTask;
    /**
     * The callback must be set here before pauseAudio or resumeAudio are called, because both
     * invoke it.
     */
    public static void playAudio(PlayCallback cb) {
        mPlayCallback = cb;
        playTask = new PlayTask();
        playTask.execute();
    }

    public static void pauseAudio() {
        mbPause = true;
        mPlayCallback.onAudioPause();
    }
    public static void resumeAudio() {
        mbPause = false;
        mPlayCallback.onAudioResume();
    }

    /**
     * Only clears the flag; the background loop sees it at its next check and then releases the
     * player.
     */
    public static void stopAudio() {
        mbPlay = false;
    }

    /**
     * Mono 16-bit PCM stream at WAVE_SAMPLE_RATE with the platform's minimum buffer size, which is
     * returned for chunking and the notification period.
     */
    private static int createPlayer() {
        int bufferSize = AudioTrack.getMinBufferSize(Setting.WAVE_SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        player = new AudioTrack(AudioManager.STREAM_MUSIC, Setting.WAVE_SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);

        return bufferSize;
    }

    /**
     * player must be non-null; flushing before stop drops any queued samples not yet played.
     */
    private static void destroyPlayer() {
        player.flush();
        player.stop();
        player.release();
        player = null;
    }

    /**
     * Scratch arrays shared by convertData and mListener.
     */
    private static short[] out = new short[Setting.WAVE_FRAME_SIZE];
    private static short[] sonarData = new short[Setting.SONAR_GRAPH_DATA];
    public static native float getAmpValue();
    public static native void setAmpValue(float value);
    private static native float getSonarGraph(short[] sd);
    private static native float getRMSPower();
    public static native void setNoiseFlagTrue();
    public static native int getNoiseFlag();
    public static native void initialize();
    public static native void deInitialize();
    public static native void reset();
    private static native int getBeatCount();
    private static native int getBeatMin();
}
