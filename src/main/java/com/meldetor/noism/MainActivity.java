/*
 * Runs a single screen that picks a sound category, lists its tracks, and drives playback,
 * pausing, stopping and volume by sending Intents to PlaybackService rather than holding a player
 * itself. Playback state comes back as broadcasts, received only between onStart and onStop. Each
 * broadcast overwrites the cached current* fields, and syncUiFromState redraws every view from
 * those fields alone. Category and volume are kept in shared preferences and restored in onCreate.
 * The views must be looked up before the setup calls run, and setupTrackList must come before
 * setupCategorySpinner because applyCategory fills the adapter it creates.
 */
package com.meldetor.noism;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.Player;

import java.util.List;

public final class MainActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "noism_prefs";
    private static final String PREF_CATEGORY = "category";
    private static final String PREF_VOLUME = "volume";
    private static final int NOTIFICATION_REQUEST_CODE = 1001;

    private SharedPreferences preferences;

    private View rootContainer;
    private Spinner categorySpinner;
    private ListView trackListView;
    private TextView nowPlayingText;
    private TextView statusText;
    private TextView volumeValueText;
    private SeekBar volumeSeekBar;
    private Button playPauseButton;
    private Button stopButton;

    private TrackListAdapter trackListAdapter;
    /**
     * True only while setupCategorySpinner applies the saved position, so that selection is not
     * handled as a user choice that would be saved again.
     */
    private boolean ignoreCategorySelection;

    /**
     * Cached copy of the last broadcast state. A null media id means no track is loaded, and
     * syncUiFromState treats that as the "not playing" case.
     */
    private String currentMediaId;
    private String currentTitle;
    private boolean currentIsPlaying;
    private int currentPlaybackState = Player.STATE_IDLE;
    private String currentError;

    /**
     * Lets onStop unregister only what onStart registered, since unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras the service leaves out fall back to null, to not playing, and to idle.
            currentMediaId = intent.getStringExtra(PlaybackService.EXTRA_MEDIA_ID);
            currentTitle = intent.getStringExtra(PlaybackService.EXTRA_TITLE);
            currentIsPlaying = intent.getBooleanExtra(PlaybackService.EXTRA_IS_PLAYING, false);
            currentPlaybackState = intent.getIntExtra(PlaybackService.EXTRA_PLAYBACK_STATE, Player.STATE_IDLE);
            currentError = intent.getStringExtra(PlaybackService.EXTRA_ERROR);
            syncUiFromState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        rootContainer = findViewById(R.id.rootContainer);
        categorySpinner = findViewById(R.id.categorySpinner);
        trackListView = findViewById(R.id.trackListView);
        nowPlayingText = findViewById(R.id.nowPlayingText);
        statusText = findViewById(R.id.statusText);
        volumeValueText = findViewById(R.id.volumeValueText);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        playPauseButton = findViewById(R.id.playPauseButton);
        stopButton = findViewById(R.id.stopButton);

        applySystemBars();
        setupTrackList();
        setupCategorySpinner();
        setupVolume();
        setupControls();
        maybeRequestNotificationPermission();

        // Draws the screen before any broadcast arrives. With every field still at its default,
        // this shows the "not playing" and "select a track" texts.
        syncUiFromState();
    }

    private void applySystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // Captures the layout's own padding once, so each inset pass adds the bar sizes to the
        // original padding instead of stacking on the last result.
        int padLeft = rootContainer.getPaddingLeft();
        int padTop = rootContainer.getPaddingTop();
        int padRight = rootContainer.getPaddingRight();
        int padBottom = rootContainer.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    padLeft + systemBars.left,
                    padTop + systemBars.top,
                    padRight + systemBars.right,
                    padBottom + systemBars.bottom);
            // Returns the insets unconsumed so child views still receive them.
            return insets;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(PlaybackService.ACTION_STATE_CHANGED);
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
            ContextCompat.registerReceiver(this, playbackStateReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // Asks the service to rebroadcast its state, so changes made while this screen was stopped
        // show up. It is a plain start because a query begins no playback.
        sendServiceAction(new Intent(this, PlaybackService.class)
                .setAction(PlaybackService.ACTION_QUERY_STATE), false);
        syncUiFromState();
    }

    @Override
    protected void onStop() {
        if (receiverRegistered) {
            unregisterReceiver(playbackStateReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    private void setupCategorySpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.categories, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // Falls back to "Rain" on first launch.
        String savedCategory = preferences.getString(PREF_CATEGORY, "Rain");
        ignoreCategorySelection = true;
        categorySpinner.setSelection(adapter.getPosition(savedCategory));
        ignoreCategorySelection = false;
        // Fills the list directly, since the selection listener is attached only after this point.
        applyCategory(savedCategory);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (ignoreCategorySelection) {
                    return;
                }
                // The chosen label is both saved and used as the catalog key, so the array entries
                // must match the category names TrackCatalog knows.
                String selected = parent.getItemAtPosition(position).toString();
                preferences.edit().putString(PREF_CATEGORY, selected).apply();
                applyCategory(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupTrackList() {
        trackListAdapter = new TrackListAdapter(this);
        trackListView.setAdapter(trackListAdapter);
        trackListView.setOnItemClickListener((parent, view, position, id) ->
                playTrack(trackListAdapter.getItem(position)));
    }

    private void setupVolume() {
        // Defaults to 30. Progress is divided by 100 when sent, so 30 reaches the service as 0.3f.
        int savedVolume = preferences.getInt(PREF_VOLUME, 30);
        volumeSeekBar.setProgress(savedVolume);
        updateVolumeLabel(savedVolume);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVolumeLabel(progress);
                // Saves on every change, including programmatic ones, so the stored value always
                // matches the bar.
                preferences.edit().putInt(PREF_VOLUME, progress).apply();
                // Only user drags are sent on their own. A new track picks up the bar's value
                // through the volume extra in playTrack.
                if (fromUser) {
                    Intent volumeIntent = new Intent(MainActivity.this, PlaybackService.class)
                            .setAction(PlaybackService.ACTION_SET_VOLUME)
                            .putExtra(PlaybackService.EXTRA_VOLUME, progress / 100f);
                    sendServiceAction(volumeIntent, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupControls() {
        playPauseButton.setOnClickListener(v -> {
            // The button does one of three things: it pauses if playing, resumes if a track is
            // loaded, and otherwise starts the first track of the selected category.
            if (currentIsPlaying) {
                sendServiceAction(new Intent(this, PlaybackService.class)
                        .setAction(PlaybackService.ACTION_PAUSE), false);
                return;
            }

            if (currentMediaId != null) {
                sendServiceAction(new Intent(this, PlaybackService.class)
                        .setAction(PlaybackService.ACTION_RESUME), true);
                return;
            }

            // An empty category leaves the button doing nothing.
            List<Track> visibleTracks = TrackCatalog.byCategory(categorySpinner.getSelectedItem().toString());
            if (!visibleTracks.isEmpty()) {
                playTrack(visibleTracks.get(0));
            }
        });

        stopButton.setOnClickListener(v -> sendServiceAction(new Intent(this, PlaybackService.class)
                .setAction(PlaybackService.ACTION_STOP), false));
    }

    private void playTrack(Track track) {
        Intent intent = new Intent(this, PlaybackService.class)
                .setAction(PlaybackService.ACTION_PLAY)
                .putExtra(PlaybackService.EXTRA_MEDIA_ID, track.getSlug())
                .putExtra(PlaybackService.EXTRA_TITLE, track.getTitle())
                .putExtra(PlaybackService.EXTRA_CATEGORY, track.getCategory())
                .putExtra(PlaybackService.EXTRA_RESOURCE_ID, track.getResourceId())
                .putExtra(PlaybackService.EXTRA_VOLUME, volumeSeekBar.getProgress() / 100f);

        // Drops any stale error and shows the connecting text right away, because the service's
        // reply only arrives later as a broadcast.
        currentError = null;
        statusText.setText(R.string.controller_connecting);
        sendServiceAction(intent, true);
    }

    /**
     * Play and resume pass true, because they start playback. Pause, stop, volume and state
     * queries use a plain startService.
     */
    private void sendServiceAction(Intent intent, boolean startForegroundService) {
        if (startForegroundService) {
            // ContextCompat calls startForegroundService on API 26 and above and startService
            // below that.
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    private void applyCategory(String category) {
        trackListAdapter.setTracks(TrackCatalog.byCategory(category));
    }

    private void syncUiFromState() {
        // An error outranks every other state. A blank error string counts as no error.
        if (currentError != null && !currentError.isBlank()) {
            nowPlayingText.setText(currentTitle != null ? currentTitle : getString(R.string.not_playing));
            statusText.setText(currentError);
            playPauseButton.setText(R.string.play);
            // Keeps the failed track marked in the list, but shown as not playing.
            trackListAdapter.setActiveTrack(currentMediaId, false);
            return;
        }

        if (currentMediaId == null) {
            nowPlayingText.setText(R.string.not_playing);
            statusText.setText(R.string.status_select_track);
            playPauseButton.setText(R.string.play);
            trackListAdapter.setActiveTrack(null, false);
            return;
        }

        // Falls back to the media id when the broadcast carried no title.
        nowPlayingText.setText(currentTitle != null ? currentTitle : currentMediaId);
        playPauseButton.setText(currentIsPlaying ? R.string.pause : R.string.play);
        trackListAdapter.setActiveTrack(currentMediaId, currentIsPlaying);

        if (currentIsPlaying) {
            statusText.setText(R.string.status_playing);
            return;
        }

        // The state codes only matter when not playing. Ready is shown as paused, and any other
        // code falls to the ready text.
        switch (currentPlaybackState) {
            case Player.STATE_BUFFERING:
                statusText.setText(R.string.controller_connecting);
                break;
            case Player.STATE_READY:
                statusText.setText(R.string.status_paused);
                break;
            case Player.STATE_IDLE:
                statusText.setText(R.string.status_idle);
                break;
            default:
                statusText.setText(R.string.status_ready);
                break;
        }
    }

    private void updateVolumeLabel(int value) {
        // Inserts the raw 0–100 progress into the format string. For example, 30 fills the
        // placeholder with 30.
        volumeValueText.setText(getString(R.string.volume_format, value));
    }

    private void maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_REQUEST_CODE);
    }
}
