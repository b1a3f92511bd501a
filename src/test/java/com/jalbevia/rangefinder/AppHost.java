package com.jalbevia.rangefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import com.jalbevia.clientplz.database.DatabasePlz;
import com.jalbevia.clientplz.service.ServicePlz;
import com.jalbevia.stubserver.StubServer;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does under Robolectric what Android does for an installed app: the server stand-in the app is
 * pointed at, the permissions the manifest asks for, mounted storage, a phone's memory class, one
 * running ServicePlz that every bindService reaches, and the services that startService asks for.
 */
public class AppHost {
    public final StubServer server;
    public final Application app;
    public final ServiceController<ServicePlz> service;
    private int startId;

    public AppHost() throws Exception {
        server = new StubServer().start();
        System.setProperty("jalbevia.api.url", server.url());
        System.setProperty("fujipub.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        // The database singleton outlives Robolectric's per-test reset of SQLite; a new app gets a new one.
        Field instance = DatabasePlz.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(info.requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(48);
        service = Robolectric.buildService(ServicePlz.class).create();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ServicePlz.class),
                service.get().onBind(new Intent(app, ServicePlz.class)));
    }

    /** Runs what is queued on the main looper and the services that were started meanwhile. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String cls = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (cls.equals(ServicePlz.class.getName())) {
                service.withIntent(started).startCommand(0, ++startId);
            } else if (cls.equals(C2DMReceiver.class.getName())) {
                Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds (network calls and worker threads run for real), or fails after 10 s. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void stop() {
        service.destroy();
        server.stop();
    }
}
