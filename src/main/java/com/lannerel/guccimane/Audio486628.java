/*
 * Shows one playlist of audio tracks in a list and drives playback through a bound AudioService,
 * with a transport bar of play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is either built from resource arrays on the UI thread or loaded and expanded by the
 * playlist manager service. That service reports back by local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves the playlist, cancels the cache check, unbinds and unregisters, so
 * the service fields are only reliable between those two calls. A per-track context menu offers
 * track info, saving as ringtone, notification or alarm sound after permission steps, sharing, and
 * cache actions. Shuffle and repeat modes are stored in shared preferences and applied to both
 * this screen's playlist and the service's.
 */
package com.lannerel.guccimane;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's listener for row
 * clicks and per-row context menus, so all user input arrives through this one class.
 */
public class Audio486628 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AdapterItemListener, AudioListAdapter.AdapterDataListener {

    private static boolean sInitialFlag = true;
    /**
     * Static, so it is shared by every instance of this screen; isHelperEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.AppHelper sDialogHelper = new AndromoActivity.AppHelper();

    // Views
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to save and restore the scroll position, by first
     * completely visible row, through saveListScroll and restoreListScroll.
     */
    protected LinearLayoutManager layoutManager;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is showing, restored in onCreate, and reapplied by
     * a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the loading dialog is shown, read when
     * onPrepareDialog starts the fetch, and cleared when a result arrives or the loading dialog is
     * cancelled; it is saved as a parcelable so a recreated screen still knows about the fetch.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running for the track info dialog, so the loading dialog's cancel
     * listener and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Url of the last live stream whose fetch returned nothing. A live item with the same url
     * skips the network fetch and shows empty stream info at once; it is written from the fetch
     * listener and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. onPrepareDialog fills the dialog
     * only while it is set, and onCreate uses it to ask for a fresh playlist load with a zero
     * maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever refresh is not
     * offered; the spinner methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the menu item exists, so onCreateOptionsMenu can
     * start it once the item is there. It is saved across recreation for the same reason.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;

    /*
     * Colors and status
     */
    private int primaryColorBackground;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Several places compare it with the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;

    /*
     * Required parameters
     */
    private Playlist playlist;      // The playlist to display
    private boolean refreshNeeded;  // Show the refresh option in the options menu
    private boolean playlistExpandable;  // It's OK to expand the playlist from its source
    private boolean startAtFirstTrack;        // Start playing the first track in the playlist
    /**
     * Cleared to -1 once used, by onServiceConnected or refreshPlaylistList, whichever first runs
     * with both a playlist and a service.
     */
    private int autoPlayTrack = -1;      // If non-negative AND the playlist's same as service's, auto-play
    /**
     * A new task is started on every cache service connect; onStop cancels and clears it.
     */
    private CacheCheckTask cacheTask;

    /*
     * Music playback
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Taken from the binder on connect. It is null before the first connect and after onDestroy,
     * so almost every use is guarded by a null check.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Null while the cache service is not connected; cache actions then fall back to starting
     * AudioCacheService with an intent that carries the same data.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The view fields are looked up lazily by their setters. onStop nulls trackTitleView and
     * seekBar, and playTrackAt nulls trackTitleView so refreshPlaybackUi rewrites the title for
     * the new track.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app label resource, which the share fallbacks use to name the
     * app.
     */
    int appLabelRes = -1;


    // Context menu options
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_LOADING_ID = 3;

    // Options menu IDs
    private static final int OPTIONS_MENU_CURRENT_TRACK = R.id.goto_current_track;
    private static final int OPTIONS_MENU_REFRESH = R.id.refresh;
    private static final int OPTIONS_MENU_STOP = R.id.stop;
    private static final int OPTIONS_MENU_SHUFFLE_MODE = R.id.shuffle_mode;
    private static final int OPTIONS_MENU_SHUFFLE_OFF = R.id.shuffle_mode_off;
    private static final int OPTIONS_MENU_SHUFFLE_ON = R.id.shuffle_mode_on;
    private static final int OPTIONS_MENU_REPEAT_MODE = R.id.repeat_mode;
    private static final int OPTIONS_MENU_REPEAT_OFF = R.id.repeat_mode_off;
    private static final int OPTIONS_MENU_REPEAT_SINGLE = R.id.repeat_mode_single;
    private static final int OPTIONS_MENU_REPEAT_ALL = R.id.repeat_mode_all;
    private static final int OPTIONS_MENU_SHARE = R.id.share;

