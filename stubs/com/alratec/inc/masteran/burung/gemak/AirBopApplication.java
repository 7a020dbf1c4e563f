package com.alratec.inc.masteran.burung.gemak;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's Application base; push messaging is not part of this
 * build, so it is a plain Application.
 */
public class AirBopApplication extends Application
{
}
