package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio201890Test extends AudioScreenTest
{
    @Override
    int section()
    {
        return 4;
    }

    @Test
    public void nowPlayingTextPutsTheArtistBeforeTheAlbum()
    {
        item(0).artist = "Burung Gemak";
        item(0).album = "Masteran";
        item(0).year = "2017";
        assertEquals("Listening to Gemak Pagi (Burung Gemak, Masteran, 2017)", shareOfFirstTrack());
    }
}
