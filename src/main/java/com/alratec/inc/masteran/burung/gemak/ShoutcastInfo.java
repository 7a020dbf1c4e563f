package com.alratec.inc.masteran.burung.gemak;

/**
 * A stream server's status, as its /7.html page gives it.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no status known". */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Reads the page's seven comma-separated values: current listeners, stream status, peak
     * listeners, maximum listeners, unique listeners, bitrate and the song title, which may hold
     * commas. Returns null when the page is not such a status.
     */
    static ShoutcastInfo parse(String page)
    {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7)
        {
            return null;
        }
        try
        {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6];
            return info;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
