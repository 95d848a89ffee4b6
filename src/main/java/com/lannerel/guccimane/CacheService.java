/*
 * Declares the cache calls a screen makes by URI string, and a listener through which status comes
 * back keyed by that same string. A caller matches status changes to its own requests by comparing
 * the key with the URI it passed to download or deleteCache.
 */
package com.lannerel.guccimane;

import android.app.PendingIntent;

/**
 * The download cache as the screens and the cache service see it: download a URI into the cache,
 * delete a cached download, and hear about item status changes.
 */
public interface CacheService {

    /**
     * Told of every status change of a cache item. key is the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Deletes the cached file for fromUri. Returns true if the request was accepted.
     */
    boolean deleteCache(String fromUri);

    /**
     * Downloads fromUri into the cache, without overwriting and without autoplay. Returns true if
     * the download was queued or the file is already cached.
     */
    boolean download(String fromUri);

    /**
     * Downloads fromUri into the cache. With autoplay set, autoplayIntent is sent once the file
     * is downloaded. Returns true if the download was queued or the file is already cached.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
