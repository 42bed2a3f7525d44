package com.almevio.everglow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: launches a screen through its launcher
 * entry, creates the services the app binds to or starts and delivers their intents, and gives
 * every track the player opens ten seconds of media.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The support library's LocalBroadcastManager is a static that Robolectric doesn't reset:
        // with it, an earlier test's screens would still receive this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running service of that class, created (and bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
                IBinder binder = controller.get().onBind(new Intent());
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, n), binder);
                }
                return controller;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Launches the named screen as the home screen does: through its MAIN/LAUNCHER entry. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(String screen) {
        // The screens bind to the player as they start.
        service(AudioService.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(info.activityInfo.name), intent).setup();
                    settle();
                    return controller;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no launcher entry for " + screen);
    }

    /** Runs the main looper and delivers the services' start intents until none is left. */
    void settle() {
        for (Intent started; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((started = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            controller(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
        }
    }

    /**
     * Settles until the condition holds, in real time: the services' worker threads run meanwhile,
     * and the looper's clock stands still.
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
