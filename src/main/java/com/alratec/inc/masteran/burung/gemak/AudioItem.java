/*
 * Holds one track's URL, display text, tag fields and source kind, with checks that tell sources
 * apart and match tracks by URL. artist, album and year are not set by the constructor and are
 * filled in later; the parcel form carries them with the rest.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound bundled in the assets, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, named by one word of a track-types array.
     */
    public enum Source
    {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * Accepts any case and surrounding spaces, e.g. " stream " gives STREAM; an unknown word
         * makes valueOf throw IllegalArgumentException.
         */
        static Source fromType(String type)
        {
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty()
    {
        // A FILE source with empty strings; its artist, album and year stay null.
        return new AudioItem("", "", "", Source.FILE);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    public boolean isUrl()
    {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isDownloadable()
    {
        return source == Source.FILE;
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Matching is by URL alone; an item with a null URL matches nothing, not even itself.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // The identity check makes two nulls, or an item compared with itself even with a null
        // URL, count as the same.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This order, with the source last by its name, is the order createFromParcel reads back.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(url, title, description, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
