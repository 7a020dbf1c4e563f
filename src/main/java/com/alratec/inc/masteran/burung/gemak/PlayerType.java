package com.alratec.inc.masteran.burung.gemak;

/**
 * How the player gets its audio; sent as its ordinal, so STREAM (0) stays first.
 */
public enum PlayerType
{
    STREAM
}
