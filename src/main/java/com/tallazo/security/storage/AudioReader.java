/*
 * Captures mono 16-bit PCM from the microphone on a background thread and hands it to a Listener
 * in fixed-size chunks. start creates the AudioRecord and two sample buffers of the requested
 * length, then starts a thread running readLoop. The loop fills one buffer over as many reads as
 * it takes, converts the full buffer to little-endian bytes, delivers them and switches to the
 * other buffer. Failures reach onError with code 1 if the recorder never initializes and 2 if a
 * read fails. stop clears the running flag, waits for the thread and releases the recorder.
 */
package com.tallazo.security.storage;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.tallazo.security.ui.DebugTools;

public class AudioReader {
    /**
     * Both callbacks run on the "Audio Reader" thread, not the thread that called start.
     */
    public static abstract class Listener {
        public abstract void onData(byte[] buffer, int size);
        public abstract void onError(int code);
    }

    private AudioRecord recorder;
    /**
     * Two buffers of bufferSize samples; bufferIndex picks the one being filled, and readPos is
     * the sample offset reached in it.
     */
    private short[][] buffers = null;
    private int bufferIndex = 0;
    private int readPos = 0;
    private int bufferSize = 0;
    private Listener listener = null;
    /**
     * Volatile because start and stop write it on the caller's thread while readLoop polls it on
     * the reader thread.
     */
    private volatile boolean running = false;
    private Thread thread = null;

    private void dispatchData(byte[] buffer, int size) {
        this.listener.onData(buffer, size);
    }

    private void dispatchError(int code) {
        this.listener.onError(code);
    }

    private void readLoop() {
        int delay = 200;

        try {
            // Polls for the initialized state up to four times, 50 ms apart, about 200 ms in
            // all. An interrupt ends the wait early and falls through to the check below.
            while (delay > 0 && this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Thread.sleep(50L);
                delay -= 50;
            }
        } catch (InterruptedException ignored) {}

        if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("3R_AudioReader", "Audio reader failed to initialize");
            dispatchError(1);
            this.running = false;
            return;
        }

        try {
            if (DebugTools.debugMode) Log.i("3R_AudioReader", "Reader: Start Recording");
            this.recorder.startRecording();

            while (this.running) {
                // Limits each read to the space left in the current buffer: with 1024 samples and
                // readPos 600, at most 424 samples are requested.
                int requestSize = this.bufferSize;
                int remaining = this.bufferSize - this.readPos;
                if (requestSize > remaining) requestSize = remaining;

                short[] current = this.buffers[this.bufferIndex];
                synchronized (current) {
                    int result = this.recorder.read(current, this.readPos, requestSize);
                    // A stop during a blocking read ends the loop here without delivering the
                    // partly filled buffer; the finally block still stops the recorder.
                    if (!this.running) {
                        return;
                    }

                    if (result < 0) {
                        Log.e("3R_AudioReader", "Audio read failed: error " + result);
                        dispatchError(2);
                        this.running = false;
                        return;
                    }

                    // A full buffer is handed to the listener and the other buffer is filled next
                    int newPos = this.readPos + result;
                    if (newPos >= this.bufferSize) {
                        this.readPos = 0;
                        // Alternates the buffer index 0, 1, 0, 1.
                        this.bufferIndex = 1 & (this.bufferIndex + 1);
                        // The chunk holds two bytes per sample, so a 1024-sample buffer gives 2048
                        // bytes; toBytes also zeroes the buffer before it is filled again.
                        byte[] data = toBytes(current);
                        dispatchData(data, data.length);
                    } else {
                        this.readPos = newPos;
                    }
                }
            }
        } finally {
            if (DebugTools.debugMode) Log.i("3R_AudioReader", "Reader: Stop Recording");
            // Runs on every exit from the loop, including the early returns, and stops the
            // recorder only if it is still recording.
            if (this.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.recorder.stop();
            }
        }
    }

    // Converts the samples to little-endian bytes and clears the source buffer
    private byte[] toBytes(short[] src) {
        int len = src.length;
        byte[] dst = new byte[len * 2];
        int i = 0;
        while (i < len) {
            // Low byte first: the sample 0x1234 becomes 0x34 then 0x12, and -2 (0xFFFE) becomes
            // 0xFE then 0xFF because the shift keeps the sign.
            dst[i << 1] = (byte) (src[i] & 0xFF);
            dst[(i << 1) + 1] = (byte) (src[i] >> 8);
            src[i] = 0;
            i++;
        }
        return dst;
    }

    public void start(int sampleRate, int size, Listener listener) {
        if (DebugTools.debugMode) Log.i("3R_AudioReader", "Reader: Start Thread");
        synchronized (this) {
            // The recorder's internal buffer is twice the platform minimum in bytes, separate from
            // size, which sets how many samples each delivered chunk holds.
            int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            // Uses VOICE_COMMUNICATION below API 16 and VOICE_RECOGNITION from API 16 on.
            int source = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION;
            this.recorder = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
            this.bufferSize = size;
            this.buffers = new short[2][size];
            this.bufferIndex = 0;
            this.readPos = 0;
            this.listener = listener;
            this.running = true;
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioReader.this.readLoop();
                }
            }, "Audio Reader");
            this.thread.start();
        }
    }

    /**
     * The join waits until readLoop has returned, which may take until a blocking read completes,
     * and only then is the recorder released, so the reader thread is done with it. Without a
     * prior start, thread and recorder are null and nothing is released.
     */
    public void stop() {
        if (DebugTools.debugMode) Log.i("3R_AudioReader", "Reader: Signal Stop");
        synchronized (this) {
            this.running = false;
        }
        try {
            if (this.thread != null) this.thread.join();
        } catch (InterruptedException ignored) {}
        this.thread = null;
        synchronized (this) {
            if (this.recorder != null) {
                this.recorder.release();
                this.recorder = null;
            }
        }
        if (DebugTools.debugMode) Log.i("3R_AudioReader", "Reader: Thread Stopped");
    }
}
