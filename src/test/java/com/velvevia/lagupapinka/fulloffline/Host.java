package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android's part for the app under Robolectric: binds and runs its services, launches its screen. */
final class Host {

    private Host() {
    }

    /** Launches the player screen with the cache service bound, as Android would. */
    static ActivityController<AudioPlayerActivity> launch(Application app) {
        // A real service instance; its binder is what the screen receives when it binds.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        // Robolectric lists the bound service among the started ones: Android would not start it
        assertEquals(AudioCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Delivers the bind callback and any work the screen posted.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Starts the next service the app asked for, as Android does, and lets it finish its work. */
    static <T extends Service> T runNext(Application app, Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // An IntentService handles its intents on its own looper, which finish() has to run.
        if (started instanceof IntentService) finish((IntentService) started);
        return started;
    }

    /** Runs every service the app starts, until it starts no more. */
    static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent intent;
        // Only peeked here; runNext takes the entry. Services started by a running service are
        // picked up in later passes.
        while ((intent = shadowOf(app).peekNextStartedService()) != null) {
            runNext(app, Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        }
    }

    /** Waits until the IntentService has handled all its intents, then delivers their broadcasts. */
    static void finish(IntentService service) {
        // Reads IntentService's private looper by its field name, because it has no public
        // accessor.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
