/*
 * Robolectric tests that drive MainActivity through its real views and check three things: what it
 * shows, what it saves in the "noism_prefs" preferences, and which intents it sends to
 * PlaybackService. Service intents are only recorded here, never run, so tests clear older ones
 * and then read them in order with getNextStartedService. Playback state reaches the screen only
 * through broadcasts that the test sends itself before letting the main looper run. Row labels are
 * checked by asking the list adapter for row views directly.
 */
package com.meldetor.noism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric supplies views, preferences and the record of started services without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used to read saved preferences and the intents the activity started.
     */
    private Application application;
    /**
     * Kept so tests can take the activity through pause, stop, start and destroy themselves.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openApp() {
        // Robolectric gives each test a fresh application, so preferences saved by one test do not
        // reach the next.
        application = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its first service intent
        // is already recorded when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void opensOnSavedCategoryAndKeepsTheChoice() {
        // A first launch shows Rain with its 11 tracks, idle texts, and the volume slider at 30.
        assertEquals("Rain", spinner().getSelectedItem().toString());
        assertEquals(11, list().getAdapter().getCount());
        assertEquals("Not playing", text(R.id.nowPlayingText));
        assertEquals("Select a track", text(R.id.statusText));
        assertEquals("Play", text(R.id.playPauseButton));
        assertEquals("Stop", text(R.id.stopButton));
        assertEquals("Volume: 30%", text(R.id.volumeValueText));
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.volumeSeekBar)).getProgress());
        // The permission request must include POST_NOTIFICATIONS.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));

        // Position 2 of the spinner is Ocean, as the reopened activity shows.
        chooseCategory(2);
        // The first activity is destroyed, so the second can only learn the category from what was
        // saved.
        controller.pause().stop().destroy();

        // A new activity instance must come back on Ocean with its 4 tracks.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ocean", ((Spinner) reopened.findViewById(R.id.categorySpinner)).getSelectedItem().toString());
        assertEquals(4, ((ListView) reopened.findViewById(R.id.trackListView)).getAdapter().getCount());
    }

    @Test
    public void systemBarInsetsAreAddedToTheLayoutsOwnPadding() {
        View root = activity.findViewById(R.id.rootContainer);
        // The layout's own padding is read before any insets are applied, to serve as the base.
        int ownTop = root.getPaddingTop();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 10))
                .build();

        // Insets are dispatched twice; padding must grow by one inset only, so the listener has to
        // add to the layout's own padding rather than to its current padding (otherwise the top
        // would be ownTop + 48).
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        ViewCompat.dispatchApplyWindowInsets(root, insets);

        assertEquals(ownTop + 24, root.getPaddingTop());
        assertEquals(ownTop + 10, root.getPaddingBottom());
    }

    @Test
    public void choosingACategoryRefillsTheListAndSavesIt() {
        // Position 0 lists the whole catalog of 20 tracks.
        chooseCategory(0);
        assertEquals(20, list().getAdapter().getCount());

        // Position 3 is Wind with 5 tracks, and the choice is saved under "category".
        chooseCategory(3);
        assertEquals(5, list().getAdapter().getCount());
        assertEquals("Wind", application.getSharedPreferences("noism_prefs", 0).getString("category", null));
    }

    @Test
    public void playButtonPausesResumesOrStartsTheFirstTrackShown() {
        // Opening the activity already recorded a QUERY_STATE intent; it is cleared so the next
        // read gets the PLAY.
        drainStartedServices();
        chooseCategory(2);

        // Nothing is playing, so the button starts the first Ocean row, carrying its slug, raw
        // resource and the slider's 30% as 0.3f.
        activity.findViewById(R.id.playPauseButton).performClick();
        Intent play = shadowOf(application).getNextStartedService();
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertEquals("close-sea-waves", play.getStringExtra(PlaybackService.EXTRA_MEDIA_ID));
        assertEquals(R.raw.close_sea_waves, play.getIntExtra(PlaybackService.EXTRA_RESOURCE_ID, 0));
        assertEquals(0.3f, play.getFloatExtra(PlaybackService.EXTRA_VOLUME, 0f), 1e-6f);
        // The status stays "Connecting…" until a state broadcast arrives.
        assertEquals("Connecting…", text(R.id.statusText));

        // Once the service reports playing, the same button sends PAUSE.
        broadcastState("close-sea-waves", "Close sea waves", true, 3, null);
        activity.findViewById(R.id.playPauseButton).performClick();
        assertEquals(PlaybackService.ACTION_PAUSE, shadowOf(application).getNextStartedService().getAction());

        // Reported as paused with a media id, the button sends RESUME instead of starting a track
        // again.
        broadcastState("close-sea-waves", "Close sea waves", false, 3, null);
        activity.findViewById(R.id.playPauseButton).performClick();
        assertEquals(PlaybackService.ACTION_RESUME, shadowOf(application).getNextStartedService().getAction());

        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(PlaybackService.ACTION_STOP, shadowOf(application).getNextStartedService().getAction());
    }

    @Test
    public void volumeSliderSavesAndSendsOnlyUserChanges() {
        drainStartedServices();
        SeekBar seekBar = activity.findViewById(R.id.volumeSeekBar);

        // A change made from code updates the label but sends nothing and saves nothing.
        seekBar.setProgress(40);
        assertEquals("Volume: 40%", text(R.id.volumeValueText));
        assertNull(shadowOf(application).getNextStartedService());

        // An arrow key is a user's change: it moves the slider one step.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Volume: 41%", text(R.id.volumeValueText));
        // The user's change is saved as the percent and sent as percent / 100, so 41 becomes
        // 0.41f.
        assertEquals(41, application.getSharedPreferences("noism_prefs", 0).getInt("volume", 0));
        Intent volume = shadowOf(application).getNextStartedService();
        assertEquals(PlaybackService.ACTION_SET_VOLUME, volume.getAction());
        assertEquals(0.41f, volume.getFloatExtra(PlaybackService.EXTRA_VOLUME, 0f), 1e-6f);
    }

    @Test
    public void stateBroadcastsUpdateTheScreenInOrderOfPrecedence() {
        // Starting the activity asks the service for its state before anything else.
        assertEquals(PlaybackService.ACTION_QUERY_STATE, shadowOf(application).getNextStartedService().getAction());

        // An error wins over playing: the status shows the error, the button offers Play, and row
        // 5 (heavy-rain in the Rain list) is labelled Paused.
        broadcastState("heavy-rain", "Heavy rain", true, 3, "ERROR_CODE_IO_UNSPECIFIED");
        assertScreen("Heavy rain", "ERROR_CODE_IO_UNSPECIFIED", "Play");
        // assertRow also checks that row 6 has no label, so only row 5 is marked.
        assertRow(5, "Paused");

        // With no media id the screen falls back to its idle texts, although an error string is
        // present, and no row is labelled.
        broadcastState(null, null, true, 3, " ");
        assertScreen("Not playing", "Select a track", "Play");
        assertEquals(View.GONE, row(5, null).findViewById(R.id.trackStatusText).getVisibility());

        // Playing with no error shows "Playing", a Pause button, and "Now playing" on row 5.
        broadcastState("heavy-rain", "Heavy rain", true, 2, null);
        assertScreen("Heavy rain", "Playing", "Pause");
        View active = assertRow(5, "Now playing");
        // A recycled row of the active track must not keep its label.
        assertEquals(View.GONE, row(0, active).findViewById(R.id.trackStatusText).getVisibility());

        // A missing title makes the media id stand in as the now-playing text; not playing with
        // state 2 shows "Connecting…".
        broadcastState("heavy-rain", null, false, 2, null);
        assertScreen("heavy-rain", "Connecting…", "Play");
        // Not playing, the shown states map as 3 to Paused, 1 to Idle and 4 to Ready.
        broadcastState("heavy-rain", "Heavy rain", false, 3, null);
        assertScreen("Heavy rain", "Paused", "Play");
        assertRow(5, "Paused");
        broadcastState("heavy-rain", "Heavy rain", false, 1, null);
        assertScreen("Heavy rain", "Idle", "Play");
        broadcastState("heavy-rain", "Heavy rain", false, 4, null);
        assertScreen("Heavy rain", "Ready", "Play");

        // Stopping and restarting the activity must send a fresh QUERY_STATE.
        controller.pause().stop();
        drainStartedServices();
        controller.start();
        assertEquals(PlaybackService.ACTION_QUERY_STATE, shadowOf(application).getNextStartedService().getAction());
    }

    /**
     * Spinner selection reaches its listener through the main looper, so the looper is run before
     * the caller asserts.
     */
    private void chooseCategory(int position) {
        spinner().setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Discards recorded intents so the next read returns only those started afterwards.
     */
    private void drainStartedServices() {
        shadowOf(application).clearStartedServices();
    }

    /**
     * The package is set so the broadcast goes only to this app, and the looper is then run so the
     * activity's receiver handles it before the caller asserts.
     */
    private void broadcastState(String mediaId, String title, boolean playing, int state, String error) {
        application.sendBroadcast(new Intent(PlaybackService.ACTION_STATE_CHANGED)
                .setPackage(application.getPackageName())
                .putExtra(PlaybackService.EXTRA_MEDIA_ID, mediaId)
                .putExtra(PlaybackService.EXTRA_TITLE, title)
                .putExtra(PlaybackService.EXTRA_IS_PLAYING, playing)
                .putExtra(PlaybackService.EXTRA_PLAYBACK_STATE, state)
                .putExtra(PlaybackService.EXTRA_ERROR, error));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreen(String nowPlaying, String status, String button) {
        assertEquals(nowPlaying, text(R.id.nowPlayingText));
        assertEquals(status, text(R.id.statusText));
        assertEquals(button, text(R.id.playPauseButton));
    }

    /**
     * Checks that the row at position carries the visible label and the following row has none;
     * the row is returned so a caller can offer it back for reuse.
     */
    private View assertRow(int position, String label) {
        View view = row(position, null);
        TextView status = view.findViewById(R.id.trackStatusText);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(label, status.getText().toString());
        assertEquals(View.GONE, row(position + 1, null).findViewById(R.id.trackStatusText).getVisibility());
        return view;
    }

    /**
     * A non-null convertView makes the adapter reuse a row that already showed a label, as a
     * scrolling list would.
     */
    private View row(int position, View convertView) {
        return list().getAdapter().getView(position, convertView, list());
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.categorySpinner);
    }

    private ListView list() {
        return activity.findViewById(R.id.trackListView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
