/*
 * Builds the download part of a track's context menu from the item and its cache state, so that
 * the screens can pick out the chosen entry by its group id and its row by its item id.
 */
package com.lannerel.guccimane;

import android.view.ContextMenu;

/**
 * The download entries of a track row's context menu (groups 11 to 19, which the audio screens
 * handle in onContextItemSelected). Which of them a row offers follows from its item and the
 * item's state in the audio cache.
 */
final class CacheMenu {
    /**
     * Each constant is used as the menu group id and the row position as the item id, so a handler
     * gets the action from getGroupId and the row from getItemId.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int START_OVER = 18;
    static final int DELETE_DOWNLOAD = 19;

    private CacheMenu() {
    }

    /**
     * Adds the entries for the row at position. Only a downloadable, non-live item can be
     * downloaded; a downloaded one can be played from its file or deleted; a download under way
     * can be cancelled. The row that the service plays gets pause (while playing), stop and start
     * over.
     *
     * @param cache the bound cache service, or null while it is not bound
     * @param current whether the row is the track that the service holds
     * @param playing whether the service is playing it
     */
    static void addEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
                           boolean current, boolean playing) {
        if (item != null && item.isDownloadable() && !item.stream.isLive() && cache != null) {
            // The status is read before the cache check but is used only when the item is not
            // cached.
            CacheItem.Status status = cache.getCacheItem(item.url).status;
            // Example: a cached item on the row being played gets DELETE_DOWNLOAD here and PAUSE,
            // STOP and START_OVER below, but no PLAY, because the service already holds it.
            if (cache.isItemCached(item.url)) {
                if (!current) {
                    menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            } else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                // Any other status, such as NONE, ERROR or CANCELLED, offers a fresh download.
                menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (current) {
            if (playing) {
                menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(START_OVER, position, 0, R.string.audio_context_menu_start_over);
        }
    }
}
