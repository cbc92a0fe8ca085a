/*
 * onStartCommand takes the number and direction from CallReceiver's intent, looks up the contact
 * name, goes to the foreground and posts startRecording after the in-call or out-call delay.
 * record then picks one of three paths: MP3 through Mp3Recorder, Mp3Codec and Mp3Writer; WAV
 * through WavRecorder; or MP4 or 3GP through MediaRecorder. onDestroy runs when CallReceiver stops
 * the service at IDLE; it cancels a pending start and, through finishRecording, stops whichever
 * path is active and saves the result. The recorder fields are the shared state: one call to
 * record fills in only one path's fields, and releaseRecorders clears them all.
 */
package polis.app.callrecorder.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioRecordThread;
import polis.app.callrecorder.codec.b.Mp3Codec;
import polis.app.callrecorder.codec.b.Mp3Recorder;
import polis.app.callrecorder.codec.b.Mp3Writer;
import polis.app.callrecorder.codec.c.WavRecorder;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.AppPreferences;
import polis.app.callrecorder.storage2.ContactImageLoader;

/**
 * Records one call, from the end of the call delay until the service is stopped, with the method,
 * format and audio source of the recording settings.
 */
public class RecordingService extends Service {

    /**
     * Both audio paths record at 8000 Hz, and the same rate goes to the codec and to the
     * recorders.
     */
    private static final int SAMPLE_RATE = 8000;

    /**
     * Built when the service is constructed on the main thread, so record runs there once the
     * delay has passed.
     */
    private final Handler handler = new Handler();
    private AppPreferences settings;
    private NotificationHelper notificationHelper;
    private String phoneNumber;
    private String direction;
    private String contactName;
    private String path;
    private long callDate;
    private MediaRecorder mediaRecorder;
    private AudioRecordThread audioRecorder;
    private Mp3Codec mp3Codec;
    private Mp3Writer mp3Writer;

    private final Runnable startRecording = new Runnable() {
        @Override
        public void run() {
            // Any exception in record frees whatever was built so far, marks the recording as
            // failed, shows the troubleshoot notification and stops the service.
            try {
                record();
            } catch (Exception e) {
                AppLog.error("RecordingService", "Recording failed to start: " + e);
                releaseRecorders();
                settings.setLastRecordingSuccessful(false);
                notificationHelper.showTroubleshootNotification(RecordingService.this);
                stopSelf();
            }
        }
    };

    /**
     * Maps the setting's value to a source: anything other than mic or communication, including an
     * unknown value, falls back to the voice-call stream. A null value would throw in the switch.
     */
    private static int audioSource(String source) {
        switch (source) {
            case "mic":
                return MediaRecorder.AudioSource.MIC;
            case "communication":
                return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            default:
                return MediaRecorder.AudioSource.VOICE_CALL;
        }
    }

    private void record() throws Exception {
        // The call date is taken when recording begins, after the delay. It names the file and
        // goes into the database row.
        callDate = System.currentTimeMillis();
        String method = settings.getRecordingMethod();
        String format = settings.getFileFormat();
        File folder = new File(settings.getRecordingPath());
        // Creates any missing parent folders; an existing folder is left as it is.
        folder.mkdirs();
        // For example, an incoming call from 5550100 in mp3 gives yyyy_MM_dd_HH_mm_5550100_In.mp3,
        // and RecordingSaver splits that name on underscores to read the direction back.
        String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US).format(new Date(callDate))
                + "_" + phoneNumber + "_" + direction + "." + format;
        path = new File(folder, fileName).getAbsolutePath();
        int source = audioSource(settings.getAudioSource());
        AppLog.log("RecordingService", "Recording " + method + " to " + path);

