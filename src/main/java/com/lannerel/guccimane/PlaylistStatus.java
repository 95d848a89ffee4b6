/*
 * Names every state a playlist request can report, from UNKNOWN through loading, expanding and
 * saving, each with its running, finished and failed values.
 */
package com.lannerel.guccimane;

/**
 * The state of a playlist manager's last request. Its name is kept in preferences and sent in
 * the managers' broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored names are read back by constant name, so renaming or removing a constant changes what
     * saved preferences and broadcasts mean.
     */
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
