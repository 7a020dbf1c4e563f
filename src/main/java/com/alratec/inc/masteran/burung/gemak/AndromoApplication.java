/*
 * Application entry point. It installs MultiDex before anything else, then installs the leak
 * watcher and keeps the resources and application context in static fields for getAppContext.
 * Finally it forces creation of the registry and state singletons around AppInitializer.init.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

@SuppressWarnings({"SameParameterValue", "Convert2Lambda", "Anonymous2MethodRef", "deprecation", "ConstantConditions"})
public class AndromoApplication extends AirBopApplication
{
    @SuppressWarnings("FieldCanBeLocal")
    private RefWatcher sharedInstance;
    private static Resources appResources;
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes from secondary dex files
        // can be loaded during startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sharedInstance = LeakCanary.install(this);
        appResources = getResources();
        appContext = getApplicationContext();
        // Reading the singletons makes sure they are created at startup.
        AppRegistry registry = AppRegistry.Holder.INSTANCE;
        AppInitializer.init();
        AppState state = AppState.Holder.INSTANCE;
    }

    // Returns null until onCreate has run.
    static Context getAppContext()
    {
        return appContext;
    }
}