        // The writer is opened first and the codec started before the recorder, so every sample
        // has a consumer ready when it arrives.
        if (method.equals("audio") && format.equals("mp3")) {
            mp3Writer = new Mp3Writer();
            mp3Writer.start(path);
            mp3Codec = new Mp3Codec(SAMPLE_RATE);
            mp3Codec.setWriter(mp3Writer);
            mp3Codec.startEncoding();
            audioRecorder = new Mp3Recorder(source, SAMPLE_RATE, this);
            audioRecorder.setListener(mp3Codec);
            audioRecorder.start();
        } else if (method.equals("audio")) {
            // Any other format on the audio method goes to WavRecorder, which receives the contact
            // name, number and date, so finishRecording does not call RecordingSaver for this
            // path.
            audioRecorder = new WavRecorder(source, path, SAMPLE_RATE, this, contactName, phoneNumber, callDate);
            audioRecorder.start();
        } else {
            // Any other method uses MediaRecorder, whose calls must come in this order: source,
            // output format, encoder, output file, prepare, start. Out of order, MediaRecorder
            // throws IllegalStateException.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(source);
            // mp4 gives AAC in MPEG-4; every other format gives AMR narrowband in 3GPP.
            if (format.equals("mp4")) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
        }
    }

    /**
     * Stops whatever records; a WavRecorder saves its own file, the others are saved here.
     */
    private void finishRecording() {
        // The paths are told apart by which fields record set. If record never ran, or failed and
        // released, all of them are null and nothing is saved.
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            releaseRecorders();
            RecordingSaver.save(this, contactName, phoneNumber, callDate, path);
        } else if (mp3Codec != null) {
            // The reader thread is joined first so no more samples reach the codec; the codec
            // stops next and the writer last, and only then is the file saved.
            audioRecorder.stop();
            mp3Codec.stopEncoding();
            mp3Writer.stop();
            releaseRecorders();
            RecordingSaver.save(this, contactName, phoneNumber, callDate, path);
        } else if (audioRecorder != null) {
            audioRecorder.stop();
            releaseRecorders();
        }
    }

    /**
     * Only MediaRecorder is released here, because AudioRecordThread releases its AudioRecord in
     * stop. Clearing the fields also makes a second finishRecording do nothing.
     */
    private void releaseRecorders() {
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = null;
        audioRecorder = null;
        mp3Codec = null;
        mp3Writer = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start during the same call keeps the recording already under way.
        if (phoneNumber != null || intent == null) return START_NOT_STICKY;
        // onDestroy checks whether settings is non-null to tell whether a start got this far.
        settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        notificationHelper = NotificationHelper.getInstance();
        notificationHelper.init(getApplicationContext());

        phoneNumber = intent.getStringExtra("phone_number");
        direction = intent.getStringExtra("direction");
        // A number with no matching contact gives "unknown".
        contactName = new ContactImageLoader(this).getContactName(phoneNumber);

        Notification notification = notificationHelper.recordingNotification(this, true);
        // startForeground runs only when the helper returns a notification, and it shows that
        // notification under id 1.
        if (notification != null) startForeground(1, notification);

        // The delay is in seconds and may be fractional; for example, 1.5 becomes 1500 ms.
        // CallReceiver always sends a non-null direction.
        float delay = direction.equals("In") ? settings.getInCallDelay() : settings.getOutCallDelay();
        handler.postDelayed(startRecording, (long) (delay * 1000));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A call that ends before the delay passes removes the pending start, so record never runs
        // and finishRecording finds nothing to stop.
        handler.removeCallbacks(startRecording);
        // Null when onStartCommand returned early, in which case there is nothing to finish.
        if (settings != null) {
            try {
                finishRecording();
            } catch (RuntimeException e) {
                // MediaRecorder.stop fails when no audio was recorded at all.
                AppLog.error("RecordingService", "Recording failed to stop: " + e);
                releaseRecorders();
                settings.setLastRecordingSuccessful(false);
                notificationHelper.showTroubleshootNotification(this);
            }
            notificationHelper.recordingNotification(this, false);
            // Leaves the foreground state and removes its notification.
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
