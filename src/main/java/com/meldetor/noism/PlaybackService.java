/*
 * Runs an Android service that loops one raw-resource audio track with an equal-power crossfade,
 * alternating between two ExoPlayer instances. Intents delivered to onStartCommand go through
 * handleAction, which starts, resumes, pauses, stops, skips tracks or changes the volume. A
 * main-looper handler polls the active player every 50 ms. Once the remaining time falls inside
 * the overlap window, the standby player, preloaded with a copy of the same item, fades in while
 * the active one fades out, and the two references then swap. Listener callbacks act only when
 * they come from the current active player. Most state changes end in updatePlaybackPresentation,
 * which refreshes the foreground notification and sends an in-package state broadcast.
 */
package com.meldetor.noism;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Covers deprecated framework calls such as stopForeground(boolean), which is used in several
 * places below.
 */
@SuppressWarnings("deprecation")
public final class PlaybackService extends Service {

    /**
     * Command actions dispatched by handleAction; a missing or unknown action only republishes the
     * current state.
     */
    public static final String ACTION_PLAY = "com.meldetor.noism.action.PLAY";
    public static final String ACTION_RESUME = "com.meldetor.noism.action.RESUME";
    public static final String ACTION_PAUSE = "com.meldetor.noism.action.PAUSE";
    public static final String ACTION_STOP = "com.meldetor.noism.action.STOP";
    public static final String ACTION_NEXT = "com.meldetor.noism.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.meldetor.noism.action.PREVIOUS";
    public static final String ACTION_SET_VOLUME = "com.meldetor.noism.action.SET_VOLUME";
    public static final String ACTION_QUERY_STATE = "com.meldetor.noism.action.QUERY_STATE";
    /**
     * Outgoing action sent by broadcastState; it is never handled by handleAction.
     */
    public static final String ACTION_STATE_CHANGED = "com.meldetor.noism.action.STATE_CHANGED";

    /**
     * RESOURCE_ID and CATEGORY are only read from ACTION_PLAY intents. MEDIA_ID, TITLE, VOLUME and
     * ERROR are read, written or both, and IS_PLAYING and PLAYBACK_STATE are only written to the
     * state broadcast.
     */
    public static final String EXTRA_RESOURCE_ID = "com.meldetor.noism.extra.RESOURCE_ID";
    public static final String EXTRA_MEDIA_ID = "com.meldetor.noism.extra.MEDIA_ID";
    public static final String EXTRA_TITLE = "com.meldetor.noism.extra.TITLE";
    public static final String EXTRA_CATEGORY = "com.meldetor.noism.extra.CATEGORY";
    public static final String EXTRA_VOLUME = "com.meldetor.noism.extra.VOLUME";
    public static final String EXTRA_IS_PLAYING = "com.meldetor.noism.extra.IS_PLAYING";
    public static final String EXTRA_PLAYBACK_STATE = "com.meldetor.noism.extra.PLAYBACK_STATE";
    public static final String EXTRA_ERROR = "com.meldetor.noism.extra.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "noism_playback";
    /**
     * One fixed id, so startForeground and notify always replace the same notification.
     */
    private static final int NOTIFICATION_ID = 1024;
    /**
     * Volume requests closer than this to the current target are dropped; for example, 0.30 to
     * 0.305 changes nothing and sends no broadcast.
     */
    private static final float VOLUME_EPSILON = .01f;
    private static final long MAX_OVERLAP_MS = 1200L;
    private static final long MIN_OVERLAP_MS = 220L;
    /**
     * Polling period, so a crossfade can begin up to about 50 ms after the overlap window opens.
     */
    private static final long LOOP_CHECK_INTERVAL_MS = 50L;

    /**
     * Posts to the main looper, so polling runs on the same thread as the players built in
     * onCreate and the crossfade animator.
     */
    private final Handler loopHandler = new Handler(Looper.getMainLooper());
    private final Runnable loopCheckRunnable = this::checkLoopOverlap;

