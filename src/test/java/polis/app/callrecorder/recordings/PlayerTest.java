/*
 * Drives the Player activity against Robolectric's MediaPlayer, sensor, power and audio shadows.
 * open registers a 60-second clip for the test URI and starts Player with the URI and file name as
 * extras, after which playback starts on its own. The tests cover play, pause, seeking and
 * reaching the end of the clip. They also cover switching between speaker and earpiece by button
 * or proximity sensor, releasing the player on destroy, and saving the card position after a drag.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import polis.app.callrecorder.AppTest;
import polis.app.callrecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {

    private static final Uri RECORDING = Uri.parse("content://polis.app.callrecorder.fileprovider/recordings/a.3gp");

    private ActivityController<Player> open() {
        // MediaInfo(60000, 0) gives a 60000 ms duration with no preparation delay, so the shadow
        // player knows this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RECORDING), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(app, Player.class)
                .putExtra("play_Uri", RECORDING.toString())
                .putExtra("file_Name", "a.3gp");
        return Robolectric.buildActivity(Player.class, intent).setup();
    }

    @Test
    public void playsPausesSeeksAndSwitchesTheSpeaker() {
        ActivityController<Player> controller = open();
        Player player = controller.get();
        assertEquals(Player.PlaybackState.Playing, player.state);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(60000, player.seekBar.getMax());
        // 60000 ms is 1 minute 0 seconds, shown as 01:00.
        assertEquals("01:00", player.durationView.getText().toString());

        SeekBar seekBar = player.findViewById(R.id.playerSeekBar);
        seekBar.setProgress(30000);
        // The listener is called directly with fromUser true, the case in which the player seeks
        // to the new progress.
        player.onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.mediaPlayer.getCurrentPosition());

        player.findViewById(R.id.playerPauseButton).performClick();
        assertEquals(Player.PlaybackState.Paused, player.state);
        assertFalse(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.playerPauseButton).performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts on. The first press moves audio to the earpiece in
        // MODE_IN_COMMUNICATION, and the second turns the speaker back on.
        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        seekBar.setProgress(59000);
        player.onProgressChanged(seekBar, 59000, true);
        // From 59000 ms, two seconds of idling runs past the 60000 ms end, which leaves the player
        // Paused; pressing play again restarts from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Player.PlaybackState.Paused, player.state);
        player.findViewById(R.id.playerPauseButton).performClick();
        idle();
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        controller.destroy();
        // Destroying the activity releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
    }

    @Test
    public void openedWithoutARecordingClosesCleanly() {
        // With no extras at all, back and destroy must still complete without throwing.
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        controller.get().onBackPressed();
        controller.destroy();
    }

    @Test
    public void nearProximityTurnsToTheEarpieceAndScreenOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_proximity_sensor", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        ActivityController<Player> controller = open();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // A reading of 0 counts as near: a wake lock is held and the speaker is turned off.
        // Pausing releases the lock and resuming takes it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertFalse(audio.isSpeakerphoneOn());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());

        // A reading of 8 counts as far: the lock is released and the speaker comes back on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{8}).build());
        assertFalse(lock.isHeld());
        assertTrue(audio.isSpeakerphoneOn());
        controller.destroy();
    }

    @Test
    public void draggingTheCardSavesItsPosition() {
        Player player = open().get();
        android.view.View card = player.findViewById(R.id.card_view_player);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, so these
        // two events drag the card from y 0 to y 100.
        player.onTouch(card, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        player.onTouch(card, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 0, 100, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(100f, card.getY(), 0.01f);

        // A second Player places its card at the y coordinate stored in the preferences by the
        // drag.
        Player reopened = open().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(prefs.getPlayerYCoordinate(), reopened.findViewById(R.id.card_view_player).getY(), 0.01f);
    }
}
