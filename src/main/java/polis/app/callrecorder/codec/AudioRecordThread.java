package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import polis.app.callrecorder.AppLog;

/**
 * Reads 16-bit mono PCM from an AudioRecord on its own thread and hands each read to the
 * listener.
 */
public class AudioRecordThread implements Runnable {

    protected int sampleRate;
    protected int minBufferSize;
    protected int readSize;
    protected short[] buffer;
    /**
     * Volatile so the reading thread sees stop() clear it.
     */
    protected volatile boolean recording = false;
    protected Thread thread;
    protected AudioRecord recorder;
    private AudioDataListener listener;

    public AudioRecordThread(int source, int sampleRate, Context context) {
        this.sampleRate = sampleRate;
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // minBufferSize is in bytes; one sample takes two.
        readSize = minBufferSize / 2;
        // The internal buffer is twice the minimum, room for two reads. For example, a minimum of
        // 640 bytes gives 320-sample reads and a 1280-byte buffer.
        recorder = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
    }

    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    public void start() {
        // A buffer left from an earlier start is kept when it is large enough.
        if (buffer == null || buffer.length < readSize) {
            buffer = new short[readSize];
        }
        // The recorder starts before the flag and the thread, so the first read finds it running.
        recorder.startRecording();
        recording = true;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        while (recording) {
            // A zero or negative result is an error code and is skipped; the loop reads again.
            int read = recorder.read(buffer, 0, readSize);
            if (read > 0 && listener != null) {
                listener.onAudioData(buffer, read);
            }
        }
    }

    /**
     * Ends the reading loop and waits for it, unless called from the reading thread itself, then
     * stops and releases the AudioRecord.
     */
    public void stop() {
        recording = false;
        // Joining waits for the last read and listener call to finish, so the recorder is not
        // released under a read.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            // stop throws IllegalStateException when the recorder never got going; release still
            // runs.
            recorder.stop();
        } catch (IllegalStateException e) {
            AppLog.log("AudioRecordThread", e.toString());
        }
        // After release this object can't record again, so each recording needs a new one.
        recorder.release();
    }
}
