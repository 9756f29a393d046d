/*
 * States a playlist passes through while it is loaded, expanded and saved, with error outcomes and
 * cancelled loading or expanding.
 */
package com.garsario.hariharan.audiosongs;

/**
 * Where the playlist service is with the current playlist.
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
