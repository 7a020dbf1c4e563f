/*
 * Runs the inherited audio-screen tests on the launcher entry at index 2.
 */
package com.alratec.inc.masteran.burung.gemak;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio201886Test extends AudioScreenTest
{
    @Override
    int section()
    {
        return 2;
    }
}
