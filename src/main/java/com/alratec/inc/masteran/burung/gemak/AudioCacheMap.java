/*
 * Keeps cache entries per URL and answers lookups for unknown URLs with defaults: NONE status,
 * empty path, CacheItem.empty(). setComplete and setProgress only change entries that already
 * exist. Every setStatus, including those made by updateItem, is passed to the listener. The map
 * is passed between components as a Parcelable.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries in memory. Setting a state or a path on a URL it does not hold adds an entry.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can walk the entries; LinkedHashMap keeps first-insertion
     * order, which the parcel and JSON forms follow.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Get-or-create: a miss stores a new CacheItem under the URL and returns it, so callers'
     * writes land in the map.
     */
    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri)
    {
        // Needs the entry, its complete flag and a non-empty path; a complete entry whose path is
        // "" gives false.
        return contains(uri) && items.get(uri).complete && items.get(uri).path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri)
    {
        return contains(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getPath(String uri)
    {
        return contains(uri) ? items.get(uri).path : "";
    }

    @Override
    public String getFileName(String uri)
    {
        return new File(getPath(uri)).getName();
    }

    @Override
    public String getCacheDirPath()
    {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public CacheItem getItem(String uri)
    {
        return contains(uri) ? items.get(uri) : CacheItem.empty();
    }

    /** A file in the cache folder named after the URL's hash, keeping the URL's extension. */
    @Override
    public String generatePath(String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name != null ? name : "";
        // lastIndexOf takes the final dot, so song.tar.gz keeps .gz; a name with no dot gets no
        // extension.
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // toHexString writes a negative hashCode as unsigned two's complement, e.g. -1 becomes
        // ffffffff, so the name never has a minus sign.
        return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status)
    {
        // The status is stored before the listener is called, so a listener reading getStatus sees
        // the new value.
        entry(uri).state = status;
        if (listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path)
    {
        entry(uri).path = path;
    }

    @Override
    public void setComplete(String uri, boolean isComplete)
    {
        // Unlike setPath and setStatus, an unknown URL is ignored here instead of getting an
        // entry.
        if (contains(uri))
        {
            items.get(uri).complete = isComplete;
        }
    }

    @Override
    public void updateItem(String uri, int size, CacheItem.CacheState status)
    {
        entry(uri).size = size;
        // Going through setStatus makes the listener fire on size updates too.
        setStatus(uri, status);
    }

    @Override
    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        if (contains(uri))
        {
            items.get(uri).progress = progress;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Layout: a count, then per entry the key, complete as 1 or 0, state name, path, size and
        // progress; createFromParcel reads in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.complete ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--)
            {
                // Entries are rebuilt in the written order, so the new LinkedHashMap keeps the
                // sender's order.
                CacheItem item = map.entry(in.readString());
                item.complete = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
