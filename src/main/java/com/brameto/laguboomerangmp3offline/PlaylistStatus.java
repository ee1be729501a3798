/*
 * Constants only. Loading, saving and expanding each have an in-progress constant, outcomes and an
 * error, and loading and expanding also have a cancelled one.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their
 * preferences and send it in their broadcasts, so renaming a constant breaks both.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