    // Context menu IDs
    private static final int CONTEXT_MENU_STOP = CacheMenu.STOP;
    private static final int CONTEXT_MENU_PAUSE = CacheMenu.PAUSE;
    private static final int CONTEXT_MENU_START_OVER = CacheMenu.START_OVER;
    private static final int CONTEXT_MENU_CACHE_PLAY = CacheMenu.DOWNLOAD_AND_PLAY;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = CacheMenu.DOWNLOAD;
    private static final int CONTEXT_MENU_CACHE_CANCEL = CacheMenu.CANCEL_DOWNLOAD;
    private static final int CONTEXT_MENU_CACHE_DELETE = CacheMenu.DELETE_DOWNLOAD;

    // Configurable options
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set just before bindService and serviceBound on connect. onStart binds
     * only when both are false, and onStop unbinds when either is true, so a bind still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the share option; checked both when the menu is
     * built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Pending permission request
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;

    // Miscellaneous
    private Toast toast = null;
    /**
     * Toggled by each blink tick, giving alternate visible and invisible states of the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds this activity, the main thread, and used to post dialog
     * work from task callbacks.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * On connect it reads the service from the binder, refreshes the controls, starts blinking if
     * this list is paused in the service, reconciles the service's playlist with this one, then
     * honours a pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds a reference to the service that get() may return as null, which the
            // checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            // Runs before the playlist sync below, so the controls first reflect the service's
            // state as it was on connect.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Set the service's playlist
            if (playlist != null && audioService != null) {
                Playlist servicesPlaylist = audioService.getPlaylist();
                // An empty service gets this screen's list, starting at index 0 with auto-advance
                // off.
                if (servicesPlaylist == null || servicesPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.matches(servicesPlaylist)) {
                    playlist = servicesPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoAdvance(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicesPlaylist);
                    }
                } // else let the user see the playlist choose to start playback (or not)

                // A requested track takes precedence over starting at the first track, and both
                // requests are cleared once used. Example: launched with AutoPlayTrack 3, the
                // service plays index 3 and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                } else if (startAtFirstTrack) {
                    playTrackAt(0);
                    startAtFirstTrack = false;
                }
            }

            // Refreshes the indicators now that a service can supply default modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the service to the shared cache file, merges in this screen's older
     * cache file, then starts a CacheCheckTask to reconcile cache entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;
            // Set the current file and merge any old cache file contents into the new one
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio486628_cache.dat");

            // The task reads its activity field from the background thread, so the field must be
            // set before execute.
            cacheTask = new CacheCheckTask();
            cacheTask.activity = Audio486628.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    private CacheService pendingTask;

    /**
     * Each tick flips the current-time view between visible and invisible; startBlinking and
     * stopBlinking start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every 1000
     * ms while audio is playing; it stops rescheduling when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Sanity checks
            if (audioService != null && seekBar != null) {
                int current = audioService.getPosition();
                // A position of -1 means the service has none; the seek bar clamps -1 to its
                // minimum and the text shows 0:00.
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormat.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted to the seek bar view; once onStop nulls the field, a pending run
                    // finds it null and does nothing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*========================================================================================
     * AndromoActivity Overrides
     *========================================================================================*/

