package com.alratec.inc.masteran.burung.gemak;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences, so they must
 * not be renamed.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
