/*
 * Plays one recording given in the launching intent's extras, inside a draggable card with a
 * play/pause button, seek bar, elapsed and total time, and a speaker/earpiece switch. play either
 * builds and prepares a MediaPlayer or resumes the paused one. startPlayback starts a background
 * thread that refreshes the seek bar every half second while the shared state field stays Playing,
 * and pausePlayback, onCompletion, onBackPressed and onDestroy move that state on. When enabled, a
 * proximity sensor sends sound to the earpiece and holds a screen-off wake lock while something is
 * near, kept in step with onResume and onPause. The card's vertical position is saved after each
 * drag and restored at the next start.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

@SuppressWarnings("deprecation")
public class Player extends AppCompatActivity
        implements SensorEventListener, MediaPlayer.OnCompletionListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    private AudioManager audioManager;
    AppPreferences settings;
    /**
     * Holds the saved card Y while onCreate restores the card, then the card-top-minus-finger
     * offset captured by each ACTION_DOWN in onTouch.
     */
    float touchOffsetY;
    int displayHeight;

    Thread progressThread;
    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    ImageView playPauseButton;
    TextView durationView;
    TextView currentPositionView;
    ImageButton speakerSwitchButton;

    /**
     * The user's routing choice, true for loudspeaker; each press of the switch button routes to
     * the other side and then flips it.
     */
    boolean speakerOn = true;
    /**
     * Last proximity reading as far or near; audio is rerouted and the wake lock taken or given up
     * only when this flag changes, which keeps acquire and release in pairs.
     */
    boolean proximityFar = true;

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused,
        Error
    }

    /**
     * Read by the progress thread as well as the UI thread; play acts only in Stopped and Paused,
     * so after Error the play button has no effect.
     */
    PlaybackState state = PlaybackState.Stopped;

    //////////////////////////////////////////////////////////////////////////////////////
    // Helper's
    private String formatTime(long timeMillis) {
        // Splits the milliseconds into hours within the day, minutes within the hour and seconds
        // within the minute: 3725000 ms gives 1, 2 and 5 and prints 01:02:05, while 65000 ms has
        // zero hours and prints 01:05. Hours wrap at a day, so 25 hours prints as 01.
        long hours = TimeUnit.MILLISECONDS.toHours(timeMillis) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(timeMillis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMillis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMillis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMillis));
        return hours == 0
                ? String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
                : String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);

    }

    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status bar dimension by name; when it is absent, falls back to
        // 24 dp from Marshmallow on and 25 dp before, scaled by density and rounded up, so 25 dp
        // at density 1.5 gives 38 px.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
    }

    private void setEarpiece(boolean earpiece) {
        AppLog.log("PlayerActivity", "Speaked OFF = " + String.valueOf(earpiece));
        // True sends sound to the earpiece in communication mode (in-call mode before Lollipop)
        // with the speakerphone off and shows the speaker icon; false restores normal mode on the
        // loudspeaker and shows the phone icon.
        if (earpiece) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(false);
            speakerSwitchButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            speakerSwitchButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Proximity sensor
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings below 5 count as near. Near always switches to the earpiece, while going far
        // returns to the loudspeaker only if the user has not picked the earpiece with the switch
        // button.
        if (event.values[0] < 5) {
            if (proximityFar) {
                proximityFar = false;
                AppLog.log("PlayerActivity", "isProximitySensorFar = " + String.valueOf(proximityFar));
                setEarpiece(!proximityFar);
                proximityWakeLock.acquire();
            }
        } else if (!proximityFar) {
            proximityFar = true;
            AppLog.log("PlayerActivity", "isProximitySensorFar = " + String.valueOf(proximityFar));
            if (speakerOn) setEarpiece(!proximityFar);
            proximityWakeLock.release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // do nothing here
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Specific Player functionality
    private void pausePlayback() {
        mediaPlayer.pause();
        // Ends the progress thread now, so that a quick resume does not leave two of them.
        progressThread.interrupt();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        state = PlaybackState.Paused;
    }

    public void startPlayback() {
        // Seeking to the bar's position applies any drag made while paused, since
        // onProgressChanged seeks only during playback.
        mediaPlayer.seekTo(seekBar.getProgress());
        state = PlaybackState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // State is checked only after each 500 ms sleep, so the loop ends on the next pass
                // after a state change, or at once on an interrupt. Each pass posts the update to
                // the UI thread because views may only be touched there.
                while (state == PlaybackState.Playing) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stopped player may already be released.
                            if (state == PlaybackState.Stopped) return;
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            currentPositionView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                        }
                    });
                }
            }
        });
        progressThread.start();
    }

    private void play(final Uri uri) {
        // Stopped creates and prepares a new player, Paused resumes the existing one, and Playing,
        // Preparing and Error are ignored.
        switch (state) {
            case Stopped:
                try {
                    mediaPlayer = new MediaPlayer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop on, tags the stream as media usage with speech content.
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                        mediaPlayer.setAudioAttributes(attributes);
                    }
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    // Prepares synchronously on the UI thread, so a bad source or format shows up
                    // as an exception handled below.
                    mediaPlayer.prepare();
                    int duration = mediaPlayer.getDuration();
                    // A negative duration counts as unplayable. Otherwise the seek bar's maximum
                    // is the duration in milliseconds, so bar progress and player position share
                    // one unit.
                    if (duration >= 0) {
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(this);
                        startPlayback();
                        seekBar.setMax(duration);
                        seekBar.setOnSeekBarChangeListener(this);
                        durationView.setText(formatTime(duration));
                    } else {
                        state = PlaybackState.Error;
                        mediaPlayer.release();
                        durationView.setText("00:00");
                    }
                } catch (Exception e) {
                    // Any failure while building or preparing ends in Error, and a player that was
                    // already created is released.
                    e.printStackTrace();
                    AppLog.log("PlayerActivity", e.toString());
                    AppLog.log("PlayerActivity", e.getMessage());
                    state = PlaybackState.Error;
                    if (mediaPlayer != null) mediaPlayer.release();
                }
                break;
            case Paused:
                mediaPlayer.start();
                startPlayback();
                break;
            default:
                break;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are set up first because the theme they choose must be applied before
        // super.onCreate and setContentView inflate the views.
        settings = AppPreferences.getInstance();
        settings.init(this.getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (settings.isDarkTheme()) {
            AppLog.log("PlayerActivity", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        //---------------- check incoming URI and title
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The recording's URI string and display name arrive under these extra keys.
            final Uri uri = Uri.parse(extras.getString("play_Uri"));
            String fileTitle = extras.getString("file_Name");

            //---------------- play pause
            playPauseButton = (ImageView) findViewById(R.id.playerPauseButton);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pauses while playing; in any other state it hands over to play, which
                    // decides by state.
                    if (state == PlaybackState.Playing) {
                        pausePlayback();
                    } else {
                        play(uri);
                    }
                }
            });

            //---------------- init seekbar :)
            seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
            durationView = (TextView) findViewById(R.id.playerDuration);
            currentPositionView = (TextView) findViewById(R.id.playerCurrentLoc);
            currentPositionView.setText("00:00");

            //---------------- init speaker switcher
            speakerSwitchButton = (ImageButton) findViewById(R.id.playerSpeakerSwitcherButton);
            speakerSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes to the earpiece when the loudspeaker was on, then records the new
                    // choice; because speakerOn starts true, the first press selects the earpiece.
                    setEarpiece(speakerOn);
                    speakerOn = !speakerOn;
                }
            });

            //---------------- fill player file title
            ((TextView) findViewById(R.id.playerDescription)).setText(fileTitle);

            //---------------- card movement .. hmm
            final View view = findViewById(R.id.card_view_player);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                touchOffsetY = settings.getPlayerYCoordinate();
                AppLog.log("PlayerActivity", "dY = " + String.valueOf(touchOffsetY));

                displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                AppLog.log("PlayerActivity", "displaydY = " + String.valueOf(displayHeight));
                // A saved Y is used only inside the open range from 0 to displayHeight - 200, so a
                // 1920 px display accepts 1 to 1719; 0 or anything outside puts the card at the
                // top.
                if (touchOffsetY > 0 && touchOffsetY < displayHeight - 200) {
                    view.animate().y(touchOffsetY).setDuration(0).start();
                    AppLog.log("PlayerActivity", "moved to dY = " + String.valueOf(touchOffsetY));
                } else {
                    view.animate().y(0).setDuration(0).start();
                }
                view.setOnTouchListener(this);
            }

            //---------------- Esc touch back button
            findViewById(R.id.player_FrameLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stop throws IllegalStateException in player states that do not allow
                    // stopping; it is caught so finish still runs.
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            });

            //---------- init proximity proximitySensor, if enabled in settings
            if (settings.isUseProximitySensor()) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    // While held, this lock type turns the screen off whenever the proximity
                    // sensor reports near.
                    proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity");
                    if (proximityWakeLock != null) {
                        AppLog.log("PlayerActivity", "proximityWakeLock is not null");
                    } else {
                        AppLog.log("PlayerActivity", "proximityWakeLock is NULL !!!");
                    }
                } else {
                    AppLog.log("PlayerActivity", "sensorManager is NULL !!!");
                }
            }

            AppLog.log("PlayerActivity", "start !!!");
            // Starts playback at once from the initial Stopped state.
            play(uri); // start play

        } else {
            AppLog.log("PlayerActivity", "No extra !!!!!!!!!!");
            // Nothing to play: back and destroy skip the player, as after a failed setup.
            state = PlaybackState.Error;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor is listened to only while the activity is resumed.
        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // The screen-off lock given up at pause is taken again while the sensor was near.
            if (!proximityFar) proximityWakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // No listener is left to release the lock, so it is released here.
            if (!proximityFar) proximityWakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // State becomes Stopped before release, so an update the progress thread already posted
        // returns early. Audio mode and speakerphone are reset to undo any earpiece routing.
        if (state != PlaybackState.Error) {
            state = PlaybackState.Stopped;
            progressThread.interrupt();
            mediaPlayer.release();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (state != PlaybackState.Error) {
            state = PlaybackState.Stopped;
            // Stops here and leaves the release to onDestroy, which still runs it because the
            // state is Stopped, not Error.
            mediaPlayer.stop();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // pausePlayback leaves the state at Paused, so the next press resumes this same player
        // through play's Paused branch instead of preparing a new one.
        pausePlayback();
        // Rewinding the player and the seek bar makes the next play start from the beginning.
        this.mediaPlayer.seekTo(0);
        seekBar.setProgress(0);
    }


    //////////////////////////////////////////////////////
    // Card movement
    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This local height is read again on every touch and hides the field of the same name.
            int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the gap between the card top and the finger so the card does not jump:
                    // with the top at 300 and the finger at 350 the offset is -50, and a move to
                    // 500 places the top at 450.
                    touchOffsetY = view.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    AppLog.log("PlayerActivity", "dY = " + String.valueOf(view.getY()));
                    // Moves that would put the top above 0 or below displayHeight - 200 are
                    // dropped, the same bound onCreate uses when restoring.
                    if (event.getRawY() + touchOffsetY < 0) break;
                    else if (event.getRawY() + touchOffsetY > displayHeight - 200) break;
                    view.animate()
                            .y(event.getRawY() + touchOffsetY)
                            .setDuration(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    int[] location = new int[2];
                                    view.getLocationOnScreen(location);
                                    // Saves the on-screen Y minus the status bar height, the value
                                    // onCreate later passes to animate().y.
                                    settings.setPlayerYCoordinate(location[1] - getStatusBarHeight(getApplicationContext()));
                                }
                            })
                            .start();
                    break;
                default:
                    // Other actions, such as ACTION_UP, return false; down and move return true so
                    // the view keeps getting the gesture.
                    return false;
            }
        }
        return true;
    }

    //--------------- seek-bar moving
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Updates made by the progress thread are not from the user and are ignored. A user drag
        // seeks at once only while playing, and a drag made while paused takes effect in
        // startPlayback.
        if (fromUser && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //nothing
    }
}
