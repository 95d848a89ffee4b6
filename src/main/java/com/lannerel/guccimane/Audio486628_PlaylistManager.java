/*
 * An IntentService that loads, expands and saves playlists on its worker thread. Results go out as
 * local broadcasts, and a status value is kept in a field and in SharedPreferences. onHandleIntent
 * dispatches on the action: load reads the file header, checks its age and then loads the body
 * into the static currentPlaylist. Expand combines currentPlaylist with string-array resources
 * into a full playlist and can then save it, while save writes currentPlaylist to a file. Cancel
 * requests are caught in onStartCommand on the main thread, so they reach the loader or expander
 * while queued work is still running. Static helpers read the stored status, so other components
 * can query progress without a service instance.
 */
package com.lannerel.guccimane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486628_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.lannerel.guccimane.Audio486628.PlaylistManager.action.LOAD",
			ACTION_SAVE = "com.lannerel.guccimane.Audio486628.PlaylistManager.action.SAVE",
			ACTION_EXPAND = "com.lannerel.guccimane.Audio486628.PlaylistManager.action.EXPAND",
			ACTION_CANCEL = "com.lannerel.guccimane.Audio486628.PlaylistManager.action.CANCEL",
			BROADCAST_PLAYLIST_LOADED = "com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = "com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = "com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR = "com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.lannerel.guccimane.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.lannerel.guccimane.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.lannerel.guccimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.lannerel.guccimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_STATUS = "com.lannerel.guccimane.PlaylistManager.extra.STATUS",
			EXTRA_MAX_AGE_MILLISECS = "com.lannerel.guccimane.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 1000*60*60*24 = 86,400,000 ms. It is used only when a load intent carries no max-age extra;
	 * buildLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hrs

	private static final String TAG = "Audio486628_PlaylistManager";

	public static final String PREFS_FILE_NAME = "com.lannerel.guccimane.Audio486628.PlaylistManager";

	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue
	 * drains. EXPAND and SAVE work on whatever the last successful load or expand stored here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also copies it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared here, so once a cancel arrives it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager bcMgr;

	public Audio486628_PlaylistManager() {
		super(TAG);
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
	            Audio486628_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Reads the header first and loads the body only if the file is fresh enough. Example: with a
	 * limit of 86,400,000 and a file saved 25 hours ago, the age is 90,000,000, which exceeds the
	 * limit, so the result is STALE and null. A negative age, from a saved time in the future,
	 * also counts as stale. Null is also returned for NOT_FOUND, IO errors and a cancelled read;
	 * after a cancelled read the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long stalenessMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark this read cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				loader.readHeader(this, filename);

				if (!loader.isCancelled() && !loader.isStopped()) {
					/* Loaded successfully.  Check age of file, but if
					 * max age parameter is zero or negative, ignore age
					 * completely.
					 */
					long ageMillis = nowMillis - loader.savedTimeMillis;

					if ((stalenessMillis > 0) && (ageMillis < 0 || ageMillis > stalenessMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.load(this);
						setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
						// Called whether or not the body loaded, so AudioService can receive null.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isStopped()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Works from any context because it reads preferences rather than a service field. It returns
	 * UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException for a string
	 * that names no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mgrPrefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

		if (mgrPrefs != null && mgrPrefs.contains("STATUS")) {
			String statusStr = mgrPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	public static String getKeyPrefix() {
		return PREFS_FILE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast on a null playlist, a null or empty filename,
	 * or an IOException; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		bcMgr.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made right after sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences mgrPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

		if (mgrPrefs != null) {
			SharedPreferences.Editor prefsEdit = mgrPrefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure occurred. The filename and
	 * list id are added only when non-null.
	 */
	private void broadcastError(String filename, String listId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (listId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, listId);
		}

		bcMgr.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so bcMgr is set before the first
		// broadcast.
		bcMgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled by destruction.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request briefly
				// reports LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A result is broadcast only if no cancel flag is set on the service, loader or
				// expander; otherwise the status becomes CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						bcMgr.sendBroadcast(loadedIntent);
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status, such as STALE or NOT_FOUND, tells receivers why nothing was
						// loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						bcMgr.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String listId = null;

				// Expansion needs a playlist already in currentPlaylist; if there is none,
				// ERROR_EXPANDING is reported with a null list id.
				Playlist compactPlaylist = currentPlaylist;

				if (compactPlaylist != null) {
					listId = compactPlaylist.id;

					// All four ids must be supplied, because 0 is not a valid resource id for
					// getStringArray.
					int songFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still
					// requests a save, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =  (!"".equals(saveFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
					}
					else {
						if(compactPlaylist != null) {
							Resources resources = this.getResources();

							if (resources != null) {
								// Stored in the field so a cancel arriving through onStartCommand
								// can reach this expander.
								expander = new Playlist.PlaylistExpander(compactPlaylist.id,
										compactPlaylist.tracks);

								if (expander != null) {
									String[] srcFiles = resources.getStringArray(songFilesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = compactPlaylist.description;
									expander.category = compactPlaylist.category;
									expander.author = compactPlaylist.author;
									expander.artworkName = compactPlaylist.artworkName;
									expander.path = compactPlaylist.folder;
									// Metadata is copied from the compact playlist before the
									// tracks from the four parallel arrays are added and expanded.
									playlist = expander.addTracks(srcFiles, titles, descriptions, trackTypes).expand();
								}
							}
						}
					}

					// Checked before success, so a cancelled expansion reports CANCELLED_EXPANDING
					// even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);

						return;
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and currentPlaylist is then
						// replaced by the expanded playlist, so a later SAVE writes the full
						// version.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							bcMgr.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING at once on bad input.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy with earlier work. The CANCEL intent is still passed to super, so it is queued and
		// later reaches onHandleIntent, which does nothing with it. stopSelf then asks the system
		// to stop the service, which leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
