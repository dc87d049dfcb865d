package com.E.L.I.lab.dev3939.andapps073;

/**
 * State of a playlist manager's last load, expansion or save; the managers store its name in their
 * shared preferences.
 */
public enum PlaylistStatus {
    /**
     * The name is stored, so renaming a constant changes what is saved.
     */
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
