/*
 * Shows a list of audio tracks above a player bar with play, pause, previous, next, shuffle,
 * repeat and a seek bar. Playback is delegated to a bound AudioService and downloads to a bound
 * AudioCacheService. The track list comes either from resource arrays or from
 * Audio486609_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through local broadcasts that PlaylistManagerReceiver turns into a new list, synced with
 * the service's list and pushed into the adapter. onStart binds both services and registers three
 * receivers, and onStop saves the list, unbinds and unregisters them, so most state is only live
 * between those calls. Long-pressing a row offers ringtone, notification and alarm settings behind
 * a chain of permission checks, sharing, cache actions and a track info dialog filled by
 * asynchronous metadata tasks.
 */
package com.lannerel.guccimane;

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
 * Receives player-bar button clicks through onClick, and row taps and context-menu creation
 * through the adapter listener interfaces, which pass the row position directly instead of a view.
 */
public class Audio486609 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.AdapterItemListener,
        AudioListAdapter.AdapterDataListener
{
    ///////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////

    private static boolean ZOOMABLE_ALBUM_ART = true;
    /**
     * Shared by every instance of this screen; isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.AppHelper appHelper = new AndromoActivity.AppHelper();

    /**
     * -1 means the label resource has not been looked up yet; onCreate resolves it once, and the
     * share actions use it to build a fallback text naming the app.
     */
    int appLabelRes = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The pair below carries a context-menu choice (group 1, 2 or 3, and a list position) across
     * the confirm dialog, the system permission prompt and the write-settings screen. -1 in either
     * field means nothing is pending. The type also serves as the requestPermissions request code,
     * so onRequestPermissionsResult can switch on it.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    // Colors
    private int primaryColor = 0xdfffffff;
    /**
     * Set only when applyToolbarColors receives a real action bar color, and painted behind the
     * player bar.
     */
    private int primaryColorBackground;
    private int accentColor = 0xdfffffff;


    // Service
    private AudioService service;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect. bindRequested is set as
     * soon as bindService is called, so a second onStart or playTrack does not bind again before
     * the connection arrives. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Listens for AudioService state, position, now-playing text, track and error broadcasts;
     * created and registered in onStart and dropped in onStop.
     */
    private AudioServiceReceiver receiver;

    // Track
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The ringtone receiver and the playlist receiver follow the same lifecycle: created and
     * registered in onStart only while null, unregistered and set back to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Options
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuOption = true;

    /**
     * Flipped by each tick of titleBlinker to alternate the current-time text between shown and
     * hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that builds the activity. Metadata
     * callbacks use it to run dialog changes on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Mirrors the last text handed to setTrackTitle, even when the title view is missing. It is
     * saved in the instance state and compared with the no_track string to decide whether a title
     * may be overwritten.
     */
    private String statusText;
    private int displayRotation = -1;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Started on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track Info
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The contents of the track info dialog. They are written by fillTrackInfo or the metadata
     * listener before dialog 2 is shown, and they are saved and restored through the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The row whose metadata is being fetched while the wait dialog (3) is up. It is saved as a
     * parcelable, and when restored it makes onCreate load the stored playlist with a maximum age
     * of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The wait dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * URL of the last live stream for which the station lookup came back with nothing. hasNewHtml
     * compares against it, so that URL is not queried again. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isStored reports a stored list for this screen's resource arrays. It
     * selects loading over building from resources, keeps the refresh menu item, and enables
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after use; when set, refreshList and onServiceConnected start track
     * 0.
     */
    private boolean autoPlayPending;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false on each onPause.
     */
    private boolean retainingInstance;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is played and reset
     * once both a list and a bound service exist, either in refreshList or in onServiceConnected,
     * whichever happens with both present first.
     */
    private int autoPlayTrack = -1;

    // Action Bar
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh-animation request made before the menu existed, so
     * onCreateOptionsMenu can start it later. needRefresh decides whether the refresh item is kept
     * at all. Both survive recreation through the instance state.
     */
    private boolean startProgressWhenReady, needRefresh;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Controls
    private Playlist playlist;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheService pendingPlaylistTask;

    /**
     * Views are looked up lazily and cached. seekBar and trackTitleView are nulled in onStop so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Each entry's item id is the row position and its group id names the action;
     * onContextItemSelected reads both back. The ringtone entry needs both the option flag and a
     * phone. The cache entries depend on whether this row is the service's current track and, if
     * so, whether it is playing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        if (this.playlist != null && this.playlist.hasItem(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // True only when the service holds a list matching this one and this row is its
            // current index; isPlaying is asked only in that case.
            boolean current = this.service != null && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position);
            CacheMenu.addEntries(menu, position, trackItem, this.cacheService, current, current && this.service.isPlaying());
        }
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone files need external storage; any state other than mounted, including read-only,
        // counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for changing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only a device reporting
        // PHONE_TYPE_NONE is treated as phoneless.
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
     * other value throws IllegalArgumentException, including menu group 3, so callers must
     * translate menu groups first.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // Resolved from string resources so the toasts below can name the kind of sound being set.
        return this.getString(nameId);
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid item, not a live
     * stream, and a phone for a ringtone. Each failure shows its own toast and starts nothing.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.hasItem(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (!item.stream.isLive()) {
                        // A phone is needed only for the ringtone type; notification and alarm
                        // sounds go ahead on any device.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {

                            // The work itself is done by SetRingtoneService, which gets the item,
                            // the playlist folder and the RingtoneManager type. Its outcome is
                            // broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver
                            // listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lannerel.guccimane.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lannerel.guccimane.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.lannerel.guccimane.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // For example, trying to set a live stream as an alarm shows this message
                        // with the alarm_sound string filled in.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending choice first, because every later path reads it back: the rationale
     * dialog, the system prompt's callback and the direct grant below. There are three outcomes: a
     * rationale dialog followed by a request, a direct request, or an already granted permission
     * that goes straight to setAsRingtone.
     */
    private void checkStoragePermission(final int type, final int itemIndex) {

        // checks if this activity already has been granted the WRITE_EXTERNAL_STORAGE permission; if not, it will ask the user to grant it

        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the menu group (1 to 3), which
                                        // onRequestPermissionsResult maps to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio486609.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio486609.this.pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining clears the pending pair so that no later
                                        // callback acts on the abandoned choice.
                                        Audio486609.this.pendingPermissionType = -1;
                                        Audio486609.this.pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a tap outside clears the
                                // pending pair the same way as declining.
                                Audio486609.this.pendingPermissionType = -1;
                                Audio486609.this.pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the system prompt is shown at once, again with the
                // menu group as request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.pendingPermissionType);
            }
        }
        else {
            // already granted!; can save file
            switch (type) {
                // Menu group 1 becomes TYPE_RINGTONE and group 2 becomes TYPE_NOTIFICATION; any
                // other value does nothing.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Menu group 3 (alarm) becomes TYPE_ALARM (4) here. getRingtoneTypeName and
                // setAsRingtone accept only the RingtoneManager types, and passing 3 through would
                // throw.
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Nothing further will call back for this choice, so the pending pair is cleared here.
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
       }
    }


    /**
     * First step for devices that require permission to change system settings. If the user
     * agrees, the system settings screen for this app opens with request code 50. onActivityResult
     * then rechecks the permission and continues into checkStoragePermission with the stored group
     * and position, so the order is settings, then storage, then setAsRingtone.
     */
    private void checkSettingsPermission(final int type, final int itemIndex) {

        // asks the user to grant access to the WriteSettings permission

        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.lannerel.guccimane"));
                            Audio486609.this.startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            Audio486609.this.pendingPermissionType = -1;
                            Audio486609.this.pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio486609.this.pendingPermissionType = -1;
                    Audio486609.this.pendingItemIndex = -1;
                }
            });
    }

    /**
     * Request code 50 matches the write-settings screen started in checkSettingsPermission.
     * resultCode is not consulted; canWriteSettings is asked directly instead. Every result,
     * including other codes, is passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. For example, if the pending pair was cleared by
                // declining the dialog, returning from settings does nothing.
                if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    checkStoragePermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            }
            else {
                // not granted
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group that checkStoragePermission used. An empty grantResults
     * array counts as a refusal. The pending pair is cleared after every outcome, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            // Group 3 maps to TYPE_ALARM, as in checkStoragePermission.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateContextMenu; -1 marks an entry that is
        // not tied to a row and goes to super.
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                AudioItem trackItem;

                switch (groupId) {
                case 1:
                    // Each sound type uses the same chain: if settings can already be written, go
                    // straight to the storage check; otherwise ask for the settings permission
                    // first and let onActivityResult resume the chain.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        }
                        else {
                            checkSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        }
                        else {
                            checkSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        }
                        else {
                            checkSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        // Shares the row's title, artist, album, year and (for streams) URL as
                        // plain text, and falls back to a sentence naming the app when the built
                        // text is empty.
                        if(playlist != null) {
                            trackItem = playlist.getItem(position);
                            if(trackItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else {
                                String shareText = buildNowPlayingText(trackItem);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                // Downloads the track and starts playback when it finishes. A PLAY intent for
                // AudioService carries the row index, playlist id, manager action prefix, title
                // and a PendingIntent that loads the stored playlist file. It is wrapped in its
                // own PendingIntent and handed to the cache service. Live streams and
                // non-downloadable items are skipped.
                case CacheMenu.DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(position);
                        if(trackItem != null && trackItem.isDownloadable() && !trackItem.stream.isLive()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), because PendingIntents with equal intents and
                            // the same code are treated as one and their extras would be shared.
                            int requestCode = RequestCodes.next();
                            Playlist thisPlaylist = this.playlist;
                            String autoPlayTitle = trackItem.title;

                            Intent playIntent = new Intent("com.lannerel.guccimane.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lannerel.guccimane.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);

                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.lannerel.guccimane.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.lannerel.guccimane.extra.PLAYLIST_MANAGER_PREFIX", Audio486609_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.lannerel.guccimane.extra.TITLE", autoPlayTitle);
                            }

                            Intent loadIntent = Audio486609_PlaylistManager.createLoadIntent(this, "Audio486609_playlist.json");
                            playIntent.putExtra("com.lannerel.guccimane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playTriggerAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playTriggerAction != null) {
                                // If the cache service is bound it is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same URL, the autoplay flag and the PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(trackItem.url, false, true, playTriggerAction);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.lannerel.guccimane.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lannerel.guccimane.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY_INTENT", playTriggerAction);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio486609_activity_title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, with the same filters as above; the service is called directly
                // when bound, or started with the autoplay flag set to false.
                case CacheMenu.DOWNLOAD:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.stream.isLive()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.lannerel.guccimane.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lannerel.guccimane.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                this.cacheService.download(trackItem.url);
                            }
                        }
                    }
                    break;

                case CacheMenu.CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem thisTrack = this.playlist.getItem(position);
                        if(thisTrack != null) {
                            this.cacheService.cancelDownload(thisTrack.url);
                        }
                    }
                    break;

                // Both groups play the row through playTrack, which also hands this list to the
                // service.
                case CacheMenu.PLAY:
                case 15:
                    playTrack(position);

                    getEventName();
                    getString(R.string.Audio486609_activity_title);
                    break;

                case CacheMenu.PAUSE:
                    // Pause acts only on the row the service is currently playing from this list.
                    // Auto-advance is turned off and startIndex reset before the pause action is
                    // sent, and intent stays null in every other case.
                    if(this.service != null && this.playlist != null && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.service.startIndex = 0;
                        this.service.setAutoAdvance(false);
                        intent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                    }
                    if(intent != null) {
                        this.startService(intent);
                    }
                    break;

                case CacheMenu.STOP:
                    // Stop follows the same rule as pause and sends the service's stop action.
                    if(this.service != null && this.playlist != null && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.service.startIndex = 0;
                        this.service.setAutoAdvance(false);
                        intent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    }
                    if(intent != null) {
                        this.startService(intent);
                    }
                    break;

                case CacheMenu.START_OVER:
                    // For the service's current track: seek to 0 and reset its stored progress if
                    // the cache is bound. For any other row: reset the stored progress only when
                    // the cache is bound. Either way the list is redrawn so progress indicators
                    // update. With no cache and a non-current row, nothing changes.
                    if (this.service != null && this.playlist != null) {
                        boolean refresh = false;

                        if(this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.service.startIndex = 0;
                            this.service.setAutoAdvance(false);
                            this.service.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(position), 0);
                            refresh = true;
                        }

                        if(refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CacheMenu.DELETE_DOWNLOAD:
                    if(this.playlist != null) {
                        AudioItem thisTrack = this.playlist.getItem(position);
                        if(thisTrack != null) {
                            // Deletes the cached file through the bound service, or starts
                            // AudioCacheService with a DELETE intent for the URL when it is not
                            // bound.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(thisTrack.url);
                            }
                            else {
                                Intent deleteCacheIntent = new Intent("com.lannerel.guccimane.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.lannerel.guccimane.extra.FROM_URI", thisTrack.url);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
                }
            }
            else if (this.playlist != null) {
                AudioItem checkTrack = this.playlist.getItem(position);
                if(checkTrack != null) {
                    // The item is kept in pendingItem and the wait dialog (3) shown;
                    // onPrepareDialog for that id starts the metadata fetch.
                    pendingItem = checkTrack;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean hasNewHtml(String url) {
        // Example: after a station at URL X returned no status, a second info request for X skips
        // the query and shows the station with empty status. A null URL always counts as not new.
        return (url != null && !url.equals(this.lastBadHtml));
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", and a streaming item adds a space and its URL. An item
     * without a title uses its URL alone, and a null item gives an empty string. The result is
     * always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if(item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String trackWithDetailsText = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    trackWithDetailsText += " (";

                    if (hasArtist) {
                        trackWithDetailsText += artist;
                        if (hasAlbum) {
                            trackWithDetailsText += ", " + album;
                        }
                        if (hasYear) {
                            trackWithDetailsText += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackWithDetailsText += album;
                            if (hasYear) {
                                trackWithDetailsText += ", " + year;
                            }
                        }
                        else if(hasYear) {
                            trackWithDetailsText += year;
                        }
                    }

                    trackWithDetailsText += ")";
                }

                nowPlayingText = trackWithDetailsText;

                if(item.isStreaming()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else if(item.url != null && item.url.length() > 0) {
                nowPlayingText = item.url;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passed on as MAX_AGE_MILLISECS. Callers use 0, or DateUtils.DAY_IN_MILLIS.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the stored JSON file. The answer arrives as
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back
        // to expandPlaylist.
        Intent intent = new Intent("com.lannerel.guccimane.Audio486609.PlaylistManager.action.LOAD", null, this, Audio486609_PlaylistManager.class);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILENAME", "Audio486609_playlist.json");
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager and has it saved
     * afterwards. A list built from the expander (folder path, current modes and this class name
     * as id, no resource arrays) is set as the manager's current list first, and the array ids go
     * in the intent. The refresh animation started here stops on PLAYLIST_EXPANDED or on an ERROR
     * with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.lannerel.guccimane.Audio486609.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio486609_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio486609/playlist_0";
        expander.origin = Playlist.Origin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio486609_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486609_track_files);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486609_track_titles);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486609_track_descriptions);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486609_track_types);
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILENAME", "Audio486609_playlist.json");
        intent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.guccimane.SetRingtoneService.RINGTONE_SET".equals(action)){
            }
            else if ("com.lannerel.guccimane.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into screen updates: a loaded or expanded list
     * replaces the current one, a missing stored list triggers expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resetService = true;
                // Evaluated before the current list is replaced, so it compares with the old list.
                // The result is false when there is no service or the service holds a non-null
                // list that does not match; it is true when the service has no list or a matching
                // one.
                if (Audio486609.this.service == null || Audio486609.this.service.getPlaylist() != null && !Audio486609.this.service.getPlaylist().matches(Audio486609.this.playlist)) {
                    resetService = false; // the service holds a different list
                }
                // Modes are read before the swap, so the saved preferences, or the old list's
                // modes when there are no preferences, win over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio486609_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio486609.this.playlist = newList;
                    Audio486609.this.playlist.repeatMode = repeatMode;
                    Audio486609.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio486609.this.playlist);  // get status from service and copy back to new list
                    Audio486609.this.refreshList();
                    updateModeIndicators();
                    // Saves the synced list back; the expanded branch below does not, because
                    // expansion was already asked to save.
                    savePlaylist();
                    if(resetService) {
                        Audio486609.this.service.setPlaylist(Audio486609.this.playlist);
                        Audio486609.this.service.startIndex = 0;
                    }
                    refreshPlaybackState();
                    // Restores the blinking time display when the service is paused on this list.
                    if(Audio486609.this.service != null && isPlayingThisPlaylist() && Audio486609.this.service.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio486609.this.titleBlinker != null) {
                            Audio486609.this.titleBlinker.start();
                        }
                    }
                }
            }
            else if("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetService = true;
                if (Audio486609.this.service == null || Audio486609.this.service.getPlaylist() != null && !Audio486609.this.service.getPlaylist().matches(Audio486609.this.playlist)) {
                    resetService = false; // the service holds a different list
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio486609_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio486609.this.playlist = newList;
                    Audio486609.this.playlist.repeatMode = repeatMode;
                    Audio486609.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio486609.this.playlist);  // get status from service and copy back to new list
                    Audio486609.this.refreshList();
                    updateModeIndicators();
                    if(resetService) {
                        Audio486609.this.service.setPlaylist(Audio486609.this.playlist);
                        Audio486609.this.service.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lannerel.guccimane.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * saved scroll position. Auto-play needs both a list and a service. It plays autoPlayTrack, or
     * track 0 when autoPlayPending is set, only if the service is stopped or paused on another
     * list. autoPlayTrack is reset even when nothing was played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio486609));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();

        if(this.playlist != null && this.service != null) {
            if(this.autoPlayTrack >= 0) {
                boolean playingThisList = this.playlist.matches(this.service.getPlaylist());
                if(this.service.isStopped() || (this.service.isPaused() && !playingThisList)) {

                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if(this.autoPlayPending) {
                boolean playingThisList = this.playlist.matches(this.service.getPlaylist());
                if(this.service.isStopped() || (this.service.isPaused() && !playingThisList)) {

                    playTrack(0);
                }
            }
            else {
                // With nothing to auto-play the method ends here, leaving autoPlayPending
                // untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which the adapter may report for rows being removed, are ignored.
        if(position >= 0) {
            playTrack(position);

            getEventName();
            getString(R.string.Audio486609_activity_title);
        }
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE. It is a named file, unlike the per-activity
        // preferences used for scroll position.
        return getSharedPreferences("com.lannerel.guccimane.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // Missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
            // throw. null is returned only when no preferences object is available.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Fallback order: stored preference, then the current list's mode, then the service's
        // default, then OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if(this.service != null) {
                repeatMode = this.service.getDefaultRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // Stored under the key PLAYLIST_MODE; a missing key gives SEQUENTIAL, and an unknown
            // name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order as getRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.service != null) {
                shuffleMode = this.service.getDefaultShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    ///////////////////////////////////////////
    // Progress
    ///////////////////////////////////////////

    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // toggle the current time view
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second while the service plays. A position of
     * -1 shows "0:00". It reposts itself on the seek bar only while isPlaying is true, so it stops
     * on its own after pause or stop, and refreshPlaybackState posts it again when playback
     * resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(service != null) {
                if(seekBar != null) {
                    int progress = service.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if(service.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Redraws the player bar from the service. The seek bar is looked up again on each call
     * because onStop drops it. When the service is on this list, the bar is enabled, the max and
     * times are set once the player is prepared, and the progress updater is started if playing.
     * Otherwise the bar is reset to an idle state and the list redrawn.
     */
    private void refreshPlaybackState() {
        // connect to progress bar and track title views
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(service.isPrepared()) {

                    seekBar.setMax(service.getDuration());
                    // The service title replaces the current one only when no title is shown yet
                    // or it reads no_track, so text from NOW_PLAYING_TEXT_CHANGED is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getTitle());
                    }

                    String timeText;
                    int progress = service.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormat.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int total = service.getDuration();
                    // -1 from the service means no duration is known and shows "0:00".
                    timeText = total != -1 ? TimeFormat.format(total) : "0:00";
                    setTotalTimeText(timeText);
                    if(service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // respond when progress bar is seeked
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if(isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });


                updatePlayPauseButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showCurrentTime() {
        // Stops the blinking and leaves the time text visible; used whenever playback is not
        // paused.
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list matches this one, whether it is playing, paused or
        // stopped.
        return (this.service != null && this.playlist != null && this.playlist.matches(this.service.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. For example, playing=true while the service
        // plays another list still shows the play button.
        boolean pauseVisible = (playing && isPlayingThisPlaylist());

        if(this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);

        if(this.playButton != null) {
            this.playButton.setVisibility(pauseVisible ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(pauseVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        // Null or empty text is ignored. One Toast is created lazily and then reused, with its
        // text replaced before each show.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Callbacks for player controls
    private void setCurrentTimeText(String text) {

        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even if the view cannot be found.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;

                case SHUFFLE:
                    color = this.primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the indicator, stores
     * the mode and shows the message. The service's list is shuffled again only when isSameList
     * says it is not this list, so the same list is not shuffled twice. commit writes the
     * preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameList(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then this list, then updates the indicator and stores the mode
     * under REPEAT_MODE so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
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

    private void updateModeIndicators() {
        // Both indicators are drawn from the getters, which prefer the stored preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetProgress() {
        // Used when the service reports Stopped; the seek bar is looked up if onStop dropped it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from this activity's own preferences, default 0, and scrolls there
        // without animation.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);

            if(Audio486609.this.layoutManager != null) {
                Audio486609.this.layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and 0 is stored instead. The list's playback state and
            // current index are stored alongside.
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final String getActivityTypeName() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio486609_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The helper is asked with the key "none".
        return Audio486609.appHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void showAds()
    {
        super.showAds();

        // The ad goes into the content layout after the base class has shown its own.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyToolbarColors(int actionBarColor, int menuItemColor) {
        // -1 means no action bar color was supplied, and the player bar keeps its background.
        if(actionBarColor != -1) {
            this.primaryColorBackground = actionBarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.primaryColorBackground);
            }
        }

        applyThemeColors(menuItemColor);
    }

    /**
     * Derives the primary and accent tints and applies them to the player bar. Given -1, the
     * primary color becomes the contrast color of the toolbar theme, or stays at its current value
     * if the theme attribute does not resolve. The accent color starts equal to the primary color
     * and becomes the theme's contrast against it when the attribute resolves.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int actionBarColor = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, themeResId));
                this.primaryColor = actionBarColor;
            }
        }
        else {
            this.primaryColor = foregroundColor;
        }

        this.accentColor = this.primaryColor;
        int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, themeResId), this.primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    ///////////////////////////////////////////
    // Controls
    ///////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order matters: controls must exist before listeners are attached, the bundle is
        // read before deciding how to obtain the list, and the list source is chosen last so
        // refreshList finds the recycler view and layout manager ready.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setupActivity(R.string.Audio486609_activity_title);

        // inflate "music_controls" into a ViewStub
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout; if inflation gives no
        // view, the stub is hidden.
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if(inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // connect to controls

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // playlist to track audio items
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager as default
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ResourceUtils.getAppLabelRes(this);
        }

        // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A dialog that was showing or loading when the screen was destroyed forces a fresh load
        // of the stored list.
        boolean restoringTrackInfo = this.showingTrackInfo || (this.pendingItem != null);

        // A recreated screen does not read the launch extras again, so a rotation does not start
        // the auto-play track over.
        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is already loading or expanding, this screen waits for that work's
        // broadcasts instead of starting another.
        boolean managingPlaylist = Audio486609_PlaylistManager.isLoadingOrExpanding(this);

        if(! managingPlaylist) {

            this.playlistExpandable = Playlist.isStored(this, R.array.Audio486609_track_types, R.array.Audio486609_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // a stored list younger than one day is reused, unless track info is being restored
                long maxAgeMilliseconds = (restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A list that is not stored is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio486609/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio486609_track_files, R.array.Audio486609_track_titles, R.array.Audio486609_track_descriptions, R.array.Audio486609_track_types);
                resourceExpander.origin = Playlist.Origin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On recreation the bundle has already restored playlistExpandable and needRefresh.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isStored(this, R.array.Audio486609_track_types, R.array.Audio486609_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio486609_PlaylistManager.isExpanding(this)) {
                // The animation is remembered in startProgressWhenReady until the menu exists.
                startRefreshAnimation();
            }
        }

        // Set up the window layout
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no toolbar foreground color, so the tints are derived from the theme.
        applyThemeColors(-1);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
        // pendingItem.
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                if(this.showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView, lineView;

                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = this.trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string instead.
                        if(titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider and text together when its value is
                    // null or empty, so empty fields leave no gaps.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the current pass, once the
                                // description text is in the scroll view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio486609.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Live streams ask the station for its status unless the URL is known to return
                // nothing; assets are read through a file descriptor; other items are read from
                // their URL. Each path ends in showTrackInfo or in the metadata listener, which
                // replace the wait dialog with dialog 2.
                final AudioItem requestedItem = this.pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.stream.isLive()) {
                        if (hasNewHtml(requestedItem.url)) {
                            // retrieve Shoutcast info asynchronously
                            this.pendingItem = requestedItem;
                            MetadataTask.Listener shoutcastListener = new MetadataTask.Listener() {
                                @Override
                                public void gotInfo(ShoutcastInfo info) {
                                    showTrackInfo(requestedItem, info);
                                }

                                @Override
                                public void gotNothing() {
                                    // The server gave no station status, so it is not asked again.
                                    lastBadHtml = requestedItem.url;
                                    // Remembering the URL makes hasNewHtml false for it, so the
                                    // next request shows empty station info straight away.
                                    showTrackInfo(requestedItem, ShoutcastInfo.empty());
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(requestedItem.url);
                            return;
                        }
                        // show station info without Shoutcast server current listeners and other info
                        showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        return;
                    }

                    this.pendingItem = requestedItem;
                    MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadata(AudioItem metadata) {
                            // A null result falls back to the list item's own fields. The
                            // description always comes from the list item, and the station text is
                            // cleared.
                            AudioItem info = (metadata != null) ? metadata : requestedItem;
                            Audio486609.this.trackInfoTask = null;
                            Audio486609.this.pendingItem = null;
                            removeDialog(3);
                            Audio486609.this.trackInfoTitle = info.title;
                            Audio486609.this.trackInfoArtist = info.artist;
                            Audio486609.this.trackInfoAlbum = info.album;
                            Audio486609.this.trackInfoYear = info.year;
                            Audio486609.this.trackInfoShoutcast = "";
                            Audio486609.this.trackInfoDescription = requestedItem.description;
                            Audio486609.this.trackInfoScrollY = 0;
                            Audio486609.this.showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (requestedItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
                        trackInfoTask = assetLoader;

                        try {
                            String filename = requestedItem.url;
                            // A list still loading after a rotation has this screen's folder.
                            String folder = (playlist != null) ? playlist.folder : "Audio486609/playlist_0";
                            // For example, folder "Audio486609/playlist_0" and file "track.mp3"
                            // give "Audio486609/playlist_0/track.mp3"; a null or empty folder uses
                            // the file name alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            assetLoader.execute(getAssets().openFd(path));
                            return;
                        }
                        catch (IOException e) {
                            // asset file not found at path
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            // Posted so the wait dialog is removed after the current prepare call
                            // has returned.
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio486609.this, "Can't open track metadata\n(error accessing assets file)", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(metadataListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(requestedItem.url);
                    return;
                }

                // No pending item, for example after the state was lost, so the wait dialog is
                // removed and an error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio486609.this, "Can't retrieve track metadata", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill the same view each time the dialog
                // is shown.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // show track information
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio486609.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio486609.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // An indeterminate wait dialog shown while metadata loads; cancelling it cancels
                // the task, clears pendingItem and removes the dialog so a fresh one is built next
                // time.
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;

                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);

                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio486609.this.trackInfoTask != null) {
                            Audio486609.this.trackInfoTask.cancel(true);
                            Audio486609.this.trackInfoTask = null;
                            Audio486609.this.pendingItem = null;
                            removeDialog(3);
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
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshList can restore it after a
        // reload.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon, or removed entirely when the option
        // is off.
        if (showShareMenuOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove Share Options Menu
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for stored lists; a refresh animation requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress; without the item, the
        // request is remembered and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled with interruption, and pendingItem and the service
        // reference are dropped before super.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingItem = null;

        this.service = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshList return to it when the expanded
                // list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio486609_activity_title);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices from the menu are handled only when a list exists; otherwise
                // super gets the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                // Prefers the service's title when it is prepared, ignoring a no_track title and
                // adding the URL for streams. Otherwise it builds the text from this list's
                // current item, and falls back to a sentence naming the app.
                Playlist list = this.playlist;
                String shareText = "";
                if (this.service != null && this.service.isPrepared()){
                    String title = this.service.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.service.getCurrentItem();

                    if(currentItem != null && currentItem.isStreaming()){
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (list != null && list.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(list.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getAppLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent only to a bound service, but the item counts as handled either way.
                if(this.service != null) {
                    Intent stopIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set checked indicators for modes
        SubMenu shuffleMenu;
        int checkedItemId;

        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleRootItem != null) {
            shuffleMenu = shuffleRootItem.getSubMenu();
            if(shuffleMenu != null) {
                checkedItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleMenu.findItem(checkedItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu;
        if(repeatRootItem != null) {
            repeatMenu = repeatRootItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                checkedItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    break;
                }

                MenuItem checkItem = repeatMenu.findItem(checkedItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only stored lists are refreshed. EXPANDED reruns expansion, and SAVED reloads with a
        // maximum age of one day.
        if (this.playlistExpandable) {
            AdHelper.resume();

            // Statuses other than EXPANDED and SAVED do nothing here.
            PlaylistStatus playlistStatus = Audio486609_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate can tell whether to restore the wait
        // dialog's state.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // AudioService is bound only once until the connection arrives or onStop unbinds; the
        // START action and player type 0 go with the bind intent.
        if (! this.serviceBound && ! this.bindRequested) {
            this.bindRequested = true;

            Intent bindIntent = new Intent("com.lannerel.guccimane.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, connected or not, which is why onStop unbinds
        // it without checking cacheBound.
        this.bindService(new Intent("com.lannerel.guccimane.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Receive events from the audio service
        if(this.receiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.lannerel.guccimane.broadcast.STATE_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannerel.guccimane.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.receiver = new AudioServiceReceiver();
            if(this.receiver != null) {
                this.broadcastManager.registerReceiver(this.receiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.lannerel.guccimane.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lannerel.guccimane.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lannerel.guccimane.Audio486609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the bar shows its idle state until
        // onServiceConnected redraws it.
        this.refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, so the two runs do not
        // overlap.
        if (this.playlistExpandable && ! Audio486609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is released too.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Bound in every onStart, connected or not.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;

        if(this.receiver != null) {
            this.broadcastManager.unregisterReceiver(this.receiver);
            this.receiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up afresh. The blinking stops with the
        // screen, and onServiceConnected starts it again while paused.
        showCurrentTime();
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void savePlaylist() {
        // The list itself is handed over through setCurrentPlaylist, not in the intent; only the
        // file name travels as an extra.
        Intent saveIntent = new Intent("com.lannerel.guccimane.Audio486609.PlaylistManager.action.SAVE", null, this, Audio486609_PlaylistManager.class);
        saveIntent.putExtra("com.lannerel.guccimane.PlaylistManager.extra.FILENAME", "Audio486609_playlist.json");
        Audio486609_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Playback control
    private void playTrack(int index) {
        if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if(item != null && this.service != null) {
            Intent intent;

            this.service.setPlaylist(this.playlist);
            this.service.startIndex = 0;
            this.service.setAutoAdvance(false);

            intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());

            intent.putExtra("com.lannerel.guccimane.extra.TRACK_INDEX", index);
            this.startService(intent); // start the Service to run in background

            this.trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent makes onServiceConnected handle the first redraw;
                // bindRequested lets onStop unbind it.
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackState();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int id = v.getId();

            // Play hands this list to the service and starts its current index, or 0 with no list.
            if (id == R.id.play) {
                if (this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.startIndex = 0;
                    intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    intent.putExtra("com.lannerel.guccimane.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio486609_activity_title);
                }
            } else if (id == R.id.pause) {
                if (this.service != null) {
                    intent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.service != null) {
                    intent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is on this list; otherwise only this
                // list's cursor moves and the rows are redrawn.
                if(isPlayingThisPlaylist()) {
                    intent = new Intent(this.service.getPrevAction(), null, this, this.service.getClass());
                    startService(intent);
                }
                else if(this.playlist != null) {
                    this.playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    intent = new Intent(this.service.getNextAction(), null, this, this.service.getClass());
                    startService(intent);
                }
                else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, judged by getShuffleMode.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                switch(getRepeatMode()) {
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
            }
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog change to the handler's
     * thread: the wait dialog is removed, the fields are filled, the scroll offset reset and
     * dialog 2 shown.
     */
    void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(selectedItem, info);
                    Audio486609.this.trackInfoScrollY = 0;
                    Audio486609.this.showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(selectedItem.url);
                }
            });
        }
    }

    // pass additional info, if available, for Shoutcast servers
    private void fillTrackInfo(AudioItem selectedItem, ShoutcastInfo info) {
        String trackInfoStatus;

        // The comparison with ShoutcastInfo.empty() is by reference.
        if (info != null && info != ShoutcastInfo.empty()) {
            String NEW_LINE = System.getProperty("line.separator");

            String trackTitle = selectedItem.title;
            if (info.getDescription().length() > 0) {
                trackTitle += NEW_LINE + NEW_LINE + info.getDescription();
            }
            this.trackInfoTitle = trackTitle;

            trackInfoStatus = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoStatus += NEW_LINE;
            trackInfoStatus += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoStatus += NEW_LINE;
            trackInfoStatus += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoStatus += NEW_LINE;
            trackInfoStatus += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoStatus += NEW_LINE;
            trackInfoStatus += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            this.trackInfoTitle = selectedItem.title;
            trackInfoStatus = "";
        }

        this.trackInfoShoutcast = trackInfoStatus;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = selectedItem.description;
    }

    private boolean isDownloaded(String localPath) {
        // False when the cache is unbound or the path is null or empty; otherwise the path is
        // mapped through getCachedPath and the file checked on disk.
        return this.cacheService != null && localPath != null && localPath.length() > 0
                && new File(this.cacheService.getCachedPath(localPath)).exists();
    }

    // Inner and Anonymous Classes

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) return;

            if ("com.lannerel.guccimane.broadcast.STATE_CHANGED".equals(action)) {
                // Track State Change
                String playStateText = intent.getStringExtra("com.lannerel.guccimane.extra.STATE");
                intent.getIntExtra("com.lannerel.guccimane.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateText);
                switch(playState) {
                // While preparing, the pause button shows early and the bar is reset to zero.
                case Preparing:
                    if(Audio486609.this.service != null) {
                        setTrackTitle(Audio486609.this.service.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    // A stopped track's title is blanked unless the line already reads no_track.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlaybackState();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter adapter = Audio486609.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lannerel.guccimane.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.lannerel.guccimane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.lannerel.guccimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lannerel.guccimane.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped is blanked unless the title already reads no_track.
                if ((text == null || text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if(Audio486609.this.service != null
                            && Audio486609.this.service.getState() == AudioService.PlaybackState.Stopped
                            && Audio486609.this.statusText != null
                            && !Audio486609.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.lannerel.guccimane.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lannerel.guccimane.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lannerel.guccimane.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // Errors take over the title line; a missing message leaves the title alone.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference is taken as the cache service. The shared "audio_cache.dat"
            // becomes the current cache and this screen's own cache file is merged into it, before
            // the sync task starts reading entries.
            cacheService = (AudioCacheService)(((ServiceBinder)binder).service.get());
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio486609_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio486609.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Once bound, the player bar is redrawn and the blinking restored if paused. Then the two
     * lists are reconciled: a non-empty matching service list replaces this one, so both share one
     * object; an empty or missing service list is replaced by this one; a non-matching service
     * list is left alone. Pending auto-play runs last, and the mode indicators are drawn since the
     * getters can fall back to service defaults.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get service
            Audio486609.this.service = (AudioService)(((ServiceBinder)binder).service.get());
            serviceBound = true;

            refreshPlaybackState();

            if(Audio486609.this.service != null && isPlayingThisPlaylist()
                    && Audio486609.this.service.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Handle the service's current list vs. loaded list
            if(playlist != null && Audio486609.this.service != null) {
                Playlist serviceList = Audio486609.this.service.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.matches(serviceList)) {
                        playlist = serviceList;

                        Audio486609.this.service.startIndex = 0;
                        Audio486609.this.service.setAutoAdvance(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // load list
                    Audio486609.this.service.setPlaylist(playlist);
                    Audio486609.this.service.startIndex = 0;
                    Audio486609.this.service.setAutoAdvance(false);
                }

                if(Audio486609.this.autoPlayTrack >= 0) {

                    playTrack(Audio486609.this.autoPlayTrack);
                    Audio486609.this.autoPlayTrack = -1;
                    Audio486609.this.autoPlayPending = false;
                }
                else if(Audio486609.this.autoPlayPending) {
                    playTrack(0);
                    Audio486609.this.autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles a freshly loaded list with the service before it is shown. The current index is
     * taken from the service's list, or found in the new list by the service's current item and
     * then by its URL. For example, if the service's list says index 3 but its current item sits
     * at 5 in the new list, 5 is chosen; -1 leaves the index unchanged. The service then adopts
     * the new list.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if(Audio486609.this.service == null || newPlaylist == null) return;

        // match user playlist <- service playlist
        Playlist serviceList = Audio486609.this.service.getPlaylist();
        if(serviceList != null) {
            Playlist.prepare();
            // A service list unrelated to both the old and the new list is kept by the service and
            // nothing is copied.
            if (! serviceList.sameAs(Audio486609.this.playlist)) {
                if (! serviceList.matches(newPlaylist)) {
                    return;
                }
                int index = serviceList.getCurrentIndex();

                // The service list's index is trusted only if the item there equals the service's
                // current item.
                if(index == -1 || ! AudioItem.isSameItem(serviceList.getItem(index), Audio486609.this.service.getCurrentItem())) {
                    AudioItem serviceTrack = Audio486609.this.service.getCurrentItem();
                    if (serviceTrack != null) {
                        index = newPlaylist.indexOf(serviceTrack);
                        if(index == -1) {
                            index = newPlaylist.indexOf(serviceTrack.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if(newPlaylist.hasItem(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copied even when the service list is the old list, so the new list shows the same
            // play state.
            newPlaylist.playbackState = Audio486609.this.service.getState();
        }
        // copy back to service playlist
        Audio486609.this.service.setPlaylist(newPlaylist);
        Audio486609.this.service.startIndex = 0;
    }

    /**
     * Brings cache entries in line with the files on disk, the network and the service for every
     * row of the list, checking isCancelled per row. onPostExecute redraws the list only if some
     * status changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio486609 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean statusChanged = false;

            if (list != null && activity.cacheService != null) {
                boolean hasWifi = NetworkUtils.isWifi();
                boolean hasNetwork = NetworkUtils.isNetworkAvailable();

                if(activity.service != null) {
                    boolean playingThisList = activity.playlist.matches(activity.service.getPlaylist());
                    // AudioItem.empty() is compared instead of the service's item when another
                    // list plays; isServiceItem is only used together with playingThisList, so no
                    // row here is marked as playing.
                    AudioItem serviceItem = playingThisList ? activity.service.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int index = 0; index < listSize && ! isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.url;
                            boolean isServiceItem = playlistItem.isSameItem(serviceItem);

                            if(activity.cacheService.hasCacheEntry(itemUrl)){

                                CacheItem item = activity.cacheService.getCacheItem(itemUrl);

                                // Offline items are marked incomplete when there is no wifi or the
                                // file is missing. Downloaded items are confirmed complete with
                                // wifi and a file present, and reset to NONE otherwise.
                                if(item.keepOffline){
                                    //ensure downloaded
                                    if (! hasWifi || ! activity.isDownloaded(item.localPath)) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        statusChanged = true;
                                    }
                                }
                                else if(item.status == CacheItem.Status.DOWNLOADED){
                                    if(hasWifi && activity.isDownloaded(item.localPath)) {
                                        activity.cacheService.setItemComplete(itemUrl, true);
                                    }
                                    else{
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                    statusChanged = true;
                                }

                                CacheItem.Status itemStatus = item.status;

                                // Queued downloads resume when any network is up; live or
                                // non-downloadable items are left queued.
                                if (hasNetwork && itemStatus == CacheItem.Status.QUEUED) {
                                    if(playlistItem.isDownloadable() && ! playlistItem.stream.isLive()) {
                                        // resume queued downloads
                                        activity.cacheService.download(playlistItem.url);
                                    }
                                }
                                else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
                                        && (! playingThisList || ! isServiceItem)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.Status.STOPPED);
                                    statusChanged = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if(playingThisList && isServiceItem) {
                                if(activity.service.isPlaying()) {
                                    if(activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.Status.PLAYING);
                                    }
                                    statusChanged = true;
                                }
                                else if(activity.service.isPaused()){
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.Status.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the offline and downloaded checks run.
                    int listSize = activity.playlist.size();
                    for (int index = 0; index < listSize && ! isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.url;

                            if(activity.cacheService.hasCacheEntry(itemUrl)){

                                CacheItem item = activity.cacheService.getCacheItem(itemUrl);

                                if(item.keepOffline){
                                    //ensure downloaded
                                    if (! hasWifi || ! activity.isDownloaded(item.localPath)) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        statusChanged = true;
                                    }
                                }
                                else if(item.status == CacheItem.Status.DOWNLOADED){
                                    if(hasWifi && activity.isDownloaded(item.localPath)) {
                                        activity.cacheService.setItemComplete(itemUrl, true);
                                    }
                                    else{
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }

            }
            else if(activity.playlist != null){
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result is boxed to Boolean and read back in onPostExecute.
            return statusChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean statusChanged = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as drawn.
            if(! isCancelled() && statusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Called when the runtime cancels the task
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
