/*
 * Robolectric tests run PlaybackService with real ExoPlayer instances, fed by MainActivity's own
 * intents, and check player state, the foreground notification and the screen. The activity built
 * in openApp records service intents; deliverStartedServices hands each one to a single
 * ServiceController, created on the first intent, with a rising start id. ExoPlayer plays on its
 * own thread, so each check that depends on playback polls through stepUntil, which moves
 * Robolectric's clock and real time together, at most 500 steps of 10 ms. The service's private
 * fields activePlayer, standbyPlayer, crossfadeInProgress and currentMediaId are read or set by
 * reflection, and ClockedAudioTrackShadow makes audio take real track length.
 */
package com.meldetor.noism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part is done here: the intents that the app records are delivered to the service, and
 * the main looper is stepped while ExoPlayer works on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockedAudioTrackShadow.class)
public class PlaybackServiceTest {
    /**
     * The id the service posts its foreground notification under; notification() looks it up with
     * this id.
     */
    private static final int NOTIFICATION_ID = 1024;

    private Application application;
    private ActivityController<MainActivity> screen;
    private ServiceController<PlaybackService> controller;
    /**
     * Raised on each delivery so every start command carries a new id, as the system would give.
     */
    private int startId;

    @Before
    public void openApp() {
        application = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the activity records its QUERY_STATE intent; delivering it creates the
        // service, so every test has players before it plays anything.
        deliverStartedServices();
    }

