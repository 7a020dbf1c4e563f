/*
 * Runs the inherited audio-screen tests on the launcher entry at index 1, and checks that sharing
 * after Track info read the tags puts artist, album and year in the text.
 */
package com.alratec.inc.masteran.burung.gemak;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio201885Test extends AudioScreenTest
{
    @Override
    int section()
    {
        return 1;
    }

    @Test
    public void nowPlayingTextPutsTheArtistBeforeTheAlbum() throws Exception
    {
        assertEquals("Listening to Gemak Gacor (Burung Gemak, Masteran, 2017)", shareAfterTrackInfo());
    }
}
