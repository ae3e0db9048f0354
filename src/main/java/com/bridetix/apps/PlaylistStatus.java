/*
 * Each job (loading, expanding or saving) has an in-progress state, then a result, error or
 * cancelled state.
 */
package com.bridetix.apps;

/**
 * Status of a playlist manager's last job, stored by name in the manager's preferences and sent
 * with its broadcasts.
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
