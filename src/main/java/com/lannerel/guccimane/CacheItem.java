/*
 * Holds one cache entry's values as plain public fields, with a copy constructor for handing out
 * snapshots and a shared empty item for lookups that find nothing.
 */
package com.lannerel.guccimane;

/**
 * One entry of the audio cache: a remote URI, the local file it downloads to, and its state.
 * Items handed out by AudioCacheMap are copies, so reading their fields is safe on any thread.
 */
public class CacheItem {

    /**
     * Download and playback state of an item. name() is persisted and broadcast.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The remote URI; it is also the item's key in the map.
     */
    public String uri;

    /**
     * Path of the local file, or "" when none has been chosen yet.
     */
    public String localPath = "";

    public Status status = Status.NONE;

    /**
     * Download progress as set by the cache service.
     */
    public int progress;

    /**
     * True once the file has been downloaded completely to localPath.
     */
    public boolean complete;

    /**
     * True for items the user wants kept available offline.
     */
    public boolean keepOffline;

    public CacheItem(String uri) {
        // A null uri is stored as "", so an item built here never has a null uri.
        this.uri = (uri != null) ? uri : "";
    }

    /**
     * Copy constructor.
     */
    public CacheItem(CacheItem other) {
        // Copies all six fields; a field added to the class must be added here too, or copies will
        // lose it.
        this.uri = other.uri;
        this.localPath = other.localPath;
        this.status = other.status;
        this.progress = other.progress;
        this.complete = other.complete;
        this.keepOffline = other.keepOffline;
    }

    /**
     * The shared item returned when there is no entry: no URI, no path, status NONE. Callers
     * must not modify it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
