/*
 * Runs whole calls through the app. Phone-state broadcasts reach the receiver, which starts
 * RecordingService, and the service records through Robolectric's AudioRecord or MediaRecorder
 * shadows until the idle state stops it. A Tone source installed before each test feeds a known
 * signal, so audio output can be checked byte by byte as WAV and by frame sync as MP3. Each saved
 * call must leave one named file, one database row and a notification. Other tests cover
 * Mp3Writer's queue, the direction and hidden-number extras, and the filter and service-switch
 * cases that record nothing.
 */
package polis.app.callrecorder.service;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.codec.b.Mp3Writer;
import polis.app.callrecorder.filter.FilterEntry;
import polis.app.callrecorder.storage2.CallRecord;
import polis.app.callrecorder.storage2.CallRecordDatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallRecordingTest extends AppTest {

    /**
     * Samples a 440 Hz sine at 8000 Hz with peak 8000, well inside the short range. Sample 0 is 0,
     * and sample 5 is 8000·sin(0.55π), about 7900.
     */
    private static short tone(int i) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
    }

    /** Two seconds of a 440 Hz tone, then silence that reads as nothing. */
    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        private int position = 0;

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Once 16000 samples have been produced, every read returns 0; the check runs only on
            // entry, so the final read may go a little past 16000.
            if (position >= 16000) return 0;
            for (int i = 0; i < size / 2; i++) {
                short sample = tone(position++);
                // Each sample goes out little-endian, low byte first, as 16-bit PCM is laid out in
                // a byte array.
                data[offset + 2 * i] = (byte) sample;
                data[offset + 2 * i + 1] = (byte) (sample >> 8);
            }
            return size;
        }

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (position >= 16000) return 0;
            for (int i = 0; i < size; i++) data[offset + i] = tone(position++);
            return size;
        }
    }

    @Before
    public void feedTone() {
        // Installed before every test and cleared after, so each test starts from sample 0 and no
        // source leaks into other tests.
        ShadowAudioRecord.setSource(new Tone());
    }

    @After
    public void stopTone() {
        ShadowAudioRecord.clearSource();
    }

    private void setRecording(String method, String format) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recording_method", method).putString("fileFormat", format).commit();
    }

    /**
     * Sends the broadcast the system sends on a call state change, then idles the main looper so
     * the receiver runs before the next step.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings, answers, and starts the service the receiver asked for; null when it asked for none. */
    private ServiceController<RecordingService> answer(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The shadow only records a started service, so the service is created and started by hand
        // from the receiver's intent; the two-second idle lets delayed work on the main looper
        // run.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        ServiceController<RecordingService> service =
                Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return service;
    }

    private void hangUp(ServiceController<RecordingService> service) throws InterruptedException {
        // Sleeping passes real time, which looper idling does not, so work outside the main looper
        // gets time before the call ends; the receiver must then stop RecordingService.
        Thread.sleep(500);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    private File onlyRecording(String extension) {
        File[] files = new File(prefs.getRecordingPath()).listFiles((dir, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        // Names are expected as five number groups, then the caller's number and direction, then
        // the extension, for example 2020_03_01_10_15_5551234_In.wav.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_5551234_In\\." + extension));
        return files[0];
    }

    private void assertSaved(File file) {
        List<CallRecord> records = allRecords();
        assertEquals(1, records.size());
        assertEquals("5551234", records.get(0).getPhoneNumber());
        assertEquals("In", records.get(0).getCallState());
        assertEquals(file.getAbsolutePath(), records.get(0).getFileName());
        assertTrue(notifications().stream().anyMatch(n -> "5551234".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void audioWavRecordsTheToneIntoAWaveFile() throws Exception {
        setRecording("audio", "wav");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<RecordingService> service = answer("5551234");
        assertEquals(1, notifications().size());
        hangUp(service);
        // Pausing and resuming MainActivity reloads the list, so the call just recorded shows up
        // first.
        main.pause().resume();
        idle();
        RecyclerView list = laidOut((RecyclerView) main.get().findViewById(R.id.recordList));
        assertEquals("5551234", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());

        File wav = onlyRecording("wav");
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // This follows the standard WAV layout. The RIFF size at byte 4 is the file length minus
        // 8, the sample rate sits at byte 24, and the data size at byte 40 is the length minus the
        // 44-byte header. Samples start at byte 44 and match the tone from sample 0.
        assertEquals(bytes.capacity() - 8, bytes.getInt(4));
        assertEquals(8000, bytes.getInt(24));
        assertEquals(bytes.capacity() - 44, bytes.getInt(40));
        assertTrue(bytes.capacity() > 44 + 1000);
        for (int i = 0; i < 500; i++) {
            assertEquals(tone(i), bytes.getShort(44 + 2 * i));
        }
        assertSaved(wav);
    }

    @Test
    public void audioMp3EncodesMp3Frames() throws Exception {
        setRecording("audio", "mp3");
        hangUp(answer("5551234"));

        File mp3 = onlyRecording("mp3");
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        assertTrue(bytes.length > 500);
        // An MPEG audio frame starts with eleven set sync bits.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xE0, bytes[1] & 0xE0);
        assertSaved(mp3);
    }

    @Test
    public void mp3WriterStopWritesEveryQueuedChunkOnceInOrder() throws Exception {
        File mp3 = new File(app.getFilesDir(), "queued.mp3");
        Mp3Writer writer = new Mp3Writer();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        byte[] chunk = new byte[288];
        // Each chunk is filled with its own counter byte, so a dropped, repeated or reordered
        // chunk changes the file and fails the byte-for-byte comparison.
        for (int n = 0; n < 5000; n++) {
            java.util.Arrays.fill(chunk, (byte) n);
            writer.enqueue(chunk, chunk.length);
            expected.write(chunk);
        }
        // Chunks queued before the file opens are written by the writer's thread; stop comes
        // while it is still busy with them.
        writer.start(mp3.getAbsolutePath());
        while (mp3.length() == 0) Thread.sleep(1);
        // The comparison right after this call requires stop to return only once every queued
        // chunk is in the file.
        writer.stop();
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(mp3.toPath()));
    }

    @Test
    public void mediaDrivesAMediaRecorder() throws Exception {
        setRecording("media", "3gp");
        ServiceController<RecordingService> service = answer("5551234");
        // The recorder is read from the service's private mediaRecorder field; it must be
        // recording from the VOICE_CALL source, and its output path becomes the saved row's file
        // name.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadow.getAudioSource());
        String path = shadow.getOutputPath();
        hangUp(service);

        assertEquals(path, allRecords().get(0).getFileName());
        assertTrue(path.endsWith("_5551234_In.3gp"));
    }

    @Test
    public void outgoingAndHiddenCallsReachTheServiceWithTheirDirection() {
        // An outgoing call is announced by ACTION_NEW_OUTGOING_CALL before the line goes off hook;
        // the service intent then carries that number with direction Out.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent outgoing = shadowOf(app).getNextStartedService();
        assertEquals("5550199", outgoing.getStringExtra("phone_number"));
        assertEquals("Out", outgoing.getStringExtra("direction"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // A ringing state with no number reaches the service as hidden, with direction In.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent hidden = shadowOf(app).getNextStartedService();
        assertEquals("hidden", hidden.getStringExtra("phone_number"));
        assertEquals("In", hidden.getStringExtra("direction"));
    }

    @Test
    public void filteredNumberOrSwitchOffRecordsNothing() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_filter", true).commit();
        CallRecordDatabase db = new CallRecordDatabase(app);
        db.insertFilter(new FilterEntry("5551234", app));
        db.close();
        // With the filter on, a listed number starts no service, and neither does any number once
        // the service status is off.
        assertNull(answer("5551234"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        prefs.setServiceStatus(false);
        assertNull(answer("5559999"));
        assertEquals(0, allRecords().size());
    }
}
