package com.lannerel.guccimane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides services for loading, expanding and saving
 * playlists off of the UI thread.
 */
public class Audio486609_PlaylistManager extends IntentService {
  private static final String actionPrefix = "com.lannerel.guccimane.Audio486609.PlaylistManager.";
  private static final String PREFERENCES_NAME = "com.lannerel.guccimane.Audio486609.PlaylistManager";

  static final String extra_FILENAME = "com.lannerel.guccimane.PlaylistManager.extra.FILENAME";
  static final String extra_FILES_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.FILES_RES_ID";
  static final String extra_TITLES_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.TITLES_RES_ID";
  static final String extra_DESCRIPTIONS_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String extra_TRACK_TYPES_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String extra_MAX_AGE_MILLISECS = "com.lannerel.guccimane.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String extra_STATUS = "com.lannerel.guccimane.PlaylistManager.extra.STATUS";
  static final String extra_SAVE_AFTER_EXPANDING = "com.lannerel.guccimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String extra_PLAYLIST_ID = "com.lannerel.guccimane.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * Broadcast intent action indicating that the playlist has been successfully loaded. Extras:
   * {@link #extra_FILENAME} (String, The file name of the loaded playlist) 
   * and {@link #extra_PLAYLIST_ID} (String, the id of the loaded playlist).
   */
  static final String PLAYLIST_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_LOADED";
  
  /**
   * Broadcast intent action indicating that the playlist was not loaded. Extras:
   * {@link #extra_FILENAME} (String, The file name of the playlist) and {@link #extra_STATUS} (String, The
   * {@link PlaylistStatus} of the failure).
   */
  static final String PLAYLIST_NOT_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Broadcast intent action indicating that the playlist was saved. Extras: {@link #extra_FILENAME}.
   */
  static final String PLAYLIST_SAVED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_SAVED";
  
  /**
   * Broadcast intent action indicating that the playlist was expanded. Extras: {@link #extra_PLAYLIST_ID} (String).
   * Clients can compare the playlist id with the current playlist.
   */
  static final String PLAYLIST_EXPANDED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Broadcast intent action indicating that there was an error loading, saving or expanding. Extras: {@link #extra_STATUS},
   * and if known {@link #extra_FILENAME} and {@link #extra_PLAYLIST_ID}.
   */
  static final String ERROR_BROADCAST = actionPrefix + "broadcast.ERROR";  
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public Audio486609_PlaylistManager() {
    super("Audio486609_PlaylistManager");
  }
  
  /**
   * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent, so
   * it must stay volatile.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * This field is mirrored to shared preferences by setStatus. sendErrorBroadcast and
   * sendFailedLoadBroadcast send whatever it holds when they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
    
  /**
   * Runs on the IntentService worker thread, one intent at a time in arrival order. A null intent
   * does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(extra_FILENAME);
        // Defaults to one day.
        long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        } else {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          
          // if not cancelled and neither the loader nor the expander was cancelled
          if ((cancelled) 
              || ((loader != null) && loader.isCancelled())
              || ((expander != null) && expander.isCancelled())
          ) {
            // A playlist that loaded but was cancelled is dropped here and currentPlaylist is left
            // unchanged. AudioService.onPlaylistLoaded has already been called by then.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else {
            if (loadedPlaylist != null) {
              sendSuccessfulLoadBroadcast(loadedPlaylist, filename);
            } else {
              sendFailedLoadBroadcast(this.status, filename);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;

        // Read the static once, so a concurrent setCurrentPlaylist cannot change which playlist is
        // expanded mid-way.
        Playlist origPlaylist = currentPlaylist;
        if (origPlaylist != null) {
          String origPlaylistId = origPlaylist.id;

          // All four resource ids must be supplied. A missing extra yields 0, and
          // Resources.getStringArray throws Resources.NotFoundException for an id that does not
          // exist.
          int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
          
          String expandFileName = intent.getStringExtra(extra_FILENAME);
          // An empty name disables saving. A missing (null) name does not, and savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean saveAfterExpand = !"".equals(expandFileName) ? intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false) : false;
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, origPlaylist.id);
          } else if (origPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel it from the main
              // thread.
              this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.tracks);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] contentTypes = resources.getStringArray(trackTypesResId);
                
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Copy the station settings so the expanded playlist keeps the original's name,
                // shoutcast id, password and break position, and its assets folder.
                playlistExpander.playlistName = origPlaylist.playlistName;
                playlistExpander.shoutcastId = origPlaylist.shoutcastId;
                playlistExpander.shoutcastPassword = origPlaylist.shoutcastPassword;
                playlistExpander.breakAfterCurrentIndex = origPlaylist.breakAfterCurrentIndex;
                playlistExpander.path = origPlaylist.folder;
                
                // addTracks takes parallel arrays indexed alike. A null result from expand() is
                // reported as ERROR_EXPANDING below.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, contentTypes).expand();
              }
            }
          }

          // If the expansion was cancelled, report that instead of the result.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, origPlaylistId);
          } else if (expandedPlaylist != null){
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            // This broadcast replaces currentPlaylist. Saving runs only afterwards, so a save
            // failure changes the status from EXPANDED to ERROR_SAVING after clients have already
            // seen the expansion.
            sendSuccessfulExpandBroadcast(expandedPlaylist);

            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, expandFileName);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, origPlaylistId);
          }
        } else {
          // There was no current playlist, so the error carries neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist is rejected by savePlaylist with ERROR_SAVING.
        final Playlist currentPlaylist = Audio486609_PlaylistManager.currentPlaylist;
        final String filename = intent.getStringExtra(extra_FILENAME);
        savePlaylist(currentPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Loads the playlist from a file.
   * 
   * @param playlistFileName
   * @param maxAgeMillis
   *          The maximum age of the saved playlist in milliseconds. A value of 0 or less means
   *          there is no limit.
   * @return The loaded playlist, or null if it was not found, stale, cancelled or could not be read.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
    Playlist playlist = null;

    // Kept in a field so a cancel request can reach it while reading.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the header is read, so age is measured from when the request started.
        long loadStartTimeMillis = System.currentTimeMillis();
        loader.readHeader(this, playlistFileName);
        
        // If the loader is cancelled or stopped here, null is returned. A stopped loader could not
        // read the file, which is a loading error; a cancelled one is reported by the caller.
        if (!(loader.isCancelled() || loader.isStopped())) {
          // Example: a file saved one hour before the start has an age of 3,600,000 ms, which is
          // inside the one-day default of 86,400,000 ms.
          long fileAgeMillis = loadStartTimeMillis - loader.savedTimeMillis;
          // A negative age, where the save time is later than now, also counts as stale. A
          // maxAgeMillis of 0 or less skips the check entirely.
          if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.load(this);
            
            setStatus((playlist != null) ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
            
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isStopped()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Must come before the IOException handler because FileNotFoundException is a subclass of
        // it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        e.printStackTrace();
      }
    }
        
    return playlist;
  }
  
  /**
   * Gets the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Reads the status from shared preferences.
   * @param context Context
   * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        // The stored string must be the name of a current PlaylistStatus constant, or valueOf
        // throws IllegalArgumentException.
        status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
      }
    }
    
    return status;
  }
  
  /**
   * Callers set the status before broadcasting, because the error and failure broadcasts read this
   * field.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    // Persist the status so that readStatus() can see it.
    saveStatus("STATUS", status);
  }
  
  public static String getActionPrefix() {
    return actionPrefix;
  }
  
  /**
   * Static, so it outlives each service instance and clients can read it via getCurrentPlaylist
   * after a broadcast.
   */
  private static Playlist currentPlaylist = null;
      
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void saveStatus(String name, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit() writes synchronously, so readStatus from another component sees the new value
        // as soon as setStatus returns.
        editor.commit();
      }
    }
  }
  
  /**
   * These helpers read the persisted status, which survives the service and the process. An
   * operation that never finished keeps reporting its in-progress state.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  
  /** Saves the playlist to a file. 
   * @param playlist
   * @param filename
   **/
  private void savePlaylist(Playlist playlist, String filename) {
    // Nothing is written when the playlist is null or the name is null or empty.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    } else {      
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the loader field, so a cancel request now targets this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          sendSavedBroadcast(filename);
          
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(filename, null);
        }
      }
    }
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish when the service is destroyed. ACTION_CANCEL in
    // onStartCommand still cancels it.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();      
      if (Audio486609_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null) {
          expander.cancel();
        }
        
        // Stopping destroys the service, and IntentService then quits its looper, so intents still
        // queued are not handled.
        stopSelf();
      }
    }
    
    
    // Still needed so the intent is queued for onHandleIntent, where ACTION_CANCEL is a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  
  private void sendSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    intent.putExtra(extra_FILENAME, filename);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendSuccessfulLoadBroadcast(Playlist loadedPlaylist, String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_LOADED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Clients fetch the playlist through getCurrentPlaylist().
    currentPlaylist = loadedPlaylist;
    
    intent.putExtra(extra_FILENAME, filename);
    
    intent.putExtra(extra_PLAYLIST_ID, loadedPlaylist.id);

    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendSuccessfulExpandBroadcast(Playlist expandedPlaylist) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Clients fetch the playlist through getCurrentPlaylist().
    currentPlaylist = expandedPlaylist;
    
    intent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
    
    broadcastManager.sendBroadcast(intent);
}
  
  private void sendFailedLoadBroadcast(PlaylistStatus status, String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(extra_STATUS, status.name());
    intent.putExtra(extra_FILENAME, filename);
    
    broadcastManager.sendBroadcast(intent);
}
  
  /**
   * Both arguments may be null; those extras are then omitted.
   */
  private void sendErrorBroadcast(String filename, String origPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    intent.putExtra(extra_STATUS, status.name());
    
    if (filename != null) {
      intent.putExtra(extra_FILENAME, filename);
    }
    
    if (origPlaylistId != null) {
      intent.putExtra(extra_PLAYLIST_ID, origPlaylistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }
  
  private static final String ACTION_LOAD = Audio486609_PlaylistManager.actionPrefix + "action.LOAD";
  private static final String ACTION_EXPAND = Audio486609_PlaylistManager.actionPrefix + "action.EXPAND";
  private static final String ACTION_SAVE = Audio486609_PlaylistManager.actionPrefix + "action.SAVE";
    
  private static final String ACTION_CANCEL = Audio486609_PlaylistManager.actionPrefix + "action.CANCEL";
  
  /**
   * Creates an intent to load a playlist file without an age limit.
   * @param context
   * @param filename
   * @return
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio486609_PlaylistManager.class);
    intent.putExtra(Audio486609_PlaylistManager.extra_FILENAME, filename);
    // 0 disables the age check in loadPlaylist and overrides the one-day default used when the
    // extra is absent.
    intent.putExtra(Audio486609_PlaylistManager.extra_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
}
