package com.alratec.inc.masteran.burung.gemak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: it makes each service once, hands the
 * players' binder to whoever binds, and delivers the intents the app starts services with.
 */
class AppHost
{
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private int startId;

    AppHost()
    {
        // The device's decoder: every source is a two-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).get().onBind(null));
    }

    AudioService player()
    {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    private ServiceController<? extends Service> service(String name)
    {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null)
        {
            try
            {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** Delivers the started intents and runs the main thread until nothing is left to do. */
    void run()
    {
        Intent started;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /** Runs the app until the condition holds, giving background work up to ten seconds. */
    void runUntil(java.util.function.BooleanSupplier condition)
    {
        for (int i = 0; i < 500; i++)
        {
            run();
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app did not get there");
    }
}
