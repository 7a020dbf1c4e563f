package com.alratec.inc.masteran.burung.gemak;

/**
 * The tags read from an audio file; any of them may be null.
 */
public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
