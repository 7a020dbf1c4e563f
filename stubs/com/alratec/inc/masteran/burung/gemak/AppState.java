package com.alratec.inc.masteran.burung.gemak;

/**
 * Stand-in for the app framework's state singleton: only its holder is read, at startup.
 */
public class AppState
{
    static class Holder
    {
        static final AppState INSTANCE = new AppState();
    }
}
