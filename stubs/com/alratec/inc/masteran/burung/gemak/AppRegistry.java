package com.alratec.inc.masteran.burung.gemak;

/**
 * Stand-in for the app framework's registry singleton: only its holder is read, at startup.
 */
public class AppRegistry
{
    static class Holder
    {
        static final AppRegistry INSTANCE = new AppRegistry();
    }
}