    @After
    public void closeApp() {
        // The service is destroyed only if some intent ever created it.
        screen.pause().stop().destroy();
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void tappedRowPlaysItsSoundInTheForeground() {
        // Row 1 of the Rain list shown at launch is compared with catalog entry 1, so the Rain
        // tracks must come first in the catalog.
        playRow(1);

        Track track = TrackCatalog.all().get(1);
        // The media item points at the track's raw resource, and audio is played with the media
        // usage.
        assertEquals(RawResourceDataSource.buildRawResourceUri(track.getResourceId()),
                active().getCurrentMediaItem().localConfiguration.uri);
        assertEquals(C.USAGE_MEDIA, active().getAudioAttributes().usage);
        // The service must be in the foreground with the notification titled by the track and
        // texted by its category.
        assertFalse(shadowOf(service()).isForegroundStopped());
        assertEquals(NOTIFICATION_ID, shadowOf(service()).getLastForegroundNotificationId());
        assertEquals(track.getTitle(), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rain", notification().extras.getString(Notification.EXTRA_TEXT));
        assertScreen(track.getTitle(), "Playing", "Pause");
        assertEquals("Now playing", rowStatus(1));
    }

    @Test
    public void pauseResumeAndReplayBySlug() {
        playRow(0);

        // PAUSE is delivered straight to the service, and the screen learns of it only through the
        // state broadcast.
        deliver(new Intent(application, PlaybackService.class).setAction(PlaybackService.ACTION_PAUSE));
        stepUntil(() -> !active().isPlaying());
        assertScreen("Rain long loop", "Paused", "Play");
        assertEquals("Paused", rowStatus(0));

        // With the track paused, the button sends RESUME, which must start playback again.
        click(R.id.playPauseButton);
        deliverStartedServices();
        stepUntil(() -> active().isPlaying());

        // Emptying the player through its listener also clears the slug, so the state in which
        // RESUME replays by slug is set here directly.
        active().clearMediaItems();
        ReflectionHelpers.setField(service(), "currentMediaId", "rain-long-loop");
        // With no item in the player, RESUME rebuilds the item from currentMediaId and plays it.
        deliver(new Intent(application, PlaybackService.class).setAction(PlaybackService.ACTION_RESUME));
        stepUntil(() -> active().isPlaying());
        assertEquals("rain-long-loop", active().getCurrentMediaItem().mediaId);

        // A PLAY carrying only a slug, with no resource id, leaves the current item in place and
        // keeps it set to play.
        deliver(new Intent(application, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY)
                .putExtra(PlaybackService.EXTRA_MEDIA_ID, "heavy-rain"));
        assertEquals("rain-long-loop", active().getCurrentMediaItem().mediaId);
        assertTrue(active().getPlayWhenReady());
    }

    @Test
    public void stopEndsPlaybackAndTheService() {
        playRow(0);

        // STOP must empty the player, leave the foreground, remove the notification, stop the
        // service and reset the screen.
        click(R.id.stopButton);
        deliverStartedServices();
        stepUntil(() -> !active().isPlaying());

        assertEquals(0, active().getMediaItemCount());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertTrue(shadowOf(service()).getNotificationShouldRemoved());
        assertTrue(shadowOf(service()).isStoppedBySelf());
        assertScreen("Not playing", "Select a track", "Play");
    }

    @Test
    public void volumeIsClampedAndSmallChangesAreIgnored() {
        // Before anything plays, the active player already holds the launch volume of 0.3.
        assertEquals(0.3f, active().getVolume(), 1e-6f);
        // Volumes are clamped to the range 0 to 1.
        setVolume(1.7f);
        assertEquals(1f, active().getVolume(), 1e-6f);
        setVolume(-0.2f);
        assertEquals(0f, active().getVolume(), 1e-6f);
        // A move of 0.009 from 0 is too small to apply, while 0.5 is applied; the standby player
        // stays silent throughout.
        setVolume(0.009f);
        assertEquals(0f, active().getVolume(), 1e-6f);
        setVolume(0.5f);
        assertEquals(0.5f, active().getVolume(), 1e-6f);
        assertEquals(0f, standby().getVolume(), 1e-6f);
    }

    @Test
    public void notificationActionsStepThroughTheCatalogAndWrap() throws Exception {
        // With playback running, action 1 is labelled Pause.
        playRow(0);
        assertEquals("Pause", notification().actions[1].title.toString());

        // Action 0 steps back: from the first catalog track it wraps to the last,
        // cold-interior-wind, and action 2 wraps forward again.
        tapNotificationAction(0);
        assertEquals("cold-interior-wind", active().getCurrentMediaItem().mediaId);
        tapNotificationAction(2);
        assertEquals("rain-long-loop", active().getCurrentMediaItem().mediaId);

        // Action 1 toggles play and pause, and its title follows the state.
        tapNotificationAction(1);
        stepUntil(() -> !active().isPlaying());
        assertEquals("Play", notification().actions[1].title.toString());
        tapNotificationAction(1);
        stepUntil(() -> active().isPlaying());

        // Tapping the notification body opens MainActivity.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        // Action 3 stops: the player is emptied and the service stops itself.
        tapNotificationAction(3);
        assertEquals(0, active().getMediaItemCount());
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    @Test
    public void nearTheEndTheStandbyFadesInAndTakesOver() {
        // Robolectric's Choreographer is paused so frame callbacks wait for the stepped clock
        // instead of running at once.
        ShadowChoreographer.setPaused(true);
        playRow(0);
        ExoPlayer outgoing = active();
        ExoPlayer incoming = standby();

        // The first track is left playing to its end, and the standby must start set to play but
        // at volume 0.
        stepUntil(() -> crossfading());
        assertTrue(incoming.getPlayWhenReady());
        assertEquals(0f, incoming.getVolume(), 1e-6f);

        boolean crossed = false;
        // During the fade each volume is divided by the 0.3 level and must keep out² + in² near 1;
        // at the midpoint, for example, both are about 0.707, which is about 0.212 each.
        for (int i = 0; i < 500 && crossfading(); i++) {
            float out = outgoing.getVolume() / 0.3f;
            float in = incoming.getVolume() / 0.3f;
            assertEquals(1f, out * out + in * in, 0.01f);
            // crossed records a step where both players were above 0.3 of full, which shows the
            // two really overlapped rather than jumping.
            crossed |= in > 0.3f && out > 0.3f;
            step();
        }
        assertFalse(crossfading());
        assertTrue(crossed);
        // After the fade the players swap roles: the incoming one is active at the full 0.3, and
        // the outgoing one is silent and no longer set to play.
        assertSame(incoming, active());
        assertSame(outgoing, standby());
        assertEquals(0.3f, incoming.getVolume(), 1e-6f);
        assertEquals(0f, outgoing.getVolume(), 1e-6f);
        assertTrue(incoming.isPlaying());
        assertFalse(outgoing.getPlayWhenReady());
    }

    @Test
    public void withoutAFadeTheEndSeeksBackToTheStart() {
        playRow(0);
        ExoPlayer player = active();

        // Jumping straight to the end passes any point where a fade would start, so the same
        // player must loop back: ready, under 500 ms in, and still set to play.
        player.seekTo(player.getDuration());
        stepUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() < 500);
        assertSame(player, active());
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void playbackErrorShowsUntilTheNextPlay() {
        // A layout id is not audio, so the player fails while preparing it.
        deliver(new Intent(application, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY)
                .putExtra(PlaybackService.EXTRA_MEDIA_ID, "rain-long-loop")
                .putExtra(PlaybackService.EXTRA_TITLE, "Rain long loop")
                .putExtra(PlaybackService.EXTRA_RESOURCE_ID, R.layout.activity_main));
        stepUntil(() -> active().getPlayerError() != null);

        // The status begins with the error code name, and the notification shows the same text in
        // place of the category.
        String code = active().getPlayerError().getErrorCodeName();
        assertTrue(text(R.id.statusText).startsWith(code));
        assertEquals(text(R.id.statusText), notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Rain long loop", text(R.id.nowPlayingText));
        assertEquals("Paused", rowStatus(0));

        // The next play clears the error from both the screen and the notification.
        playRow(0);
        assertScreen("Rain long loop", "Playing", "Pause");
        assertEquals("Rain", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void removedTaskStopsTheServiceOnlyWhenNothingPlays() {
        // While playing, removing the task leaves the service running; once paused, the service
        // stops itself.
        playRow(0);
        service().onTaskRemoved(new Intent());
        assertFalse(shadowOf(service()).isStoppedBySelf());

        deliver(new Intent(application, PlaybackService.class).setAction(PlaybackService.ACTION_PAUSE));
        service().onTaskRemoved(new Intent());
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    private void playRow(int position) {
        ListView list = screen.get().findViewById(R.id.trackListView);
        // Clicking a row view runs the list's click listener, which records a PLAY intent; it is
        // then delivered and the test waits for sound.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        deliverStartedServices();
        stepUntil(() -> active().isPlaying());
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
    }

    private void setVolume(float volume) {
        deliver(new Intent(application, PlaybackService.class).setAction(PlaybackService.ACTION_SET_VOLUME)
                .putExtra(PlaybackService.EXTRA_VOLUME, volume));
    }

    /**
     * Sending the action's PendingIntent is recorded as a started service, so it is delivered by
     * hand and one step lets the service act.
     */
    private void tapNotificationAction(int index) throws PendingIntent.CanceledException {
        notification().actions[index].actionIntent.send();
        deliverStartedServices();
        step();
    }

    private void deliverStartedServices() {
        Intent intent;
        // Loops until the record is empty, so several queued intents arrive in the order they were
        // started.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        if (controller == null) {
            // The first intent builds and creates the service; each delivery then calls
            // onStartCommand with flags 0.
            controller = Robolectric.buildService(PlaybackService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stepUntil(BooleanSupplier condition) {
        // 500 steps of 10 ms allow about 5 s of clock time before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue(condition.getAsBoolean());
    }

    // ExoPlayer smooths the audio position with the real clock, so each step lets about as much real
    // time pass as it moves Robolectric's clock.
    private void step() {
        // Advances Robolectric's clock by 10 ms and runs tasks that fall due; the sleep then gives
        // ExoPlayer's thread real time, and idle runs whatever it posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaybackService service() {
        return controller.get();
    }

    private ExoPlayer active() {
        // Read on every call rather than cached, because the players swap roles after a crossfade.
        return ReflectionHelpers.getField(service(), "activePlayer");
    }

    private ExoPlayer standby() {
        return ReflectionHelpers.getField(service(), "standbyPlayer");
    }

    private boolean crossfading() {
        return ReflectionHelpers.getField(service(), "crossfadeInProgress");
    }

    private Notification notification() {
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_ID);
    }

    private void assertScreen(String nowPlaying, String status, String button) {
        assertEquals(nowPlaying, text(R.id.nowPlayingText));
        assertEquals(status, text(R.id.statusText));
        assertEquals(button, text(R.id.playPauseButton));
    }

    private String rowStatus(int position) {
        ListView list = screen.get().findViewById(R.id.trackListView);
        // A fresh row view is built each time, and its label must be visible before its text is
        // read.
        TextView status = list.getAdapter().getView(position, null, list).findViewById(R.id.trackStatusText);
        assertEquals(View.VISIBLE, status.getVisibility());
        return status.getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }
}
