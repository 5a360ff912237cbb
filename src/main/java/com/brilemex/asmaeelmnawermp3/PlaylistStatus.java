/*
 * States for the load, expand and save jobs; renaming a constant breaks statuses already stored
 * under the old name.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * Status of the playlist manager's load, expand and save jobs (stored by name in preferences).
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
