package polis.app.callrecorder.codec.lib.mp3;

/**
 * Java wrapper for the native LAME encoder.
 */
public class AndroidLame {
  /**
   * Creates an AndroidLame instance with default encoder settings.
   */
  public AndroidLame() {
    initializeDefault();
  }

  /**
   * Creates an AndroidLame instance with encoder settings.
   *
   * @param config Encoder settings. Non-null.
   */
  public AndroidLame(LameConfig config) {
    // config must be non-null; its fields are read directly.
    applyConfig(config);
  }

  /**
   * Encodes PCM data to MP3.
   *
   * @param bufferLeft Raw PCM sample buffer for left channel.
   * @param bufferRight Raw PCM sample buffer for right channel.
   * @param samples Number of samples per channel.
   * @param mp3buf Receives the encoded MP3 stream.
   * @return Number of bytes output into mp3buf.
   */
  public int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
    // samples counts per channel, so both buffers must hold at least that many.
    return lameEncode(bufferLeft, bufferRight, samples, mp3buf);
  }

  public void close() {
    lameClose();
  }

  /**
   * The native methods are static and take no handle. Every instance therefore drives the same
   * native encoder, and close() on one ends it for all.
   */
  private static native void lameClose();

  private static native int lameEncode(short[] bufferLeft, short[] bufferRight, int samples,
      byte[] mp3buf);

  private static native void initialize(int inSampleRate, int outChannelCount, int outBitrate,
      int outSampleRate, float scaleInput, int outChannelMode, int vbrMode, int vbrQuality,
      int vbrMinBitrate, int vbrMaxBitrate, int lowpassFreq, int highpassFreq, String id3tagTitle,
      String id3tagArtist, String id3tagAlbum, String id3tagYear, String id3tagComment);

  private static native void initializeDefault();

  private void applyConfig(LameConfig config) {
    initialize(
        config.inSampleRate,
        config.outChannels,
        config.outBitrate,
        config.outSampleRate,
        config.scaleInput,
        channelModeCode(config.channelMode),
        vbrModeCode(config.vbrMode),
        config.vbrQuality,
        config.vbrMinBitrate,
        config.vbrMaxBitrate,
        config.lowpassFreq,
        config.highpassFreq,
        config.id3tagTitle,
        config.id3tagArtist,
        config.id3tagAlbum,
        config.id3tagYear,
        config.id3tagComment
    );
  }

  /**
   * The codes go to the native initialize unchanged and must match what it expects; MONO is 3, not
   * 2. A null mode throws NullPointerException at the switch.
   */
  private static int channelModeCode(LameConfig.ChannelMode mode) {
    switch (mode) {
      case STEREO:
        return 0;
      case JSTEREO:
        return 1;
      case MONO:
        return 3;
      case DEFAULT:
        return 4;
      default:
        return -1;
    }
  }

  /**
   * Same as channelModeCode. The constant names are used as declared in LameConfig.
   */
  private static int vbrModeCode(LameConfig.VbrMode mode) {
    switch (mode) {
      case VBR_OFF:
        return 0;
      case VBR_RH:
        return 2;
      case VBR_ABR:
        return 3;
      case VBR_MTRH:
        return 4;
      case VBR_DEFAUT:
        return 6;
      default:
        return -1;
    }
  }
  
  static {
    // Runs at class load, before any native call. If the library is missing, an
    // UnsatisfiedLinkError is thrown.
    System.loadLibrary("al");
  }
  
}
