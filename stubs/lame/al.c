/*
 * Stand-in for the native library "al" that AndroidLame loads: a small JNI wrapper written here
 * over Debian's libmp3lame. One encoder for the whole process, as AndroidLame's static natives
 * expect; a mutex keeps encode and close from overlapping.
 */
#include <jni.h>
#include <pthread.h>
#include <lame/lame.h>

static lame_global_flags *gf = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void close_encoder(void) {
    if (gf != NULL) {
        lame_close(gf);
        gf = NULL;
    }
}

static void set_tag(JNIEnv *env, jstring value, void (*setter)(lame_global_flags *, const char *)) {
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        setter(gf, text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
}

JNIEXPORT void JNICALL Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_initializeDefault(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    close_encoder();
    gf = lame_init();
    lame_init_params(gf);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_initialize(JNIEnv *env, jclass cls,
        jint inSampleRate, jint outChannels, jint outBitrate, jint outSampleRate, jfloat scaleInput,
        jint mode, jint vbrMode, jint vbrQuality, jint vbrMinBitrate, jint vbrMaxBitrate,
        jint lowpassFreq, jint highpassFreq, jstring title, jstring artist, jstring album,
        jstring year, jstring comment) {
    pthread_mutex_lock(&lock);
    close_encoder();
    gf = lame_init();
    lame_set_in_samplerate(gf, inSampleRate);
    lame_set_num_channels(gf, outChannels);
    lame_set_brate(gf, outBitrate);
    if (outSampleRate > 0) lame_set_out_samplerate(gf, outSampleRate);
    lame_set_scale(gf, scaleInput);
    /* Java codes 0..3 are LAME's MPEG_mode values; 4 (DEFAULT) leaves LAME's choice. */
    if (mode >= 0 && mode <= 3) lame_set_mode(gf, (MPEG_mode) mode);
    /* Java codes are LAME's vbr_mode values, except 6, which stands for vbr_default. */
    lame_set_VBR(gf, vbrMode == 6 ? vbr_default : (vbr_mode) vbrMode);
    lame_set_VBR_q(gf, vbrQuality);
    if (vbrMinBitrate > 0) lame_set_VBR_min_bitrate_kbps(gf, vbrMinBitrate);
    if (vbrMaxBitrate > 0) lame_set_VBR_max_bitrate_kbps(gf, vbrMaxBitrate);
    if (lowpassFreq > 0) lame_set_lowpassfreq(gf, lowpassFreq);
    if (highpassFreq > 0) lame_set_highpassfreq(gf, highpassFreq);
    /* Nothing writes the VBR tag back into the file, so none is reserved. */
    lame_set_bWriteVbrTag(gf, 0);
    if (title != NULL || artist != NULL || album != NULL || year != NULL || comment != NULL) {
        id3tag_init(gf);
        set_tag(env, title, id3tag_set_title);
        set_tag(env, artist, id3tag_set_artist);
        set_tag(env, album, id3tag_set_album);
        set_tag(env, year, id3tag_set_year);
        set_tag(env, comment, id3tag_set_comment);
    }
    lame_init_params(gf);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_lameEncode(JNIEnv *env, jclass cls,
        jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf) {
    jint result = 0;
    pthread_mutex_lock(&lock);
    if (gf != NULL) {
        jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
        jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
        jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
        result = lame_encode_buffer(gf, l, r, samples, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
        (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
        (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
        (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_lameClose(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    close_encoder();
    pthread_mutex_unlock(&lock);
}
