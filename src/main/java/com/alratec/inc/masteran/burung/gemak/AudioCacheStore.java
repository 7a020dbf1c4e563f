package com.alratec.inc.masteran.burung.gemak;

/**
 * The cache of downloaded tracks, keyed by each track's URL.
 */
public interface AudioCacheStore
{
    boolean contains(String uri);

    /** A complete entry, which always has a path. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /** The folder the cached files go to (named apart from Context.getCacheDir()). */
    String getCacheDirPath();

    CacheItem getItem(String uri);

    String generatePath(String fromUri);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean isComplete);

    void updateItem(String uri, int size, CacheItem.CacheState status);

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);
}
