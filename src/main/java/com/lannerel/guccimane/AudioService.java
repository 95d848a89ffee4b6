/*
 * Owns one MediaPlayer for the service's lifetime and plays the tracks of the current Playlist,
 * resetting and reloading the player for each track. Start commands arrive through onStartCommand
 * and funnel into play, pause and stop. The player's prepared, completion and error callbacks then
 * drive the state, which setState mirrors into the playlist and broadcasts. A play request naming
 * another list is parked in pendingPlaylistId until the static onPlaylistLoaded hook, reached
 * through instance, hands that list over on the main thread. Remote tracks play from the audio
 * cache file when one exists, and otherwise from the network.
 */
package com.lannerel.guccimane;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background with the platform's MediaPlayer. The screens bind it to
 * hand it their list and read its state, send it the play, pause, stop, previous and next
 * actions, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only setState changes the state; Preparing lasts from the call to prepareAsync until
     * onPrepared.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_START = "com.lannerel.guccimane.audio.action.START";
    static final String ACTION_PLAY = "com.lannerel.guccimane.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lannerel.guccimane.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lannerel.guccimane.audio.action.STOP";
    static final String ACTION_PREV = "com.lannerel.guccimane.audio.action.PREV";
    static final String ACTION_NEXT = "com.lannerel.guccimane.audio.action.NEXT";

    /**
     * Prefix for extra names. onStartCommand reads TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT with it, and the broadcasts carry the other names built from it.
     */
    private static final String EXTRA = "com.lannerel.guccimane.extra.";
    /**
     * Prefix of every broadcast action; the suffix names the event, as in STATE_CHANGED or ERROR.
     */
    private static final String BROADCAST = "com.lannerel.guccimane.broadcast.";

    /** The running service, reached by the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Where the play request stands in its list; the screens set it to 0 with every list. */
    public int startIndex;

    /**
     * Moves the static playlist callbacks onto the main thread, where onStartCommand and the
     * player's callbacks also use these fields.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next reset; getPosition, getDuration, seekTo and stop
     * check it before touching the player.
     */
    private boolean prepared;
    /**
     * Set when a different list arrives. The next play consumes it, choosing startIndex and not
     * resuming a paused track.
     */
    private boolean autoAdvance;
    /**
     * Id of a list awaited after a play request; cleared once that list is taken or its load
     * intent fails.
     */
    private String pendingPlaylistId;
    /**
     * Track index the waiting request asked for, with -1 meaning none. It is kept after use and
     * overwritten by the next request.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a list. A list other than the one it plays replaces it at once, and the
     * next play without a track index starts at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        // Compared by reference, so handing back the same object keeps autoAdvance and the list's
        // position, while an equal but new object counts as a new list.
        if (this.playlist != playlist) {
            autoAdvance = true;
        }
        this.playlist = playlist;
    }

    /**
     * When set, a play request without a track index starts at startIndex instead of the list's
     * current track.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public PlaybackState getState() {
        return state;
    }

    /** True while nothing is playing or paused, so a screen may start a track by itself. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track comes over the network rather than from a file here. */
    public boolean isStreaming() {
        // A remote track whose download is on disk counts as local, so this returns false even
        // though the item itself is a streaming kind.
        return currentItem != null && currentItem.isStreaming() && cachedPath(currentItem) == null;
    }

    /** The position in the current track in milliseconds, or -1 when none is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        if (!prepared || currentItem == null || currentItem.stream.isLive()) {
            return -1;
        }
        int duration = player.getDuration();
        // A zero or negative duration from the player is also reported as unknown.
        return duration > 0 ? duration : -1;
    }

    public String getTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int millis) {
        // Only a prepared player can seek; otherwise the request is dropped with no broadcast. The
        // broadcast carries the requested position, not one read back from the player.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A playlist manager loaded a list. If a play request waits for that list, the list is taken
     * and the request played.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted task keeps this service even if instance is
        // cleared before the task runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread when the task runs, so a newer request that has
                    // changed pendingPlaylistId in the meantime wins. Lists with a null id or
                    // another id are ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // When loaded is a different object from the list held, setPlaylist has
                        // just set autoAdvance, so a pending index of -1 starts at startIndex.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a list into the given one, which keeps its id. A play request
     * waiting for that list takes it, as it takes a loaded one; the service's own list is
     * replaced by the screen that shows it.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the static callbacks can find the service; onDestroy clears it again.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Example: with no TRACK_INDEX the index is -1, and with a PLAYLIST_ID equal to the
            // held list's id, play(-1) then resumes or continues that list.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A request naming a list other than the one held, or arriving before any list, waits
            // for that list; without a PLAYLIST_ID, playback always uses the held list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // moveToPrevious decides the new index, and play then loads whatever index the
                // list reports.
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL marks a skip by the user, unlike the TRACK_ENDED that onCompletion
                // passes.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky, so the system does not recreate a killed service just to deliver a null
        // intent; the null check above handles any such delivery anyway.
        return START_NOT_STICKY;
    }

    /**
     * Asks the list's playlist manager to load it; onPlaylistLoaded then plays the track.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a load intent the request still waits, and a later onPlaylistLoaded for the same
        // id plays it.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the id stops a later load of that list from starting playback that
                // nobody asked for.
                pendingPlaylistId = null;
                sendError(e.getMessage());
            }
        }
    }

    /**
     * Plays the track at index. Without an index, a paused track resumes, and otherwise the
     * list's current track plays (startIndex after a new list).
     */
    void play(int index) {
        // Nothing happens, not even a broadcast, unless there is a non-empty list.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // Resuming happens only for a paused player with no new list. The player keeps its
            // position, so no reset or prepare is needed.
            if (state == PlaybackState.Paused && !autoAdvance) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            // Example: with autoAdvance false, current index 3 and startIndex 0, max gives 3; with
            // no current track (-1) it gives 0. With autoAdvance set, startIndex wins outright.
            index = autoAdvance ? startIndex : Math.max(playlist.getCurrentIndex(), startIndex);
        }
        // Cleared before the lookup, so one new list affects just one play, even when the index
        // turns out to be invalid.
        autoAdvance = false;
        AudioItem item = playlist.getItem(index);
        // An index outside the list yields null, and the request is dropped, leaving the current
        // track and state as they were.
        if (item == null) {
            return;
        }
        // The list moves to the new index before loading, so this stays its current track even if
        // loading fails below.
        playlist.setCurrentIndex(index);
        currentItem = item;
        prepared = false;
        // Returns the player to the idle state that setDataSource requires, whatever the previous
        // track was doing.
        player.reset();
        try {
            String cached = cachedPath(item);
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and url "a.mp3" give "music/a.mp3"; with no folder, the
                // url alone is the asset path.
                String path = (folder != null && !folder.isEmpty()) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                player.setDataSource(item.url);
            }
            // The broadcasts go out before prepareAsync, and the player starts only later, in
            // onPrepared.
            setState(PlaybackState.Preparing);
            Intent nowPlayingIntent = broadcast("NOW_PLAYING_TEXT_CHANGED");
            nowPlayingIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle());
            broadcastManager.sendBroadcast(nowPlayingIntent);
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            player.reset();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.unable_to_play, item.title));
        }
    }

    /** The downloaded file of a remote item, or null when it has none. */
    private String cachedPath(AudioItem item) {
        if (!item.isDownloadable()) {
            return null;
        }
        // The cache registered under this filename is asked about the item's url as its key; if no
        // cache is registered, no file is used.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.url)) {
            String path = cache.getPath(item.url);
            // The file must still exist on disk, so a deleted download falls back to streaming.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing anything but a playing track is ignored, including a track that is still
        // preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            // player.stop() is called only after onPrepared; a player that is still preparing is
            // brought back by reset alone.
            if (prepared) {
                player.stop();
            }
            player.reset();
            prepared = false;
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback always starts as soon as preparing ends; there is no state that is prepared but
        // paused.
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the list moves on as its repeat mode says; with nothing to play next
     * the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            if (playlist.getCurrentIndex() != -1) {
                play(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called afterwards. what and extra are the player's codes and appear in the message as
        // given.
        prepared = false;
        player.reset();
        setState(PlaybackState.Stopped);
        sendError(getTitle() + " (" + what + ", " + extra + ")");
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is also stored on the list, so it goes along with the list object to
            // whoever holds it.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers' IntentFilters must include CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        // Cleared only by this service, in case a newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        // Releasing frees the player, so the service must not use player after this point.
        player.release();
        super.onDestroy();
    }
}