    @Override
    protected final String getActivityTypeName() {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The helper is asked with the key "none".
        return sDialogHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio486628_activity_title);
    }

    @Override
    protected final void applyToolbarColors(int actionBarColor, int menuItemColor) {
        // -1 means no background color was supplied. The current color is kept.
        if (actionBarColor != -1) {
            primaryColorBackground = actionBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(primaryColorBackground);
            }
        }
        // Theme colors are applied even when no background color is given.
        applyThemeColors(menuItemColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the activity class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void showAds() {
        super.showAds();
        // Ads are attached to the content ad layout after the base class shows its own.
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*========================================================================================
     * AdapterItemListener (RecyclerView) Overrides
     *========================================================================================*/

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventPrefix();
        getString(R.string.Audio486628_activity_title);
    }

    /**
     * Entries use the action as group id and the row position as item id, which
     * onContextItemSelected reads back. A row whose item is null still gets the sound, share and
     * cache entries under a generic title.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasItem(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, as checked by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }

            // Tells CacheMenu whether this row is the service's current track and whether it is
            // playing, so the entries can depend on the row's playback state.
            boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            CacheMenu.addEntries(menu, position, item, audioCacheService, current, current && audioService.isPlaying());
        }
    }

    /*========================================================================================
     * OnClickListener Overrides
     *========================================================================================*/

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service and sends its current index, or 0 with
                    // no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lannerel.guccimane.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio486628_activity_title);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When this list is the service's, the service moves back; otherwise only the
                // highlighted index moves and nothing plays.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Same split as previous: the service advances its own list, else the local list
                // advances with a manual reason and the rows redraw.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /*========================================================================================
     * OnContextItemSelected Overrides
     *========================================================================================*/

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a row position, so the base class handles it.
        int itemId = item.getItemId();
        Intent intent;

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // groupId selects the action and itemId is the track position, as set in
        // onCreateContextMenu. Group ids 1 to 19 must stay distinct from each other.
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the row is the service's current track in this same
                // list; other rows are ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoAdvance(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoAdvance(false);
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_START_OVER:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs the
                    // cache service. The rows redraw only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);

                        // If the service is using the cache, reset it to 0 as well
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        pendingItem = item2;
                        // Showing the loading dialog triggers onPrepareDialog, which starts the
                        // fetch for pendingItem.
                        showDialog(DIALOG_LOADING_ID);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE_ID:
                if (ringtoneMenuEnabled) {
                    // On Android 6.0 and later, system settings write access must be granted
                    // first; ensureWriteSettingsPermission sends the user to the system screen and
                    // onActivityResult continues to the storage step. Both paths end in
                    // saveAsSound.
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_RINGTONE_ID, itemId);
                    } else {
                        ensureWriteSettingsPermission(CONTEXT_MENU_RINGTONE_ID, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_NOTIFICATION_ID, itemId);
                    } else {
                        ensureWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_ID, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_ALARM_ID, itemId);
                    } else {
                        ensureWriteSettingsPermission(CONTEXT_MENU_ALARM_ID, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE_ID:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String listeningTo = getListeningToText(item2);
                            // An empty text falls back to a message built from the app name.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_PLAY:
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Only downloadable, non-live items can be downloaded for playback.
                    if (item2 != null && item2.isDownloadable() && !item2.stream.isLive()) {
                        // Each pending intent gets its own request code so it does not reuse
                        // another one built from an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        // Built to be fired later through the pending intent. It carries the track
                        // index, the playlist id, the manager's key prefix, the title when
                        // non-empty, and a pending intent that loads the saved playlist file.
                        Intent playIntent = new Intent("com.lannerel.guccimane.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.lannerel.guccimane.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lannerel.guccimane.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lannerel.guccimane.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486628_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lannerel.guccimane.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio486628_PlaylistManager.buildLoadIntent(this,
                                "Audio486628_playlist.json");
                        playIntent.putExtra("com.lannerel.guccimane.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service connected the download is requested directly;
                            // otherwise the service is started with the url, the autoplay flag and
                            // the autoplay pending intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.lannerel.guccimane.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lannerel.guccimane.extra.FROM_URI", item2.url);
                                intent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY", true);
                                intent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio486628_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    // Plain download with autoplay off, by the same direct or intent route as
                    // above.
                    if (item2 != null && item2.isDownloadable() && !item2.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url);
                        } else {
                            intent = new Intent("com.lannerel.guccimane.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lannerel.guccimane.extra.FROM_URI", item2.url);
                            intent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_CANCEL:
                // Cancelling needs a connected cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;

            case CacheMenu.PLAY:
            case 15:
                // Both play the selected track
                playTrackAt(itemId);
                getEventPrefix();
                getString(R.string.Audio486628_activity_title);
                break;

            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        // Deletes the cached copy directly, or through a DELETE intent when the
                        // cache service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.url);
                        } else {
                            intent = new Intent("com.lannerel.guccimane.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lannerel.guccimane.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled case reports the item as consumed, even when its guards did nothing.
        return true;
    }

    /**
     * Request codes are the context menu ids passed by ensureStoragePermission. Only the first
     * result is checked, since one permission is requested, and the pending fields are cleared
     * afterwards in every case, the default branch included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_ID: // Audio
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_ID: // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM_ID: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    /*========================================================================================
     * Activity Overrides
     *========================================================================================*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The grant is re-checked directly rather than read from the result.
            case 50: // Request code used in ensureWriteSettingsPermission
                if (canWriteSettings()) {
                    // Permission is granted; continue the tasks
                    // Make sure a pending request is set
                    if (pendingRequestType != -1 && pendingItemPosition != -1) {
                        // Continues the saved request to the storage permission step with the
                        // stored type and track position.
                        ensureStoragePermission(pendingRequestType, pendingItemPosition);
                    }
                } else {
                    // Permission is denied; no functionality that requires this permission will be possible
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        // The base class is called for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved state, then gets the playlist by one of three
     * routes: wait for the manager if it is busy, ask it to load the stored list, or build the
     * list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here so the receivers registered in onStart have a manager to use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the action bar
        setupActivity(R.string.Audio486628_activity_title);

        // Inflates the transport controls into the stub; the buttons below are looked up only
        // after this.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // Must set an inflated ID so the view stub doesn't disappear (and
            // take the inflated view with it) upon inflation
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields may already hold views from lazy lookups, so they are found only when still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list its size does not depend on adapter content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet resolved.
        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getAppLabelRes(this);
        }

        // True when a track info fetch was under way at save time; it only changes the maximum age
        // passed to loadPlaylist below.
        boolean firstTrackInfoAttempt = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                firstTrackInfoAttempt = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play. The value is used on service connect or when the list is
            // refreshed. A recreated screen does not read it again, so a rotation does not start
            // the track over.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so the requested track from the intent is the only auto-start
        // request here.
        startAtFirstTrack = false;

        /*
         * Get the playlist (and if necessary, expand it)
         */
        if (Audio486628_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isStored(this,
                        R.array.Audio486628_track_types,
                        R.array.Audio486628_track_files);
            }
            if (Audio486628_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // A stored playlist is loaded through the manager, with the refresh option offered;
            // otherwise the list is built from the resource arrays on the UI thread.
            playlistExpandable = Playlist.isStored(this,
                    R.array.Audio486628_track_types,
                    R.array.Audio486628_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes 0 instead of one day when a track info dialog was showing or being
                // fetched.
                loadPlaylist(firstTrackInfoAttempt || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist from the resources on the UI thread
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio486628/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio486628_track_files,
                        R.array.Audio486628_track_titles,
                        R.array.Audio486628_track_descriptions,
                        R.array.Audio486628_track_types);
                // The expander gets the same path, origin, modes and class-name id as
                // expandPlaylist uses, so both routes describe the same list.
                resourceExpander.origin = Playlist.Origin.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                // Attaches the adapter and applies any pending auto-play once the list exists.
                refreshPlaylistList();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are also attached in showAds.
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display can be null, in which case the stored rotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors resolve the accent from the toolbar theme; it runs
        // after the controls are inflated so the tints reach them.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Cleared on OK or cancel, so onSaveInstanceState stores false and
                                // a recreated screen does not fill the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_LOADING_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling stops the running fetch, drops the pending item and removes the
                // dialog so the next showDialog creates a fresh one. With no task running, the
                // cancel does nothing further.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(OPTIONS_MENU_SHARE);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(OPTIONS_MENU_SHARE);
        }

        // Show/enable refresh option as needed
        if (refreshNeeded) {
            // The refresh item is kept so the spinner can use it, and a spinner requested earlier
            // starts now.
            refreshMenuItem = menu.findItem(OPTIONS_MENU_REFRESH);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(OPTIONS_MENU_REFRESH);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case OPTIONS_MENU_REFRESH:
                // Saves the scroll position first, since refreshPlaylistList restores it when the
                // expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio486628_activity_title);
                break;

            case OPTIONS_MENU_CURRENT_TRACK:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case OPTIONS_MENU_STOP:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case OPTIONS_MENU_SHUFFLE_OFF:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case OPTIONS_MENU_SHUFFLE_ON:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case OPTIONS_MENU_REPEAT_OFF:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case OPTIONS_MENU_REPEAT_SINGLE:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case OPTIONS_MENU_REPEAT_ALL:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case OPTIONS_MENU_SHARE:
                // Create a share intent for the current track
                String listeningTo = "";

                // Check current playback state
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getTitle();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, text);
                        }
                    }

                    // Also show the streamed address if we're streaming
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreaming()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share what would be played when the user hits Play--don't start playback
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = getListeningToText(currentItem);
                }
                // Example: nothing prepared and no current index gives the app-name message.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                // Always starts a share with at least the app-name fallback text.
                startActivity(intent);
                break;

            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Set the track/shoutcast info on the dialog
        if (id == DIALOG_TRACK_INFO_ID) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                        getString(R.string.track_has_no_title) : trackInfoTitle;
                titleText.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView streaminfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (streaminfoText != null) {
                    streaminfoText.setText(trackInfoShoutcast);
                    streaminfoText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (streaminfoText != null) {
                    streaminfoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOADING_ID) {
            // Kick off an AsyncTask to load the track info
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isDifferentFromLastBadHtml(item.url)) {
                        // Try to get Shoutcast or Icecast info via HTTP
                        pendingItem = item;
                        MetadataTask.Listener tiListener = new MetadataTask.Listener() {
                            @Override
                            public void gotInfo(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void gotNothing() {
                                // Remembering the url makes the next request for this stream skip
                                // the fetch.
                                lastBadHtml = item.url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            @Override
                            public void gotError(String message) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_ID);
                                    }
                                });
                            }
                        };
                        ShoutcastInfoTask remoteLoader = new ShoutcastInfoTask(tiListener);
                        metadataTask = remoteLoader;
                        remoteLoader.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataTask.Listener tiListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadata(AudioItem tags) {
                            // The file's tags are shown with the item's title and description.
                            metadataTask = null;
                            pendingItem = null;
                            new Audio486628_TrackTagsListener(Audio486628.this, item).onMetadata(tags);
                        }

                        @Override
                        public void gotInfo(ShoutcastInfo result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void gotNothing() {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        @Override
                        public void gotError(String message) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_ID);
                                }
                            });
                        }
                    };

                    if (item.isAsset()) {
                        // Read the info from the asset file
                        AssetInfoLoader assetLoader = new AssetInfoLoader(tiListener);
                        metadataTask = assetLoader;
                        try {
                            String uri = item.url;
                            // A list still loading after a rotation has this screen's folder.
                            String folder = playlist != null ? playlist.folder : "Audio486628/playlist_1";
                            // Example: folder "Audio486628/playlist_1" and uri "a.mp3" give
                            // "Audio486628/playlist_1/a.mp3"; an empty or null folder leaves the
                            // uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetLoader.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(tiListener);
                        metadataTask = streamTask;
                        streamTask.execute(item.url);
                    }
                }
            } else {
                // No pending item to show info about
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(OPTIONS_MENU_SHUFFLE_MODE);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int trackingId = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        OPTIONS_MENU_SHUFFLE_OFF : OPTIONS_MENU_SHUFFLE_ON;
                MenuItem currentModeMenuItem = subMenu.findItem(trackingId);
                if (currentModeMenuItem != null) {
                    currentModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(OPTIONS_MENU_REPEAT_MODE);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int trackingId = OPTIONS_MENU_REPEAT_OFF;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        trackingId = OPTIONS_MENU_REPEAT_SINGLE;
                        break;
                    case ALL_TRACKS:
                        trackingId = OPTIONS_MENU_REPEAT_ALL;
                        break;
                    default:
                        break;
                }
                MenuItem currentRepeatItem = subMenu.findItem(trackingId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio486628_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to our audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connect does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.lannerel.guccimane.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, and onStop unbinds it on every stop.
        bindService(new Intent("com.lannerel.guccimane.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.guccimane.broadcast.STATE_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.guccimane.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lannerel.guccimane.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Reset the UI
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Make sure the PlaylistManager service has the current playlist
        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding.
            boolean managerBusy = Audio486628_PlaylistManager.isSavingOrExpanding(this);
            if (!managerBusy) {
                savePlaylistToService();
            }
        }
        // Cancel any existing cache check task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from our audio service
        if (serviceBound || serviceBinding) {
            // A bind still pending is released too.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Bound in every onStart, connected or not.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Null-out stale references. The blinking stops with the screen, and onServiceConnected
        // starts it again while paused.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /*========================================================================================
     * Private Methods
     *========================================================================================*/

    private void applyThemeColors(int foregroundColor) {
        // Update title bar text, background, and controls

        // First get the element colors from the theme
        // -1 means no accent was given, so the accent is resolved from the toolbar theme. The
        // inactive color defaults to the active one unless the theme provides one.
        if (foregroundColor == -1) {
            int resid = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                resid = ThemeUtils.resolveTheme(this, resid);   // Get built-in theme resource
                activeColor = ThemeUtils.contrastColor(resid);
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        int resid = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            resid = ThemeUtils.resolveTheme(this, resid);   // Get built-in theme resource
            // contrastColor takes the active color as its default.
            inactiveColor = ThemeUtils.contrastColor(resid, activeColor);
        }

        // Music controls
        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        control = (ImageView) findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate settings-write grant, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request first, then acts at once if storage writing is already granted. Otherwise
     * it requests the permission with the request type as request code, after an explanation
     * dialog when the system says one should be shown; onRequestPermissionsResult finishes the
     * work.
     */
    private void ensureStoragePermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio486628.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio486628.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted; perform the requested task
            switch (requestType) {
                case CONTEXT_MENU_RINGTONE_ID: // Audio
                    saveAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_ID: // Notification
                    saveAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_ID: // Alarm
                    saveAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending items
            pendingRequestType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Always explains first; OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult checks, and Cancel or dismissal clears the pending
     * request.
     */
    private void ensureWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingItemPosition = position;

        // Show an explanation to the user *asynchronously*
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lannerel.guccimane"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    private static String getEventPrefix() {
        // Lower-cases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isStorageMounted() {
        // Storage counts as available only in the mounted state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the manager a template playlist through its static setter, then asks it to expand that
     * list from the resource arrays and save the result to the playlist file. The spinner runs
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lannerel.guccimane.Audio486628.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio486628_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio486628/playlist_1";
        expander.origin = Playlist.Origin.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();
        Audio486628_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486628_track_files);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486628_track_titles);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486628_track_descriptions);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486628_track_types);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILENAME", "Audio486628_playlist.json");
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long allowableAgeMillis) {
        // Ask the service to load the playlist
        Intent intent = new Intent("com.lannerel.guccimane.Audio486628.PlaylistManager.action.LOAD",
                null,
                this,
                Audio486628_PlaylistManager.class);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILENAME", "Audio486628_playlist.json");
        // Example: DateUtils.DAY_IN_MILLIS allows a saved file up to one day old.
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. A pending request starts playback only if the service is stopped, or paused
     * on a different list. Example: autoPlayTrack 2 with the service paused on this same list
     * plays nothing, but the request is still cleared.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio486628));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(p);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startAtFirstTrack) {
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(p);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With no request pending, nothing else changes.
                return;
            }
            startAtFirstTrack = false;
        }
    }

    /**
     * Moves the current index, then looks up the item through the adapter, so nothing plays before
     * the adapter exists or for a position it has no item for. The service gets this list and a
     * play intent for the position.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lannerel.guccimane.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // If the service is not bound yet, it binds with the same intent and the UI
                // refresh waits for onServiceConnected.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();    // Let the UI know what's playing now
            }
        }
    }

    /**
     * When this list is the service's, the seek bar is enabled and set from the service's duration
     * and position, with progress updates scheduled while playing. Otherwise every control returns
     * to the idle state and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Initialize seek bar and corresponding listeners
        if (seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was cleared, no text is stored, or
                    // it shows the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int current = audioService.getPosition();
                    String currentTimeText;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTimeText = TimeFormat.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. A user drag seeks the service only for
                // this list, but the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes it and the time text.
     */
    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Show a dialog asking the user whether they want to do something
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener is used for OK and Cancel, so callers tell them apart by the which
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Checks in order for mounted storage, a playlist, an item at the position, a non-live stream,
     * and telephony when a ringtone is wanted, with a toast for each failure. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void saveAsSound(int position, int type) {
        boolean externalStorageMounted = isStorageMounted();
        if (externalStorageMounted) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem foundItem = null;
                if (playlist.hasItem(position)) {
                    foundItem = playlist.getItem(position);
                }
                if (foundItem != null) {
                    if (!foundItem.stream.isLive()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lannerel.guccimane.SetRingtoneService.AUDIO_ITEM", foundItem);
                            intent.putExtra("com.lannerel.guccimane.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lannerel.guccimane.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {    // Bad position or couldn't get item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used by the context menu are accepted; any other
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Ringtones can't be set on devices without telephony
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no telephony manager counts as having telephony; only a phone type of NONE
        // counts as lacking it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands over the playlist through the manager's static setter, then asks it to save to the
     * playlist file.
     */
    private void savePlaylistToService() {
        // Tell the saver service to save this playlist
        Intent intent = new Intent("com.lannerel.guccimane.Audio486628.PlaylistManager.action.SAVE",
                null,
                this,
                Audio486628_PlaylistManager.class);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILENAME", "Audio486628_playlist.json");
        Audio486628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A null uri gives false; otherwise true unless the uri equals the last one that gave nothing.
     * Example: with lastBadHtml null, any non-null uri gives true.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        if (uri != null) {
            String last = lastBadHtml;
            if (!uri.equals(last)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCachedFileAvailable(String filename) {
        // True only with a connected cache service, a non-empty name, and a file at the path the
        // service reports.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * May be called from task callbacks; the task and pending item are cleared at once, and the
     * dialog work is posted to the main thread. It swaps the loading dialog for the track info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_ID);
                    // Empty info is compared by reference with ShoutcastInfo.empty(). Real info
                    // adds the stream description after a blank line under the title and builds
                    // five lines: online status, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(R.string.metadata_status_offline);
                        if (shoutcastInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        trackInfoShoutcast = status + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no tag data, so the artist, album and year sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    isDifferentFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Shows exactly one of play or pause. Play state counts only when this list is the service's,
     * so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                // If we're already playing, the play button doesn't make sense
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // If we're not playing, a pause button doesn't make sense
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when no title view is found, so the text can be saved and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the service to a newly loaded list. If the service holds a different list that does
     * not match the new one, it returns without changing anything. Otherwise it carries the
     * service's current track into the new list, by index when that index still points at the
     * current item, else by item and then by url, and copies the playback state.
     */
    private void updatePlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A position not in the new list, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.hasItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the mode on this screen's list and shuffles it, then sets it on the service's list,
     * shuffling that too only when it is a different list. The mode name is saved under
     * PLAYLIST_MODE; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle if needed
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {     // Shuffle service playlist if it and the UI list are different lists
                    if (!servicePlaylist.isSameList(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {    // UI playlist isn't loaded yet, so shuffle the service's playlist
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter and this list through its field, then the
     * icon and the saved REPEAT_MODE value follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes both indicators from the resolved current modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Shuffle on changes only the tint and keeps the current drawable; other modes reset
            // the drawable and use the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK uses its own drawable; ALL_TRACKS keeps the plain repeat drawable with the
            // active tint, and OFF uses the inactive tint.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // A private preferences file for the mode settings, separate from the per-activity
        // preferences used for scroll state.
        return getSharedPreferences("com.lannerel.guccimane.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // With no stored value the SEQUENTIAL name is used. A stored string that is not a
            // constant name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // Same scheme as the shuffle mode, with OFF as the default name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The saved preference comes first, then this list's mode, then the service's default,
        // then SEQUENTIAL; the later fallbacks are used only when no preferences are returned.
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        return result != null ?
                result :
                playlist != null ?
                        playlist.shuffleMode :
                        audioService != null ?
                                audioService.getDefaultShuffleMode() :
                                Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // Same order as currentShuffleMode, ending with OFF.
        Playlist.RepeatMode result = loadSavedRepeatMode();
        return result != null ?
                result :
                playlist != null ?
                        playlist.repeatMode :
                        audioService != null ?
                                audioService.getDefaultRepeatMode() :
                                Playlist.RepeatMode.OFF;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListScroll() {
        // getPreferences is private to this activity; with nothing saved the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        // With no completely visible row the position is saved as 0. The playback state and
        // current track are written alongside.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Make the current time blink
    private void startBlinking() {
        // The timer toggles the current-time view until stopBlinking.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stop the blinking and leave the current time visible
    private void stopBlinking() {
        // Stops only when the time view is known, and leaves it visible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, start the progress once the item is ready
        boolean startWhenReady = true;
        // Without a menu item yet, progressWhenReady makes onCreateOptionsMenu start the spinner
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        // Also clears any pending start so a later menu build does not show the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever this screen's list matches the service's, whether or not audio is playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private String getListeningToText(AudioItem item) {
        // Uses the title plus whichever of artist, album and year are present in parentheses, then
        // the url for streams; an item with no title uses its url. Example: title "Song", artist
        // "A", year "1999" gives "Song (A, 1999)", wrapped in the listening_to string. A null item
        // wraps an empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            } else {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isStreaming()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /*========================================================================================
     * Inner Classes
     *========================================================================================*/

    final class CacheCheckTask extends AsyncTask<Object, Integer, Boolean> {

        /* package */ Audio486628 activity;

        /**
         * Nothing needs undoing on cancel, since onPostExecute is not called for a cancelled task.
         */
        @Override
        protected void onCancelled() {}

        @Override
        protected Boolean doInBackground(Object... unusedValues) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkUtils.isWifi();
                boolean onNetwork = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The checks below also require playing, so a row is treated as current only
                    // when this list is the service's.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean currentMatch = item.isSameItem(currentItem);
                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepOffline) {
                                if (!(onWifi && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                    activity.audioCacheService.setItemComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // A queued entry starts downloading when any network is available; a
                            // playing or streaming entry that is no longer the current track
                            // becomes STOPPED.
                            if (onNetwork && status == CacheItem.Status.QUEUED) {
                                // Start the item's download
                                if (item.isDownloadable() && !item.stream.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playing || !currentMatch)) {
                                // Item no longer playing
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's cache status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playing && currentMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the offline and downloaded checks apply; entries in
                    // any other state are skipped.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.keepOffline) {
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemComplete(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                    activity.audioCacheService.setItemComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless this list is the service's. State changes update the buttons,
     * title, seek bar and blinking, then redraw the rows; position, now-playing text and error
     * broadcasts update single controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isPlaying = isCurrentPlaylistPlaying();
            if (!isPlaying) {
                return;     // Bail if we're not currently playing
            }

            if ("com.lannerel.guccimane.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lannerel.guccimane.extra.STATE");
                intent.getIntExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a null or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared to "" on stop unless it is already null or the
                        // no_track placeholder.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();   // Set the seek bar progress and playing time
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows redraw after every state change so each row's playback state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lannerel.guccimane.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lannerel.guccimane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.lannerel.guccimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lannerel.guccimane.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, new text is replaced by "", so a stop leaves the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.lannerel.guccimane.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.lannerel.guccimane.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lannerel.guccimane.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both the ringtone-set and error broadcasts are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.guccimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.lannerel.guccimane.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. A loaded or expanded list takes the saved modes,
     * is synced with the service, and drives the list, icons and service. A loaded list is also
     * saved back and refreshes the controls. A not-loaded result starts an expand, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's list with
                // the old one: the service is moved to the new list if it had none or held a
                // matching one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio486628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    savePlaylistToService();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();   // Service will also expand the playlist

            } else if ("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Audio486628_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager delivered no list.
                stopRefreshSpinner();

            } else if ("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lannerel.guccimane.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

}
