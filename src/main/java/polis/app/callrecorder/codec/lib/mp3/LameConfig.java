/*
 * Collects encoder settings through chainable setters and passes itself to AndroidLame in build.
 * The fields are package-private, so AndroidLame reads them directly. Only four of them have
 * setters here; every other field keeps its default.
 */
package polis.app.callrecorder.codec.lib.mp3;

/**
 * Encoder settings read by AndroidLame. A zero frequency or bitrate leaves LAME's own choice.
 */
public class LameConfig {

    public enum ChannelMode {
        STEREO, JSTEREO, MONO, DEFAULT
    }

    public enum VbrMode {
        VBR_OFF, VBR_RH, VBR_ABR, VBR_MTRH, VBR_DEFAUT
    }

    /**
     * Defaults are 44100 Hz input and stereo 128 kbps output; a source at any other rate has to
     * call setInSampleRate, or the encoder is given the wrong input rate.
     */
    int inSampleRate = 44100;
    int outChannels = 2;
    int outBitrate = 128;
    int outSampleRate = 0;
    float scaleInput = 1;
    ChannelMode channelMode = ChannelMode.DEFAULT;
    VbrMode vbrMode = VbrMode.VBR_OFF;
    int vbrQuality = 5;
    int vbrMinBitrate = 0;
    int vbrMaxBitrate = 0;
    int lowpassFreq = 0;
    int highpassFreq = 0;
    String id3tagTitle;
    String id3tagArtist;
    String id3tagAlbum;
    String id3tagYear;
    String id3tagComment;

    public LameConfig setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameConfig setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    public LameConfig setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameConfig setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    /**
     * Each call creates a new AndroidLame from the values as they stand at that moment.
     */
    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
