/*
 * A Robolectric fixture that plays the device and other apps. readyDevice sets preferences,
 * permissions, a resolvable camera intent, free storage, enabled GPS and a fake media store, and
 * it runs before launchMain. capture plays the camera round trip by writing a JPEG into the file
 * the app named. drain and settle wait for the app's single disk thread and then the main looper,
 * and fix feeds in a broadcast as LocationService sends it.
 */
package com.com.survey.note;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device and the other apps for the tests: permissions, the camera app, the media
 * store, free space and GPS.
 */
class Host {

    /**
     * Each row is {_ID, DISPLAY_NAME, DATA}. The list is static and shared, so readyDevice clears
     * it for each test.
     */
    static final List<Object[]> mediaRows = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("com.com.survey.notes", Context.MODE_PRIVATE);
    }

    /** A user past the first run and the notice, on a device ready to take a photo. */
    static void readyDevice() {
        prefs().edit().putBoolean("welcomeShown", true).putInt("newAppDialogCounter", 3).apply();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Makes the capture intent resolvable, so the app finds a camera app to start.
        answer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // Registers block counts for external storage, so checks on free space see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mediaRows.clear();
        // FileProvider keeps its roots in a static cache, and each test has a new cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // "media" is the MediaStore authority, so the app's queries and deletes on MediaStore URIs
        // reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Another app answers this intent. */
    static void answer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(190, 200, 210));
        return photo;
    }

    /** Taps Start camera and plays the camera app: the photo goes where the app asked. */
    static File capture(MainActivity main) throws IOException {
        main.findViewById(R.id.startCamera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The FileProvider URI's last segment is taken as the temp file's name in the cache
        // folder, where createTempImageFile put it.
        File temp = new File(main.getCacheDir(), uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result is delivered only after the JPEG is on disk, so the app finds the file
        // already filled.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        return temp;
    }

    /** Capture, Save, and the save animation run to its end. */
    static File captureAndSave(MainActivity main) throws IOException {
        capture(main);
        main.findViewById(R.id.saveButton).performClick();
        settle(main);
        // The empty default gives File("") if the app recorded no path.
        return new File(prefs().getString("lastImagePath", ""));
    }

    /** Waits for the disk thread's queued work, then runs the UI's delayed steps. */
    static void settle(MainActivity main) {
        // drain must come first, because main-thread work posted when the disk work ends exists
        // only after it finishes. idleFor then advances the fake clock by 3 s and runs the delayed
        // posts.
        drain(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Waits for the disk thread's queued work. */
    static void drain(MainActivity main) {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutor executor = ReflectionHelpers.getField(main, "mAppExecutor");
        // A single-thread executor runs tasks in queue order, so this countdown runs only after
        // all work queued before it.
        executor.diskIO().execute(done::countDown);
        try {
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A GPS fix as LocationService sends it; returns the coordinate row. */
    static String fix(MainActivity main, double latitude, double longitude) {
        app().sendBroadcast(new Intent("ACT_LOCATION").putExtra("latitude", latitude).putExtra("longitude", longitude));
        // Running the looper delivers the broadcast to the app's receiver before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(main, R.id.coordinateText);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static File picturesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app().getString(R.string.app_name));
    }

    /** The media store: rows of {_ID, DISPLAY_NAME, DATA}. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE});
            // The SIZE column is 1 in every row.
            for (Object[] row : mediaRows) cursor.addRow(new Object[]{row[0], row[1], row[2], 1});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A row is removed only when the selection is exactly "_id=<id>"; the args are
            // ignored. The method returns 1 if any row went, else 0.
            return mediaRows.removeIf(row -> selection.equals(MediaStore.Images.Media._ID + "=" + row[0])) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider operations return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