    /**
     * activePlayer is the player being controlled and heard. standbyPlayer holds a prepared copy
     * of the loop item at volume 0, and the two trade places in completeCrossfade.
     */
    private ExoPlayer activePlayer;
    private ExoPlayer standbyPlayer;
    /**
     * The item both players loop. A null value disables the restart on STATE_ENDED, loop polling
     * and standby preloading.
     */
    private MediaItem currentLoopItem;
    /**
     * Slug of the current track. A null value removes the notification in updateNotification and
     * is the starting point for next, previous and resume.
     */
    private String currentMediaId;
    private String currentTitle;
    private String currentCategory;
    /**
     * Shown as the notification subtitle and broadcast. It is cleared by play, resume and stop.
     */
    private String lastErrorMessage;
    private ValueAnimator crossfadeAnimator;
    /**
     * True from startCrossfade until completeCrossfade or cancelCrossfade. While it is set,
     * setTargetVolume leaves player volumes to the animator, STATE_ENDED does not restart, and
     * polling stays off.
     */
    private boolean crossfadeInProgress;
    /**
     * Tracks whether startForeground has been called, so updateNotification knows whether to call
     * startForeground or notify.
     */
    private boolean foregroundStarted;
    /**
     * Always kept in the range 0 to 1 by setTargetVolume.
     */
    private float targetVolume = .30f;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before any startForeground call posts to it.
        createNotificationChannel();

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();

        // Both players share the same configuration. Only the primary is audible at first, and the
        // secondary waits silently as the standby.
        ExoPlayer primaryPlayer = buildPlayer(attributes);
        ExoPlayer secondaryPlayer = buildPlayer(attributes);
        primaryPlayer.setVolume(targetVolume);
        secondaryPlayer.setVolume(0f);

        activePlayer = primaryPlayer;
        standbyPlayer = secondaryPlayer;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // After the process is killed, START_STICKY can restart the service with a null intent,
        // which handleAction treats as a state refresh.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so all control goes through intents and the state broadcast.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the service stops unless a track is loaded and set to
        // play; in that case it keeps running in the background.
        if (activePlayer == null || activePlayer.getMediaItemCount() == 0 || !activePlayer.getPlayWhenReady()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The pending poll and the fade are cleared before release, so neither checkLoopOverlap
        // nor cancelCrossfade touches a released player.
        loopHandler.removeCallbacks(loopCheckRunnable);
        cancelCrossfade();

        if (activePlayer != null) {
            activePlayer.release();
            activePlayer = null;
        }
        if (standbyPlayer != null) {
            standbyPlayer.release();
            standbyPlayer = null;
        }

        stopForeground(true);
        foregroundStarted = false;
        currentLoopItem = null;
        currentTitle = null;
        currentMediaId = null;
        currentCategory = null;
        lastErrorMessage = null;
        super.onDestroy();
    }

    private void handleAction(@Nullable Intent intent) {
        // A sticky restart delivers a null intent, so both a null intent and a null action fall
        // through to a plain state refresh.
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            updatePlaybackPresentation();
            return;
        }

