/*
 * Robolectric tests follow a survey photo on the main screen from camera start through capture,
 * stamping, saving, discarding and text logging. They also cover permission refusal, GPS off, low
 * disk space and a failed save. Host helpers perform the capture, location fix, settling and fake
 * media rows. The tests then check view visibility, files on disk, EXIF position, preferences and
 * started intents. Every test begins from Host.readyDevice.
 */
package com.com.survey.note;

import static com.com.survey.note.Host.prefs;
import static com.com.survey.note.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyPhotoTest {

    @Before
    public void setUp() {
        Host.readyDevice();
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    /**
     * The camera request asks for output to a URI under the FileProvider authority. After capture
     * the result panel shows "-" for the empty project, plus coordinates, address and notes, while
     * the reference field stays hidden.
     */
    @Test
    public void surveyPhotoIsCheckedStampedAndSaved() throws Exception {
        MainActivity main = Host.launchMain();
        main.findViewById(R.id.startCamera).performClick();
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.example.android.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        File temp = Host.capture(main);
        assertEquals(View.VISIBLE, visibility(main, R.id.result_layout));
        assertEquals("-", text(main, R.id.projectText));
        assertEquals(View.VISIBLE, visibility(main, R.id.coordinateText));
        assertEquals(View.VISIBLE, visibility(main, R.id.addressText));
        assertEquals(View.VISIBLE, visibility(main, R.id.notesInsert));
        assertEquals(View.GONE, visibility(main, R.id.referenceInsert));

        // The text Host.fix returns for this position must begin with "E: ".
        assertEquals("E: ", Host.fix(main, -33.856784, 151.215297).substring(0, 3));
        ((EditText) main.findViewById(R.id.notesInsert)).setText("North pier");
        // Save is clicked twice, yet only one file ends up in the pictures folder, so a repeated
        // click does not save twice.
        main.findViewById(R.id.saveButton).performClick();
        main.findViewById(R.id.saveButton).performClick();
        Host.settle(main);

        File saved = new File(prefs().getString("lastImagePath", ""));
        assertEquals(Host.picturesDir(), saved.getParentFile());
        assertEquals(1, Host.picturesDir().list().length);
        // Saving moves the result into the pictures folder, and the temporary capture file is
        // gone.
        assertFalse(temp.exists());
        Bitmap taken = Host.photo();
        Bitmap stamped = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(taken.getWidth(), stamped.getWidth());
        // Near the top, the pixel at (200,20) matches the raw photo within 0x040404 as a packed
        // integer difference. The pixel at (399,299) has a blue channel below 150, so it has been
        // drawn over.
        assertTrue(Math.abs(taken.getPixel(200, 20) - stamped.getPixel(200, 20)) < 0x040404);
        assertTrue((stamped.getPixel(399, 299) & 0xFF) < 150);
        float[] position = new float[2];
        // getLatLong returns true, and both saved coordinates must match the fix to within 1e-5
        // degrees.
        assertTrue(new ExifInterface(saved.getPath()).getLatLong(position));
        assertEquals(-33.856784, position[0], 1e-5);
        assertEquals(151.215297, position[1], 1e-5);
        assertEquals(main.getString(R.string.save_msg), text(main, R.id.saved_msg));
        assertEquals(View.VISIBLE, visibility(main, R.id.startCamera));
        assertEquals(View.VISIBLE, visibility(main, R.id.gallery_button));
    }

    /**
     * Notes are off for both the photo and the file. The capture is therefore saved without
     * pressing save, the panel stays hidden, and the saved file is non-empty.
     */
    @Test
    public void withoutNotesOrReferenceThePhotoIsSavedAtOnce() throws Exception {
        prefs().edit().putBoolean("photoNotesPref", false).putBoolean("fileNotesPref", false).apply();
        MainActivity main = Host.launchMain();
        // A media store that answers the query with no cursor at all
        ShadowContentResolver.registerProviderInternal("media", null);
        Host.capture(main);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(main, R.id.result_layout));
        Host.settle(main);
        assertTrue(new File(prefs().getString("lastImagePath", "")).length() > 0);
    }

    /**
     * The delete button removes the temporary file and restores the camera button.
     */
    @Test
    public void deleteAndDoubleBackDiscardThePhoto() throws Exception {
        MainActivity main = Host.launchMain();
        File temp = Host.capture(main);
        main.findViewById(R.id.deleteResumeButton).performClick();
        Host.settle(main);
        assertFalse(temp.exists());
        assertEquals(main.getString(R.string.delete_msg), text(main, R.id.saved_msg));
        assertEquals(View.VISIBLE, visibility(main, R.id.startCamera));

        temp = Host.capture(main);
        // The first back press only warns.
        main.onBackPressed();
        assertEquals("Click BACK again to delete the photo", ShadowToast.getTextOfLatestToast());
        // Advancing the clock 2.1 s lets the double-press window lapse, so the next press counts
        // as a first press again and the file survives. The press after that falls inside the
        // window and deletes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        Host.drain(main);
        assertTrue(temp.exists());
        main.onBackPressed();
        Host.settle(main);
        assertFalse(temp.exists());
        assertEquals(View.GONE, visibility(main, R.id.result_layout));
        assertEquals(View.VISIBLE, visibility(main, R.id.startCamera));
    }

    /**
     * With the text file, reference and coordinates switched on, two photos give three lines: a
     * header with the project and date, then one line per photo. The controller is kept so the
     * screen can later be paused and resumed.
     */
    @Test
    public void textLogGetsALinePerPhotoAndOpensFromTheStartScreen() throws Exception {
        prefs().edit().putBoolean("textFilePref", true).putBoolean("fileReferencePref", true)
                .putBoolean("fileCoordinatesPref", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        EditText project = main.findViewById(R.id.projectInsert);
        project.setText("Bridge");
        for (String reference : new String[]{"K1", "K2"}) {
            Host.capture(main);
            ((EditText) main.findViewById(R.id.referenceInsert)).setText(reference);
            ((EditText) main.findViewById(R.id.notesInsert)).setText("pier " + reference);
            main.findViewById(R.id.saveButton).performClick();
            Host.settle(main);
        }
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
        File log = new File(prefs().getString("textFilePath", ""));
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("Bridge") && lines.get(0).contains(today));
        // Photo lines begin "Bridge | date" and end with the notes text.
        assertTrue(lines.get(2).startsWith("Bridge | " + today));
        assertTrue(lines.get(2).contains("Chainage: K2") && lines.get(2).endsWith("pier K2"));
        assertEquals("Bridge", prefs().getString("projectName", ""));
        assertEquals(today, prefs().getString("projectDate", ""));
        assertEquals(View.VISIBLE, visibility(main, R.id.notepad_button));

        project.setText("Tunnel");
        // Once the project text no longer matches the stored "Bridge", the notepad button is
        // hidden after resume.
        controller.pause().resume();
        assertEquals(View.GONE, visibility(main, R.id.notepad_button));
    }

    /**
     * The project name is typed and the camera started, then the first instance is destroyed. A
     * new launch shows "Bridge" again, and reset clears both the field and the stored "project"
     * value.
     */
    @Test
    public void projectNameIsKeptThroughTheDayUntilReset() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) first.get().findViewById(R.id.projectInsert)).setText("Bridge");
        first.get().findViewById(R.id.startCamera).performClick();
        first.pause().stop().destroy();

        MainActivity main = Host.launchMain();
        assertEquals("Bridge", text(main, R.id.projectInsert));
        main.findViewById(R.id.reset_btn).performClick();
        assertEquals("", text(main, R.id.projectInsert));
        assertEquals("", prefs().getString("project", null));
    }

    @Test
    public void galleryButtonOpensTheLastPhoto() throws Exception {
        MainActivity main = Host.launchMain();
        File saved = Host.captureAndSave(main);
        // A fake media row with id 7 holds the saved file's name and path. The gallery button must
        // view the content URI ending in that id.
        Host.mediaRows.add(new Object[]{7, saved.getName(), saved.getPath()});
        main.findViewById(R.id.gallery_button).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/7"), view.getData());
    }

    /**
     * With camera permission denied, the click starts only the permission request, and no second
     * request follows.
     */
    @Test
    public void missingPermissionsAreRequestedAndRefusalsExplained() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Host.launchMain();
        main.findViewById(R.id.startCamera).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // When a rationale is due, the refusal brings up a dialog, and its positive button makes a
        // new request. When no rationale is due, PermissionsExplained opens instead.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals(PermissionsExplained.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsOffLowSpaceAndAFailedSaveAreTold() throws Exception {
        MainActivity main = Host.launchMain();
        ShadowLocationManager gps = shadowOf(main.getSystemService(LocationManager.class));
        // With GPS off, confirming the dialog opens location settings only, and no camera start
        // follows.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.startCamera).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only 100 blocks are available, so the camera click shows the low space dialog and starts
        // nothing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        main.findViewById(R.id.startCamera).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Low disk space"));
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // With the parent made, a plain file is created at the pictures folder path. Saving then
        // fails and ErrorActivity is started.
        Host.picturesDir().getParentFile().mkdirs();
        assertTrue(Host.picturesDir().createNewFile());
        Host.captureAndSave(main);
        assertEquals(ErrorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
