/*
 * Builds one app environment per test. It starts the StubServer and points both API URL properties
 * at it, resets the DatabasePlz singleton, grants the manifest's permissions, mounts storage, sets
 * the memory class, installs a media-store provider, and creates the single ServicePlz whose
 * binder answers every bindService. Robolectric queues startService intents instead of running
 * them, so pump delivers them along with the main looper's work. await repeats pump until a
 * condition holds, and stop must be called at the end.
 */
package com.jalbevia.rangefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import com.jalbevia.clientplz.database.DatabasePlz;
import com.jalbevia.clientplz.service.ServicePlz;
import com.jalbevia.stubserver.StubServer;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does under Robolectric what Android does for an installed app: the server stand-in the app is
 * pointed at, the permissions the manifest asks for, mounted storage, a phone's memory class, its
 * media store, one running ServicePlz that every bindService reaches, and the services that
 * startService asks for.
 */
public class AppHost {
    public final StubServer server;
    public final Application app;
    public final MediaStoreProvider media;
    public final ServiceController<ServicePlz> service;
    /**
     * Grows with each start that pump delivers, so every start command gets a new id.
     */
    private int startId;

    public AppHost() throws Exception {
        server = new StubServer().start();
        // Both properties point at the same server, so both API clients reach it.
        System.setProperty("jalbevia.api.url", server.url());
        System.setProperty("fujipub.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        // The database singleton outlives Robolectric's per-test reset of SQLite; a new app gets a new one.
        Field instance = DatabasePlz.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Sets the static field to null through reflection, so the first use in this test builds a
        // new database.
        instance.set(null, null);
        // GET_PERMISSIONS fills requestedPermissions, the list granted on the next lines.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(info.requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The memory class, in megabytes, that ActivityManager reports to the app.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(48);
        // Registered under MediaStore's authority, so the app's media Uris resolve to this
        // provider.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Only created here; onStartCommand runs later, when pump delivers a start.
        service = Robolectric.buildService(ServicePlz.class).create();
        // Every bindService to ServicePlz gets this binder, so all screens share one service
        // instance.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ServicePlz.class),
                service.get().onBind(new Intent(app, ServicePlz.class)));
    }

    /** Runs what is queued on the main looper and the services that were started meanwhile. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each delivered start can queue more looper work and more starts, so the loop runs until
        // none is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component maps to an empty name and is dropped.
            String cls = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (cls.equals(ServicePlz.class.getName())) {
                service.withIntent(started).startCommand(0, ++startId);
            } else if (cls.equals(C2DMReceiver.class.getName())) {
                // Each start gets a new C2DMReceiver instance with start id 1.
                Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds (network calls and worker threads run for real), or fails after 10 s. */
    public void await(String what, BooleanSupplier condition) {
        // A 10 s wall-clock deadline. A condition already true returns after one pump, without
        // sleeping.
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
                // The sleep gives worker threads and real network calls time to progress between
                // pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void stop() {
        // The service is destroyed before the server goes away.
        service.destroy();
        server.stop();
    }

    /** The phone's media store: each scanned file under a content Uri, with its path (_data). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Files are kept in scan order, and a file's Uri id is its index plus 1: the first file
         * scanned ends in /1.
         */
        private final List<File> files = new ArrayList<>();

        public synchronized Uri uriFor(File file) {
            // Scanning the same path again returns the Uri it already has.
            if (!files.contains(file)) files.add(file);
            return Uri.parse("content://media/external/images/media/" + (files.indexOf(file) + 1));
        }

        public synchronized File file(Uri uri) {
            // The inverse of uriFor. A segment that is not a number, or an id beyond the list,
            // throws.
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) { // MediaStore.scanFile
            Bundle out = new Bundle();
            // arg is the file path, and the answer carries the file's Uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, uriFor(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with only the _data column, whatever projection or selection was
            // asked for.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[] {file(uri).getPath()});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are accepted and ignored; the list changes only through uriFor.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