        switch (action) {
            case ACTION_PLAY:
                playFromIntent(intent);
                break;
            case ACTION_RESUME:
                resumePlayback();
                break;
            case ACTION_PAUSE:
                pausePlayback();
                break;
            case ACTION_STOP:
                stopPlayback();
                break;
            case ACTION_SET_VOLUME:
                // A missing extra defaults to the current target, which setTargetVolume then
                // ignores as unchanged.
                setTargetVolume(intent.getFloatExtra(EXTRA_VOLUME, targetVolume));
                break;
            case ACTION_QUERY_STATE:
                updatePlaybackPresentation();
                break;
            case ACTION_NEXT:
                playRelativeTrack(true);
                break;
            case ACTION_PREVIOUS:
                playRelativeTrack(false);
                break;
            default:
                updatePlaybackPresentation();
                break;
        }
    }

    private void playFromIntent(Intent intent) {
        // The default 0 marks a missing extra, because Android resource ids are never 0. Such a
        // request is ignored without any state update.
        int resourceId = intent.getIntExtra(EXTRA_RESOURCE_ID, 0);
        if (resourceId == 0) {
            return;
        }

        Track track = new Track(
                intent.getStringExtra(EXTRA_MEDIA_ID),
                intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_CATEGORY),
                resourceId
        );
        // A missing volume keeps the current target.
        float volume = intent.getFloatExtra(EXTRA_VOLUME, targetVolume);
        playTrack(track, volume);
    }

    private void playRelativeTrack(boolean forward) {
        Track track = forward
                ? TrackCatalog.nextOf(currentMediaId)
                : TrackCatalog.previousOf(currentMediaId);
        // When the catalog returns no neighbour, playback is left as it is and only the state is
        // republished.
        if (track == null) {
            updatePlaybackPresentation();
            return;
        }
        playTrack(track, targetVolume);
    }

    private void playTrack(Track track, float volume) {
        if (activePlayer == null) {
            return;
        }

        // Stores the category as the artist and the slug as the mediaId;
        // updateCurrentMetadataFromActivePlayer reads them back from the item after each player
        // swap.
        Uri uri = RawResourceDataSource.buildRawResourceUri(track.getResourceId());
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(track.getTitle())
                .setArtist(track.getCategory())
                .build();

        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(track.getSlug())
                .setUri(uri)
                .setMediaMetadata(metadata)
                .build();

        lastErrorMessage = null;
        // Each player gets its own rebuilt MediaItem, and currentLoopItem keeps a separate one for
        // reloading the standby.
        currentLoopItem = copyMediaItem(mediaItem);
        // These fields are set before ensureForeground, so the first notification already shows
        // the new track.
        currentMediaId = track.getSlug();
        currentTitle = track.getTitle();
        currentCategory = track.getCategory();

        // A running fade is stopped first, so setTargetVolume, seeing no fade in progress, applies
        // the volume straight to the active player.
        cancelCrossfade();
        setTargetVolume(volume);
        ensureForeground();

        // Stop and clear so the new item replaces anything loaded before. Loop polling starts
        // later, from the STATE_READY callback.
        activePlayer.stop();
        activePlayer.clearMediaItems();
        activePlayer.setMediaItem(copyMediaItem(mediaItem));
        activePlayer.prepare();

        // Reloads the standby with the new currentLoopItem so it is buffered before the first
        // crossfade.
        resetStandbyPlayer();

        activePlayer.play();
        updatePlaybackPresentation();
    }

    private void resumePlayback() {
        if (activePlayer == null) {
            return;
        }

        // When the active player is empty but a slug is still remembered, the track is rebuilt
        // from the catalog through playTrack. If no track matches, nothing happens.
        if (activePlayer.getMediaItemCount() == 0 && currentMediaId != null) {
            Track track = TrackCatalog.bySlug(currentMediaId);
            if (track != null) {
                playTrack(track, targetVolume);
            }
            return;
        }

        lastErrorMessage = null;
        ensureForeground();
        activePlayer.play();
        // Polling is rescheduled here because an already-ready player sends no new STATE_READY.
        scheduleLoopCheck();
        updatePlaybackPresentation();
    }

    private void pausePlayback() {
        if (activePlayer != null) {
            activePlayer.pause();
        }
        // Stops and rewinds a standby that was fading in, and restores the active volume, so a
        // pause during a fade leaves no second player sounding.
        cancelCrossfade();
        updatePlaybackPresentation();
    }

    private void stopPlayback() {
        cancelCrossfade();
        loopHandler.removeCallbacks(loopCheckRunnable);
        lastErrorMessage = null;

        // Track state is cleared before the players stop, so later callbacks and the final
        // broadcast report no track.
        currentLoopItem = null;
        currentMediaId = null;
        currentTitle = null;
        currentCategory = null;

        if (activePlayer != null) {
            activePlayer.pause();
            activePlayer.stop();
            activePlayer.clearMediaItems();
        }
        if (standbyPlayer != null) {
            standbyPlayer.pause();
            standbyPlayer.stop();
            standbyPlayer.clearMediaItems();
            standbyPlayer.setVolume(0f);
        }

        stopForeground(true);
        foregroundStarted = false;
        // The stop is broadcast before stopSelf so receivers learn that playback ended.
        broadcastState();
        stopSelf();
    }

    private void setTargetVolume(float volume) {
        // Clamps the value to 0..1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.
        float nextVolume = Math.max(0f, Math.min(1f, volume));
        if (Math.abs(targetVolume - nextVolume) < VOLUME_EPSILON) {
            return;
        }
        targetVolume = nextVolume;
        // During a fade the animator reads targetVolume on every frame, so a new value takes
        // effect on the next frame.
        if (!crossfadeInProgress && activePlayer != null) {
            activePlayer.setVolume(targetVolume);
        }
        // Outside a fade the standby must stay silent.
        if (!crossfadeInProgress && standbyPlayer != null) {
            standbyPlayer.setVolume(0f);
        }
        updateNotification();
        broadcastState();
    }

    private ExoPlayer buildPlayer(AudioAttributes attributes) {
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        // The false argument means the player does not handle audio focus. Becoming-noisy handling
        // pauses a player when the audio output is disconnected, for example when headphones are
        // unplugged.
        player.setAudioAttributes(attributes, false);
        player.setHandleAudioBecomingNoisy(true);
        // Repeat is off because looping is done by the crossfade, or by the seek on STATE_ENDED.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // Each listener captures its own player so the handlers can ignore events from the
        // standby.
        player.addListener(createPlayerListener(player));
        return player;
    }

    private Player.Listener createPlayerListener(ExoPlayer sourcePlayer) {
        return new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                handlePlaybackStateChanged(sourcePlayer, playbackState);
            }

            @Override
            public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
                handleActiveMediaChanged(sourcePlayer);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                handleActiveMediaChanged(sourcePlayer);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                handleIsPlayingChanged(sourcePlayer, isPlaying);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                handlePlayerError(sourcePlayer, error);
            }
        };
    }

    private void handlePlaybackStateChanged(ExoPlayer sourcePlayer, int playbackState) {
        if (sourcePlayer != activePlayer) {
            return;
        }

        if (playbackState == Player.STATE_READY) {
            // A ready player may have a new current item, so the loop item is refreshed before
            // polling starts.
            syncLoopItemFromActivePlayer();
            scheduleLoopCheck();
            updatePlaybackPresentation();
            return;
        }

        // When the track ends with no fade running, for example because it finished between polls,
        // it restarts from 0 with a short gap. During a fade, completeCrossfade takes over
        // instead.
        if (playbackState == Player.STATE_ENDED) {
            if (!crossfadeInProgress && currentLoopItem != null) {
                sourcePlayer.seekTo(0L);
                sourcePlayer.setVolume(targetVolume);
                sourcePlayer.play();
            }
            scheduleLoopCheck();
            updatePlaybackPresentation();
            return;
        }

        // An idle player with no items means playback was stopped or cleared. The loop item is
        // dropped and resetStandbyPlayer leaves the standby empty.
        if (playbackState == Player.STATE_IDLE && sourcePlayer.getMediaItemCount() == 0) {
            currentLoopItem = null;
            resetStandbyPlayer();
        }

        scheduleLoopCheck();
        updatePlaybackPresentation();
    }

    private void handleActiveMediaChanged(ExoPlayer sourcePlayer) {
        if (sourcePlayer != activePlayer) {
            return;
        }

        // Any change of item, including the setMediaItem in playTrack, ends a fade, takes the new
        // item as the loop item and reloads the standby to match.
        cancelCrossfade();
        syncLoopItemFromActivePlayer();
        updateCurrentMetadataFromActivePlayer();
        resetStandbyPlayer();
        scheduleLoopCheck();
        updatePlaybackPresentation();
    }

    private void handleIsPlayingChanged(ExoPlayer sourcePlayer, boolean isPlaying) {
        if (sourcePlayer != activePlayer) {
            return;
        }

        // An end during a fade is handed over by completeCrossfade, so only a pause or stop
        // cancels it.
        if (!isPlaying && sourcePlayer.getPlaybackState() != Player.STATE_ENDED) {
            cancelCrossfade();
        }
        scheduleLoopCheck();
        updatePlaybackPresentation();
    }

    private void handlePlayerError(ExoPlayer sourcePlayer, PlaybackException error) {
        if (sourcePlayer != activePlayer) {
            return;
        }

        // Produces "CODE_NAME: cause", or only the code name when the cause message is missing or
        // blank.
        String cause = error.getCause() == null ? null : error.getCause().getMessage();
        if (cause != null && !cause.isBlank()) {
            lastErrorMessage = error.getErrorCodeName() + ": " + cause;
        } else {
            lastErrorMessage = error.getErrorCodeName();
        }
        cancelCrossfade();
        updatePlaybackPresentation();
    }

    private void scheduleLoopCheck() {
        // Removing the callback first keeps at most one poll pending, however many callbacks ask
        // for one.
        loopHandler.removeCallbacks(loopCheckRunnable);
        if (shouldMonitorLoop()) {
            loopHandler.postDelayed(loopCheckRunnable, LOOP_CHECK_INTERVAL_MS);
        }
    }

    private boolean shouldMonitorLoop() {
        // Polling happens only while the active player is actually playing a loaded loop item with
        // a known duration and no fade is running.
        return !crossfadeInProgress
                && activePlayer != null
                && currentLoopItem != null
                && activePlayer.isPlaying()
                && activePlayer.getPlaybackState() == Player.STATE_READY
                && activePlayer.getDuration() != C.TIME_UNSET
                && resolveOverlapMs(activePlayer.getDuration()) >= MIN_OVERLAP_MS;
    }

    private void checkLoopOverlap() {
        if (!shouldMonitorLoop() || activePlayer == null) {
            return;
        }

        // Example: with a duration of 3000 ms, the overlap is 500 ms, so the fade starts once the
        // position reaches 2500 ms. A 600 ms track gets the 220 ms minimum, and a 12000 ms track
        // gets the 1200 ms maximum.
        long duration = activePlayer.getDuration();
        long overlapMs = resolveOverlapMs(duration);
        long positionMs = activePlayer.getCurrentPosition();
        if (duration - positionMs <= overlapMs) {
            startCrossfade(overlapMs);
            return;
        }
        // Otherwise the next poll is queued. The chain ends once shouldMonitorLoop turns false.
        loopHandler.postDelayed(loopCheckRunnable, LOOP_CHECK_INTERVAL_MS);
    }

    // A sixth of the track, clamped between MIN_OVERLAP_MS and MAX_OVERLAP_MS.
    private static long resolveOverlapMs(long durationMs) {
        if (durationMs == C.TIME_UNSET) {
            return 0L;
        }
        return Math.min(MAX_OVERLAP_MS, Math.max(MIN_OVERLAP_MS, durationMs / 6L));
    }

    private void startCrossfade(long overlapMs) {
        // Guards against starting twice. The flag is set before anything else so setTargetVolume
        // and the STATE_ENDED handler leave the volumes alone.
        if (crossfadeInProgress || activePlayer == null || standbyPlayer == null || currentLoopItem == null) {
            return;
        }

        crossfadeInProgress = true;
        loopHandler.removeCallbacks(loopCheckRunnable);
        cancelCrossfadeAnimator();

        // The standby was already prepared by resetStandbyPlayer, so it starts from the beginning
        // at silence.
        standbyPlayer.seekTo(0L);
        standbyPlayer.setVolume(0f);
        standbyPlayer.play();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(overlapMs);
        // Equal-power crossfade: cos for the outgoing player, sin for the incoming one.
        animator.addUpdateListener(animation -> {
            if (activePlayer == null || standbyPlayer == null) {
                return;
            }
            // Example at fraction 0.5: theta is π/4, so both players play at about 0.707 × target,
            // which is about 0.212 each at a target of 0.30. Summed power stays at the target
            // level because cos² + sin² = 1.
            float fraction = (float) animation.getAnimatedValue();
            double theta = fraction * (Math.PI / 2.0);
            float outVolume = (float) Math.cos(theta);
            float inVolume = (float) Math.sin(theta);
            activePlayer.setVolume(targetVolume * outVolume);
            standbyPlayer.setVolume(targetVolume * inVolume);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel calls onAnimationCancel before onAnimationEnd. This flag stops
            // a cancelled fade from swapping the players.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
                // The field is cleared only if it still refers to this animator, so an animator
                // started later is not lost.
                if (crossfadeAnimator == animation) {
                    crossfadeAnimator = null;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (crossfadeAnimator == animation) {
                    crossfadeAnimator = null;
                }
                if (!canceled) {
                    completeCrossfade();
                }
            }
        });
        crossfadeAnimator = animator;
        animator.start();
    }

    private void completeCrossfade() {
        // With a released player there is nothing to swap, so only the flag is cleared.
        if (activePlayer == null || standbyPlayer == null) {
            crossfadeInProgress = false;
            scheduleLoopCheck();
            updatePlaybackPresentation();
            return;
        }

        ExoPlayer previousPlayer = activePlayer;
        ExoPlayer nextPlayer = standbyPlayer;
        // Sets the incoming player to exactly the target volume rather than relying on the float
        // value of the last animation frame.
        nextPlayer.setVolume(targetVolume);
        activePlayer = nextPlayer;
        standbyPlayer = previousPlayer;

        // The flag is cleared before resetStandbyPlayer and scheduleLoopCheck because
        // shouldMonitorLoop requires it to be false. The old player is then stopped and reloaded
        // as the new standby.
        syncLoopItemFromActivePlayer();
        updateCurrentMetadataFromActivePlayer();
        crossfadeInProgress = false;
        resetStandbyPlayer();
        scheduleLoopCheck();
        updatePlaybackPresentation();
    }

    private void cancelCrossfade() {
        // Also called when no fade is running. The standby is paused and rewound but keeps its
        // item, so a later startCrossfade can begin it at once.
        cancelCrossfadeAnimator();
        crossfadeInProgress = false;

        if (activePlayer != null) {
            activePlayer.setVolume(targetVolume);
        }
        if (standbyPlayer != null) {
            standbyPlayer.pause();
            standbyPlayer.seekTo(0L);
            standbyPlayer.setVolume(0f);
        }
    }

    private void cancelCrossfadeAnimator() {
        if (crossfadeAnimator == null) {
            return;
        }
        ValueAnimator animator = crossfadeAnimator;
        // The field is nulled before cancel, so the listener's identity check fails and does not
        // touch the field again.
        crossfadeAnimator = null;
        animator.cancel();
    }

    private void resetStandbyPlayer() {
        if (standbyPlayer == null) {
            return;
        }

        // Fully resets the standby and then reloads a fresh copy of the loop item. When there is
        // no loop item, the standby is left empty.
        standbyPlayer.pause();
        standbyPlayer.stop();
        standbyPlayer.clearMediaItems();
        standbyPlayer.setVolume(0f);

        if (currentLoopItem != null) {
            standbyPlayer.setMediaItem(copyMediaItem(currentLoopItem));
            standbyPlayer.prepare();
        }
    }

    private void syncLoopItemFromActivePlayer() {
        // Takes whatever item the active player reports, so this yields null when the player is
        // empty.
        currentLoopItem = activePlayer == null
                ? null
                : copyMediaItem(activePlayer.getCurrentMediaItem());
    }

    /**
     * Reads back the slug, title and category from the item in the same fields where playTrack
     * stored them, with the category kept as the artist.
     */
    private void updateCurrentMetadataFromActivePlayer() {
        MediaItem mediaItem = activePlayer == null ? null : activePlayer.getCurrentMediaItem();
        currentMediaId = mediaItem == null ? null : mediaItem.mediaId;
        if (mediaItem == null) {
            currentTitle = null;
            currentCategory = null;
            return;
        }
        currentTitle = mediaItem.mediaMetadata.title == null ? null : mediaItem.mediaMetadata.title.toString();
        currentCategory = mediaItem.mediaMetadata.artist == null ? null : mediaItem.mediaMetadata.artist.toString();
    }

    private void updatePlaybackPresentation() {
        updateNotification();
        broadcastState();
    }

    private void ensureForeground() {
        // Called even when the service is already in the foreground; startForeground then only
        // replaces the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        foregroundStarted = true;
    }

    private void updateNotification() {
        // Without a track the notification is removed. The first update with a track starts the
        // foreground, and later updates post through NotificationManager.
        if (currentMediaId == null) {
            if (foregroundStarted) {
                stopForeground(true);
                foregroundStarted = false;
            }
            return;
        }

        Notification notification = buildNotification();
        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        // The subtitle uses the first available of the error message, the category and the app
        // subtitle.
        String title = currentTitle == null ? getString(R.string.app_name) : currentTitle;
        String subtitle = lastErrorMessage != null && !lastErrorMessage.isBlank()
                ? lastErrorMessage
                : currentCategory != null ? currentCategory : getString(R.string.app_subtitle);

        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                100,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(currentIsPlaying())
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(
                        android.R.drawable.ic_media_previous,
                        "Previous",
                        buildServicePendingIntent(ACTION_PREVIOUS, 201)
                )
                .addAction(
                        currentIsPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        currentIsPlaying() ? "Pause" : "Play",
                        buildServicePendingIntent(currentIsPlaying() ? ACTION_PAUSE : ACTION_RESUME, 202)
                )
                .addAction(
                        android.R.drawable.ic_media_next,
                        "Next",
                        buildServicePendingIntent(ACTION_NEXT, 203)
                )
                .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Stop",
                        buildServicePendingIntent(ACTION_STOP, 204)
                )
                .build();
    }

    private PendingIntent buildServicePendingIntent(String action, int requestCode) {
        // Each action button uses its own request code, 201 to 204, which the builder above passes
        // in.
        return PendingIntent.getService(
                this,
                requestCode,
                new Intent(this, PlaybackService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private boolean currentIsPlaying() {
        return activePlayer != null && activePlayer.isPlaying();
    }

    private void createNotificationChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Noism Playback",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Playback controls for Noism background audio");
        manager.createNotificationChannel(channel);
    }

    private void broadcastState() {
        // setPackage limits delivery to this app. The volume sent is the target, not the momentary
        // fade volume, and the category is not included.
        Intent intent = new Intent(ACTION_STATE_CHANGED)
                .setPackage(getPackageName())
                .putExtra(EXTRA_MEDIA_ID, currentMediaId)
                .putExtra(EXTRA_TITLE, currentTitle)
                .putExtra(EXTRA_IS_PLAYING, currentIsPlaying())
                .putExtra(EXTRA_PLAYBACK_STATE, activePlayer == null ? Player.STATE_IDLE : activePlayer.getPlaybackState())
                .putExtra(EXTRA_VOLUME, targetVolume)
                .putExtra(EXTRA_ERROR, lastErrorMessage);
        sendBroadcast(intent);
    }

    private static MediaItem copyMediaItem(@Nullable MediaItem mediaItem) {
        // Null-safe copy, so callers can pass getCurrentMediaItem() straight through.
        return mediaItem == null ? null : mediaItem.buildUpon().build();
    }
}
