package com.alratec.inc.masteran.burung.gemak;

/**
 * Stand-in for the app framework's start-up hook; the framework has nothing to set up here.
 */
public class AppInitializer
{
    static void init()
    {
    }
}
