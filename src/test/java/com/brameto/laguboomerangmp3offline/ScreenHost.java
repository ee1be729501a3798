/*
 * Plays the Android system's part for the app's screens inside Robolectric. The constructor gives
 * bindService the player's and cache's binders. launch() starts the manifest's launcher activity,
 * and idle() delivers started-service intents while running the main looper. Binds records every
 * bindService intent so that idle() can drop those entries from Robolectric's started-service
 * list. Other services are created on their first start and kept in others, and settle() polls
 * until their IntentService loopers are idle. Make one ScreenHost per test, because the
 * constructor clears the shared bind list.
 */
package com.brameto.laguboomerangmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's screens under Robolectric: it binds the player and cache
 * services when a screen asks for them, hands each started service its intent, and gives the
 * shadowed MediaPlayer what a device's decoder would (every track lasts ten seconds).
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screens receive this controller's binder on every bind, and idle() routes started
     * intents through the same controller, so binds and starts reach one AudioService instance.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * Keyed by service class name and filled lazily by idle(), so each other service is created at
     * most once per host.
     */
    private final Map<String, ServiceController<? extends Service>> others = new HashMap<>();

    /**
     * Robolectric lists each bindService among the started services, where a device starts none:
     * the intents the app binds with (robolectric.properties) are kept here, and idle() passes over
     * each once.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Binds extends ShadowContextImpl {
        /**
         * Static, because Robolectric creates the shadow rather than this host. The constructor
         * clears it so that one test's binds never swallow another test's starts.
         */
        static final List<Intent> intents = new ArrayList<>();

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Recorded before the real bind, whose shadow also lists the intent among started
            // services.
            intents.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    ScreenHost() {
        Binds.intents.clear();
        // Every data source reports a 10000 ms duration with no preparation delay, so players can
        // prepare and play without decoding anything.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The player is the default: the screens bind it with several actions.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        // AudioCacheService is registered for its own intent, so a bind to it gets the cache's
        // binder rather than the player's default one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    /** The screen that the launcher starts, found through the manifest as a launcher finds it. */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Class<? extends Activity> screen =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible. idle() then
        // delivers the services its start asked for.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
        idle();
        return controller;
    }

    /** Delivers every intent the app started to its service, then lets the main thread run. */
    void idle() {
        // Runs pending main-thread work first, so any startService that work triggers is already
        // queued when the loop below drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue one intent at a time. Running the looper after each
        // start lets a service's reaction start further services, which this same loop then picks
        // up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String service = intent.getComponent().getClassName();
            // Intent has no equals of its own, so this removes that very bind.
            if (Binds.intents.remove(intent)) {
                continue;
            }
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Any other service (a playlist manager, a helper of the cache) runs as one instance, as on a device.
                if (!others.containsKey(service)) {
                    others.put(service, Robolectric.buildService(serviceClass(service)).create());
                }
                others.get(service).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs idle() until the other services are done too: an IntentService (a playlist manager)
     * works on its own thread, and what it broadcasts can start it again.
     */
    void settle() throws Exception {
        // Polls every 10 ms for up to 20 seconds. busy() is read both before and after idle(), so
        // a worker that finished during the pass, or one restarted by what idle() delivered, still
        // forces another round.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(10)) {
            final boolean busy = busy();
            idle();
            if (!busy && !busy()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("a service is still busy");
            }
        }
    }

    private boolean busy() throws ReflectiveOperationException {
        // Reads IntentService's private looper field by reflection to see whether its worker
        // thread still has queued messages. Only services in others are checked, never audio or
        // cache.
        final Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        for (ServiceController<? extends Service> service : others.values()) {
            if ((service.get() instanceof IntentService) && !shadowOf((Looper) worker.get(service.get())).isIdle()) {
                return true;
            }
        }
        return false;
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A started intent naming a class that is not on the test classpath fails the test at
            // once.
            throw new AssertionError(e);
        }
    }

    /** Taps row i of a screen's track list. */
    void tapRow(Activity screen, int i) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row i must already be laid out on screen, since findViewHolderForAdapterPosition returns
        // null for a row without a view holder.
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        idle();
    }
}
