package polis.app.callrecorder.codec;

/**
 * Receives each buffer of 16-bit PCM samples that an AudioRecordThread reads.
 */
public abstract class AudioDataListener {
    /**
     * size is the number of valid samples. The array may be longer and is reused for the next
     * read, so keep no reference to it.
     */
    public abstract void onAudioData(short[] data, int size);
}
