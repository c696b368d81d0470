/*
 * Runs the survey photo flow on one screen. The user types a project name on the start screen, the
 * camera writes to a temporary file, a review screen takes notes and a reference, and BitmapUtils
 * saves the image in the background with coordinates, address and logo stamped on it. A
 * LocationService broadcast feeds latitude and longitude into an inner receiver, which builds a
 * grid, UTM or plain lat/lon string and refreshes the geocoded address in fields that the save
 * step reads. The lifecycle callbacks share screenNumber and the SharedPreferences store, and use
 * them to decide which widgets to show and when to delete the temporary photo.
 */
package com.com.survey.note;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;

/**
 * Registered as a process-wide lifecycle observer in onCreate, so onAppBackgrounded runs when the
 * whole app leaves the foreground, not only this activity.
 */
public class MainActivity extends AppCompatActivity implements LifecycleObserver {

    // Request Ids
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code passed to startActivityForResult in launchCamera and matched in
     * onActivityResult. Any other code, or a result that is not OK, is handled as a cancelled
     * capture.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10;
    /**
     * Must equal the authority of the FileProvider declared for the app. Otherwise getUriForFile
     * in launchCamera throws and the camera never starts.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.example.android.fileprovider";

    // Member variables
    SharedPreferences prefs;
    /**
     * Supplies the disk-IO executor used for every file deletion and save, so those run off the
     * main thread.
     */
    private AppExecutor mAppExecutor;
    /**
     * Downsampled photo decoded in onActivityResult. The save uses this bitmap rather than the
     * file, which is why the temporary file can be deleted before the save runs; it is set to null
     * after each save attempt.
     */
    private Bitmap mResultsBitmap;
    /**
     * Absolute path of the temporary capture file. It is set in launchCamera before the camera
     * starts, so onActivityResult and the cleanup tasks can find it.
     */
    private String mTempPhotoPath;
    /**
     * Address taken just before a save and passed to BitmapUtils.saveImage together with the
     * coordinates.
     */
    public String addressString;

    /**
     * Date string of the last camera tap, in the user's chosen format. It is compared with
     * oldDateString on the next tap and with dateToday in onResume.
     */
    private String dateString;
    LocationBroadcastReceiver receiver;
    /**
     * Last geocoded address line. getAddress never clears it, so it carries over between lookups.
     */
    private String address = null;
    private String projectName;
    private String oldProjectName;
    private String oldDateString;
    private String shortAddress;
    private String shortProject;
    private EditText projectInsert;
    private EditText notesInsert;
    private EditText referenceInsert;
    private Button mStartCamera, saveButton, deleteResumeButton;
    private Geocoder geocoder;
    private TextView projectType, coordinateType, projectText, coordinateText, addressType, addressText;
    private ConstraintLayout layoutResults, layoutSettings;
    Bitmap logo;
    private ImageView logoImage, closeLogoBtn, blueCircle, greyCircle;
    private TextView logoOption, addressOption, message, adText;
    private View adView;
    private ImageButton resetButton, settingsButton, galleryButton, notepadButton;
    /**
     * 1 while the start screen is shown and 2 on the review screen. onPause, onStop and
     * onBackPressed discard the temporary photo only in state 2.
     */
    int screenNumber = 1;
    String fullCoordinatesString, eastingTransformedString, northingTransformedString;
    /**
     * doubleBackToExitPressedOnce marks the 2000 ms window in which a second back press discards
     * the photo. wasImageSaved records the outcome of the last background save.
     */
    boolean doubleBackToExitPressedOnce = false, wasImageSaved = false;
    File lastImageFile = null;
    Animation circleAnim, fadeOutAnim, fadeInAnim, fadeOutFastAnim, diminishLittleAnim, expandLittleAnim;
    /**
     * Default accent colours, used until setButtonColor finds a usable swatch. hexDarkColor is the
     * pressed-state tint applied by the touch listeners.
     */
    String exactDateTime, dateToday, lastImagePath, hexColor = "#0058D1", hexDarkColor = "#002D61";
    /**
     * addressState and logoState decide whether getAddress shows the address and whether the save
     * stamps it and the logo. enterFirstLine is true when a camera tap starts a new project or
     * day.
     */
    Boolean addressState, logoState, enterFirstLine;
    List<Address> addresses;
    double accuracy;
    /**
     * Latest fix from the location broadcast. Both stay 0 until the first broadcast arrives and
     * are passed as they are to BitmapUtils.saveImage.
     */
    double latitudeWGS84, longitudeWGS84;


    /**
     * Wires views, animations and listeners first. Only after that are first-time users redirected
     * to the welcome screen; everyone else may see the new-app notice.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering on the process lifecycle makes onAppBackgrounded fire once every activity of
        // the app has stopped.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // remove app title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // view the first layout
        setContentView(R.layout.activity_main);

        // load preferences
        prefs = getSharedPreferences("com.com.survey.notes", Context.MODE_PRIVATE);
        // These starting values are replaced on each camera tap by photoAddressPref and
        // photoLogoPref.
        addressState = prefs.getBoolean("addressPref", false);
        logoState = prefs.getBoolean("logoPref", true);
        // dateString and oldDateString start out equal. The first camera tap therefore counts as a
        // new day or project only if today's date or the typed name differs from what was stored
        // last time.
        dateString = prefs.getString("date", "00.00.0000");
        oldDateString = prefs.getString("date", "00.00.0000");
        projectName = prefs.getString("project", "");
        oldProjectName = prefs.getString("project", "");

        receiver = new LocationBroadcastReceiver();
        mAppExecutor = new AppExecutor();

        // The Geocoder uses the device's default locale, so address parts come back in that
        // language, and getAddress removes them by matching that text.
        geocoder = new Geocoder(this, Locale.getDefault());

        adView = findViewById(R.id.ad_view);
        adText = findViewById(R.id.ads_text);

        deleteResumeButton = findViewById(R.id.deleteResumeButton);
        saveButton = findViewById(R.id.saveButton);
        mStartCamera = findViewById(R.id.startCamera);
        projectType = findViewById(R.id.projectType);
        coordinateType = findViewById(R.id.coordinateType);
        projectText = findViewById(R.id.projectText);
        coordinateText = findViewById(R.id.coordinateText);
        notesInsert = findViewById(R.id.notesInsert);
        referenceInsert = findViewById(R.id.referenceInsert);
        projectInsert = findViewById(R.id.projectInsert);
        addressType = findViewById(R.id.addressType);
        addressText = findViewById(R.id.addressText);
        layoutResults = findViewById(R.id.result_layout);
        logoImage = findViewById(R.id.logoView);
        resetButton = findViewById(R.id.reset_btn);
        settingsButton = findViewById(R.id.settings_button);
        galleryButton = findViewById(R.id.gallery_button);
        message = findViewById(R.id.saved_msg);
        closeLogoBtn = findViewById(R.id.close_image_btn);
        notepadButton = findViewById(R.id.notepad_button);


        // setting the animations
        circleAnim = AnimationUtils.loadAnimation(this, R.anim.expand_circle);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutFastAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
        diminishLittleAnim = AnimationUtils.loadAnimation(this, R.anim.diminish_little);
        expandLittleAnim = AnimationUtils.loadAnimation(this, R.anim.expand_little);

        blueCircle = findViewById(R.id.blue_dot);
        greyCircle = findViewById(R.id.grey_dot);

        fullCoordinatesString = "";

        // show survey start
        showSurveyStart();

        mStartCamera.setOnClickListener(view -> {

            // Each check shows UI when it fails: the permission check starts a request and the GPS
            // check opens a dialog. The camera launches only after both pass and more than 100 MB
            // is free.
            if (checkAndRequestPermissions() && checkGPSStatus()) {
                if (checkAvailableDiskSpace()) {
                    launchCamera();
                } else {
                    // The OK listener does nothing; the user frees space and taps the camera
                    // button again.
                    showDialogOK("Low disk space. Clear up some disk space and try again!",
                            (dialog, which) -> {
                            });
                }


            }
            // Everything from here runs on every tap, whether or not the camera launched, and it
            // finishes before the capture result arrives.
            addressState = prefs.getBoolean("photoAddressPref", true);

            // The logo can be stamped only when onResume loaded a logo bitmap. With no logo
            // stored, logoState is forced off.
            if (logo != null) {
                logoState = prefs.getBoolean("photoLogoPref", false);
            } else {
                logoState = false;
            }


            // set the current date to a string based on the format chosen in preferences
            if (prefs.getBoolean("DMYPref", true)) {
                dateString = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());

            } else if (prefs.getBoolean("MDYPref", false)) {
                dateString = new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault()).format(new Date());

            } else {
                dateString = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());

            }

            projectName = projectInsert.getText().toString();
            // A changed project name or a new calendar day marks the next save as the first entry
            // of a new run. The old values are then updated, so further taps in the same run leave
            // enterFirstLine false.
            if (!projectName.equals(oldProjectName) || !dateString.equals(oldDateString)) {
                //if new project or day
                enterFirstLine = true;
                oldDateString = dateString;
                oldProjectName = projectName;
            } else {
                //if the project or day are the same
                enterFirstLine = false;
            }

            // Storing the date and project lets onCreate and onResume put the project name back on
            // the same day.
            prefs.edit().putString("date", dateString).apply();
            projectName = projectInsert.getText().toString();
            prefs.edit().putString("project", projectName).apply();


        });

        resetButton.setOnClickListener(view -> {
            // Clears both the field and the stored name, so onResume no longer restores it.
            projectInsert.setText("");
            prefs.edit().putString("project", "").apply();


        });


        saveButton.setOnClickListener(view -> {


            // get the permissions AND gps
            if (checkAndRequestPermissions() && checkGPSStatus() && prefs.getBoolean("saveButtonClickable", true)) {

                prefs.edit().putBoolean("saveButtonClickable", false).apply();
                // The fields are read from their views at the moment of the tap. The reference and
                // notes locals are effectively final, so the background lambda can capture them.
                projectInsert = findViewById(R.id.projectInsert);
                projectName = projectInsert.getText().toString();

                EditText referenceInsert = findViewById(R.id.referenceInsert);
                String reference = referenceInsert.getText().toString();

                EditText notesInsert = findViewById(R.id.notesInsert);
                String notes = notesInsert.getText().toString();


                // The geocoder lookup runs on this thread, so addressString is set before the save
                // task below is queued to read it.
                addressString = getAddress();


                // The disk task deletes the temporary capture first. This does not lose the photo,
                // because it was already decoded into mResultsBitmap.
                mAppExecutor.diskIO().execute(() -> {
                    BitmapUtils.deleteImageFile(MainActivity.this, mTempPhotoPath);

                    try {
                        lastImageFile = BitmapUtils.saveImage(this, mResultsBitmap, projectName, reference, notes,
                                latitudeWGS84, longitudeWGS84, fullCoordinatesString, addressString,
                                addressState, logoState, logo);
                        // doesFileExist rejects a null, missing or zero-length file, so an empty
                        // write counts as a failure.
                        wasImageSaved = doesFileExist(lastImageFile);
                        lastImagePath = lastImageFile.getAbsolutePath();
                        // The stored path decides whether showSurveyStart shows the gallery button
                        // and which file showPhoto opens.
                        prefs.edit().putString("lastImagePath", lastImagePath).apply();

                        Log.d("mylog", "photo saved in " + prefs.getString("lastImagePath", ""));
                        // On failure the bitmap and screen state are reset, and the error screen
                        // is started from the background thread.
                        if (!wasImageSaved) {
                            mResultsBitmap = null;
                            screenNumber = 1;
                            mAppExecutor.diskIO().execute(() -> BitmapUtils.deleteImageFile(this, mTempPhotoPath));
                            startActivity(new Intent(MainActivity.this, ErrorActivity.class));
                            Log.d("mylog", "BOOLEAN works");
                        }
                    } catch (IOException e) {
                        mResultsBitmap = null;
                        screenNumber = 1;
                        mAppExecutor.diskIO().execute(() -> BitmapUtils.deleteImageFile(this, mTempPhotoPath));
                        startActivity(new Intent(MainActivity.this, ErrorActivity.class));
                        e.printStackTrace();

                    }
                    mResultsBitmap = null;
                });

                // Starts on the UI thread straight away, in parallel with the background write.
                // The animation does not wait for the save to finish.
                doSaveAnimation();
            }


        });

        deleteResumeButton.setOnClickListener(view -> {
            // Uses its own latch, deleteButtonClickable, which showSurveyStart resets, so the
            // discard cannot be triggered twice during the animation.
            if (checkAndRequestPermissions() && prefs.getBoolean("deleteButtonClickable", true)) {
                prefs.edit().putBoolean("deleteButtonClickable", false).apply();

                message.setTextColor(Color.WHITE);


                mAppExecutor.diskIO().execute(() -> {

                    BitmapUtils.deleteImageFile(MainActivity.this, mTempPhotoPath);
                });

                doDeleteButtonAnimation();


            }
        });


        settingsButton.setOnClickListener(view -> {


            startActivity(new Intent(MainActivity.this, SettingsActivity.class));


        });

        galleryButton.setOnClickListener(view -> {

            // The gallery button is shown only when this path points to a non-empty file (see
            // showSurveyStart).
            File file = new File(prefs.getString("lastImagePath", ""));
            Log.d("mylog", file.getAbsolutePath());

            showPhoto(file);
        });

        closeLogoBtn.setOnClickListener(view -> {
            // Turning the flag off dismisses the placeholder. When no logo path is stored,
            // loadImageFromStorage then shows the empty image in a 100 by 300 dp slot; the bitmap
            // it returns is ignored here.
            prefs.edit().putBoolean("showCloseLogoBtn", false).apply();
            loadImageFromStorage();

            closeLogoBtn.setVisibility(View.GONE);
        });

        logoImage.setOnClickListener(view -> {
            // Opens settings with pickFromGallery set, but only while the placeholder flag is
            // still on. Once the placeholder is dismissed, taps on the logo do nothing.
            if (prefs.getBoolean("showCloseLogoBtn", true)) {
                prefs.edit().putBoolean("pickFromGallery", true).apply();

                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        notepadButton.setOnClickListener(view -> {
            startActivity(new Intent(MainActivity.this, NotepadActivity.class));

        });

        adView.setOnClickListener(view -> {
            try {
                // The market scheme opens a store app. When no app handles it, the https page
                // opens in a browser instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gps.survey.cam")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gps.survey.cam")));
            }

        });


        // The touch listeners only tint and animate. Returning false lets the click listeners
        // still receive the tap.
        mStartCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The pressed state uses the darker shade that setButtonColor computes
                        // alongside hexColor.
                        mStartCamera.getBackground().setColorFilter(Color.parseColor(hexDarkColor), PorterDuff.Mode.SRC_ATOP);
                        mStartCamera.startAnimation(diminishLittleAnim);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, setButtonColor runs again and reapplies the normal tint from
                        // the stored swatches.
                        setButtonColor();
                        mStartCamera.startAnimation(expandLittleAnim);
                        break;
                }
                return false;
            }
        });


        saveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        saveButton.getBackground().setColorFilter(Color.parseColor(hexDarkColor), PorterDuff.Mode.SRC_ATOP);
                        saveButton.startAnimation(diminishLittleAnim);
                        break;
                    case MotionEvent.ACTION_UP:
                        setButtonColor();
                        saveButton.startAnimation(expandLittleAnim);
                        break;
                }
                return false;
            }
        });


        deleteResumeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The discard button is animated on press but, unlike the other two
                        // buttons, never tinted.
                        deleteResumeButton.startAnimation(diminishLittleAnim);
                        break;

                    case MotionEvent.ACTION_UP:
                        setButtonColor();
                        deleteResumeButton.startAnimation(expandLittleAnim);
                        break;
                }
                return false;
            }
        });

        // A user who never pressed Welcome's button starts there.
        if (!prefs.getBoolean("welcomeShown", false)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        int newAppCounter = prefs.getInt("newAppDialogCounter", 0);
        // The notice appears at most three times. The counter is incremented before showing, so
        // stored values 0, 1 and 2 show it and 3 stops it.
        if (newAppCounter < 3) {
            prefs.edit().putInt("newAppDialogCounter", newAppCounter + 1).apply();
            newAppDialog("SurveyNote will no longer be maintained!", "We invite you to transition to " +
                            "our newer app called SurveyCam. \n\nSurveyCam offers greatly " +
                            "improved usability and customization, more features and overall better " +
                            "performance. Check it out!",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener. Only the positive button opens the
                            // store; "Later" just closes the dialog.
                            if (which == AlertDialog.BUTTON_POSITIVE) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gps.survey.cam")));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gps.survey.cam")));
                                }

                            }
                        }
                    }
            );


        }

    }


    /**
     * Restarts location tracking, reloads the logo and today's date, and redraws the start screen.
     * It runs after onActivityResult when returning from the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();


        // Location is tracked only when some output needs it. onPause applies the same check
        // before unregistering the receiver.
        if (turnOnLocation()) {
            startService();
            new LocationBroadcastReceiver();
        }



        // load the logo
        logo = loadImageFromStorage();


        Log.d("mylog", "ON RESUME");


        // reload date
        // get date format from shared prefs and set the current date to a string
        if (prefs.getBoolean("DMYPref", true)) {
            dateToday = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());

        } else if (prefs.getBoolean("MDYPref", false)) {
            dateToday = new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault()).format(new Date());

        } else {
            dateToday = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());

        }

        // Overwrites the stored date with today even if no photo was taken, so the next onCreate
        // starts from today's date.
        prefs.edit().putString("date", dateToday).apply();

        // dateString still holds the date of the last camera tap, or the value loaded in onCreate.
        // The typed project name is therefore restored only on the same day.
        if (dateToday.equals(dateString)) {
            projectInsert.setText(projectName);
        }

        setButtonColor();


        // When onActivityResult saved straight away, screenNumber is still 1 and the start screen
        // is redrawn. After showFinalCheck it is 2 and the review screen is left alone.
        if (screenNumber == 1) {
            showSurveyStart();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }


    }

    /**
     * Stops location work and stores the typed project name whenever the activity leaves the
     * foreground, including while the camera app is open.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Location updates stop on every pause, for example while the camera is in front, and
        // onResume starts them again.
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, LocationBroadcastReceiver.class));
        if (turnOnLocation()) {
            // Unregisters only under the same condition that registered the receiver in onResume.
            unregisterReceiver(receiver);
        }

        // delete the photo from the forbidden cache directory
        if (screenNumber == 2) {

            mAppExecutor.diskIO().execute(() -> BitmapUtils.deleteImageFile(MainActivity.this, mTempPhotoPath));
        }

        // Storing the typed name here lets onCreate reload it if the process is killed.
        projectName = projectInsert.getText().toString();
        prefs.edit().putString("project", projectName).apply();


    }

    @Override
    protected void onStop() {
        super.onStop();

        // delete the photo from the forbidden cache directory
        if (screenNumber == 2) {

            mAppExecutor.diskIO().execute(() -> BitmapUtils.deleteImageFile(MainActivity.this, mTempPhotoPath));


        }

    }

    // App backgrounded
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // Triggered through the process lifecycle registration in onCreate once all of the app's
        // activities have stopped.
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, LocationBroadcastReceiver.class));
    }


    /**
     * Handles the answer to the permission request from checkAndRequestPermissions. The user's
     * original action is not retried and has to be repeated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Every permission starts as granted. Permissions left out of this request because
            // they were already held therefore pass the check below.
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with all required permissions
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

            // Fill with actual results from user
            if (grantResults.length > 0) {
                // Results are matched to names by index, because the two arrays are parallel.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for all permissions
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {


                    Toast.makeText(this, "Thanks", Toast.LENGTH_SHORT).show();
                } else {
                    // A rationale flag on any permission means the user can still be asked, so the
                    // dialog offers a new request. Otherwise the request was declined for good and
                    // the explanation screen opens.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showDialogOK("Camera, storage and location permissions required for this app.",
                                (dialog, which) -> {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkAndRequestPermissions();
                                            break;
                                    }
                                }
                        );
                    }

                    // Permission denied with "never ask again" - explain why the permissions are needed
                    else {
                        startActivity(new Intent(this, PermissionsExplained.class));


                    }
                }
            }
        }

    }

    /**
     * Plain message dialog. The listener receives BUTTON_POSITIVE when OK is pressed.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Shows the custom layout below the message. The same listener handles both buttons and tells
     * them apart by its which argument.
     */
    private void newAppDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.new_app_dialog, null);


        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(textEntryView)
                .setPositiveButton("Get the app", okListener)
                .setNegativeButton("Later", okListener)
                .create()
                .show();


    }


    /**
     * Handles the return from the camera. A successful capture is decoded, any fresh gallery copy
     * is removed, and the photo goes either to the review screen or straight to saving.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancelled capture, deletes the temporary file and returns
        // to the start screen.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            exactDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(new Date());


            // Decodes the temporary file into a bitmap in memory, so the file can be deleted later
            // without losing the photo.
            mResultsBitmap = BitmapUtils.resamplePic(this, mTempPhotoPath);

            try {
                // Removes a gallery entry the camera may have written besides the requested output
                // file. Failures are only logged, so the flow continues.
                deleteLastCapturedImage();

            } catch (IOException | ParseException e) {
                e.printStackTrace();
            }
            // The review screen is needed only when notes or a reference can be typed. Otherwise
            // the photo is saved at once, with whatever the hidden fields hold.
            if (prefs.getBoolean("photoNotesPref", true) || prefs.getBoolean("fileNotesPref", true)
                    || prefs.getBoolean("photoReferencePref", false) || prefs.getBoolean("fileReferencePref", false)) {
                showFinalCheck();

            } else {
                saveImage();


            }

            // saveImage has already read the fields by this point, so clearing them here only
            // gives the review screen blank inputs.
            referenceInsert.getText().clear();
            notesInsert.getText().clear();


        } else {
            BitmapUtils.deleteImageFile(this, mTempPhotoPath);
            showSurveyStart();


        }
    }


    @Override
    public void onBackPressed() {
        // On the start screen, back sends the task to the background instead of finishing the
        // activity.
        if (screenNumber == 1) {
            moveTaskToBack(true);
        } else {

            // A second press within 2000 ms discards the photo like the discard button, but
            // without checking or setting its latch.
            if (doubleBackToExitPressedOnce) {
                mAppExecutor.diskIO().execute(() -> BitmapUtils.deleteImageFile(MainActivity.this, mTempPhotoPath));
                doDeleteButtonAnimation();

                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Click BACK again to delete the photo", Toast.LENGTH_SHORT).show();

            // Resets the flag 2000 ms later on the main thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);

        }


    }

    /**
     * Creates a temporary file, hands its content URI to the camera app and waits for
     * REQUEST_IMAGE_CAPTURE. Nothing happens if no camera app resolves the intent.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If the temporary file cannot be created, the error is logged and the camera is
                // not started, leaving the start screen in place.
                photoFile = BitmapUtils.createTempImageFile(this);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                mTempPhotoPath = photoFile.getAbsolutePath();
                // The camera app writes the full-size image into this content URI, while the real
                // path is kept in mTempPhotoPath.
                Uri photoURI = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Shows the project entry, camera, settings and logo views, hides the review widgets and sets
     * screenNumber to 1.
     */
    private void showSurveyStart() {
        // Re-arms the one-shot latches of the save and discard buttons, so this must run before
        // either can be used again.
        prefs.edit().putBoolean("deleteButtonClickable", true).apply();
        prefs.edit().putBoolean("saveButtonClickable", true).apply();

        blueCircle.setVisibility(View.GONE);
        greyCircle.setVisibility(View.GONE);


        message.setVisibility(View.GONE);

        mStartCamera.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        deleteResumeButton.setVisibility(View.GONE);

        projectType.setVisibility(View.GONE);
        coordinateType.setVisibility(View.GONE);
        projectText.setVisibility(View.GONE);
        coordinateText.setVisibility(View.GONE);
        notesInsert.setVisibility(View.GONE);
        referenceInsert.setVisibility(View.GONE);

        deleteResumeButton.setVisibility(View.GONE);


        projectInsert.setVisibility(View.VISIBLE);

        addressText.setVisibility(View.GONE);
        addressType.setVisibility(View.GONE);

        resetButton.setVisibility(View.VISIBLE);

        layoutResults.setVisibility(View.GONE);

        settingsButton.setVisibility(View.VISIBLE);

        // The gallery button appears only when the last saved image still exists and is not empty.
        if (doesFileExist(new File(prefs.getString("lastImagePath", "")))) {
            galleryButton.setVisibility(View.VISIBLE);
        } else {
            Log.d("mylog", "last image is empty");
            galleryButton.setVisibility(View.GONE);
        }

        logoImage.setVisibility(View.VISIBLE);

        // The dismiss button for the placeholder logo shows only while no logo is stored and the
        // user has not dismissed it.
        if (prefs.getBoolean("showCloseLogoBtn", true) && prefs.getString("logoPath", "").equals("")) {
            closeLogoBtn.setVisibility(View.VISIBLE);
        } else {
            closeLogoBtn.setVisibility(View.GONE);
        }

        // Notepad access follows showTextFileButton, which depends on the typed project name and
        // on dateToday.
        if (showTextFileButton()) {
            notepadButton.setVisibility(View.VISIBLE);
        } else {
            notepadButton.setVisibility(View.GONE);
        }

        screenNumber = 1;

    }

    /**
     * Switches to the review screen with screenNumber 2. It shows the project, coordinates,
     * address and whichever note and reference fields the settings enable.
     */
    private void showFinalCheck() {

        // set project and reference name to be visible
        if (prefs.getBoolean("referencePref", false)) {
            referenceInsert.setHint("Reference No. (optional)");
        } else {
            referenceInsert.setHint("Chainage (optional)");
        }

        String projectName = projectInsert.getText().toString();
        // Long names are cut to 23 characters plus an ellipsis. For example, a 30-character name
        // shows its first 23 characters followed by "...".
        if (projectName.length() > 23) {
            shortProject = projectName.substring(0, 23) + "...";
            projectText.setText(shortProject);
        } else {
            projectText.setText(projectName);
        }
        // An empty name is shown as a dash. This check runs after the length branch, so it
        // overrides that branch's text.
        if (projectName.equals("")) {
            projectText.setText("-");
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        blueCircle.setVisibility(View.GONE);
        greyCircle.setVisibility(View.GONE);

        message.setVisibility(View.GONE);

        mStartCamera.setVisibility(View.GONE);

        saveButton.setVisibility(View.VISIBLE);
        deleteResumeButton.setVisibility(View.VISIBLE);

        projectType.setVisibility(View.VISIBLE);
        // Each optional field appears when it is enabled either for the photo stamp or for the
        // file output.
        if (prefs.getBoolean("photoCoordinatesPref", true) || prefs.getBoolean("fileCoordinatesPref", false)) {
            coordinateType.setVisibility(View.VISIBLE);
            coordinateText.setVisibility(View.VISIBLE);
        }

        projectText.setVisibility(View.VISIBLE);
        if (prefs.getBoolean("photoNotesPref", true) || prefs.getBoolean("fileNotesPref", true)) {
            notesInsert.setVisibility(View.VISIBLE);
        }
        if (prefs.getBoolean("photoReferencePref", false) || prefs.getBoolean("fileReferencePref", false)) {
            referenceInsert.setVisibility(View.VISIBLE);
        }

        deleteResumeButton.setVisibility(View.VISIBLE);

        projectInsert.setVisibility(View.GONE);

        // addressState was set from photoAddressPref on the last camera tap.
        if (addressState) {
            addressType.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);
        }

        layoutResults.setVisibility(View.VISIBLE);

        logoImage.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        galleryButton.setVisibility(View.GONE);
        closeLogoBtn.setVisibility(View.GONE);
        notepadButton.setVisibility(View.GONE);

        screenNumber = 2;
        referenceInsert.requestFocus();


    }

    /**
     * Returns true only when all four permissions are already held. Otherwise it starts an
     * asynchronous request and returns false, so the caller drops its action and the result
     * arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int storagePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        int cameraPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    void startService() {
        // Registers for the ACT_LOCATION action that onReceive checks, before the service is
        // started.
        IntentFilter filter = new IntentFilter("ACT_LOCATION");

        registerReceiver(receiver, filter);

        Intent i = new Intent(this, LocationService.class);
        startService(i);

    }


    public boolean checkGPSStatus() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so network location alone is treated as disabled. The
        // dialog offers the location settings screen, and false is returned at once without
        // waiting for the user.
        boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!statusOfGPS) {
            showDialogOK("Location must be enabled to use this app. Make sure to set the mode on high accuracy.",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                    break;
                            }
                        }
                    }
            );
        }
        return statusOfGPS;
    }

    /**
     * Reverse-geocodes the latest fix to at most one result and, if shortAddressPref is on, strips
     * parts out of its first address line. It shows the line when addressState is set and returns
     * it.
     */
    public String getAddress() {
        String number = "";
        String premises = "";
        String country = "";
        String adminArea = "";
        String feature = "";
        String street = "";
        String countryCode = "";
        String uk = null;
        try {


            // Blocking lookup on the calling thread. Both the save paths and the location receiver
            // call it.
            addresses = geocoder.getFromLocation(latitudeWGS84,
                    longitudeWGS84, 1);
            // Each missing part becomes an empty string, so the removals below can skip it.
            if (addresses != null && !addresses.isEmpty()
            ) {


                Log.d("mylog", "Address is available");

                if (addresses.get(0).getSubThoroughfare() != null) {
                    number = addresses.get(0).getSubThoroughfare();
                } else {
                    number = "";
                }

                if (addresses.get(0).getPremises() != null) {
                    premises = addresses.get(0).getPremises();
                } else {
                    premises = "";
                }


                if (addresses.get(0).getCountryName() != null) {
                    country = addresses.get(0).getCountryName();
                } else {
                    country = "";
                }

                if (addresses.get(0).getAdminArea() != null) {
                    adminArea = addresses.get(0).getAdminArea();
                } else {
                    adminArea = "";
                }

                if (addresses.get(0).getFeatureName() != null) {
                    feature = addresses.get(0).getFeatureName();
                } else {
                    feature = "";
                }

                if (addresses.get(0).getThoroughfare() != null) {
                    street = addresses.get(0).getThoroughfare();
                } else {
                    street = "";
                }

                if (addresses.get(0).getCountryCode() != null) {
                    countryCode = addresses.get(0).getCountryCode();
                } else {
                    countryCode = "";
                }

                uk = "UK";
                // The field is updated only on a successful lookup. A failed or empty lookup
                // therefore returns the previous address, or null before the first success.
                if (addresses.get(0).getAddressLine(0) != null) {
                    address = addresses.get(0).getAddressLine(0);
                }

                Log.d("mylog", "Address number: " + number);
                Log.d("mylog", "Address premises: " + premises);
                Log.d("mylog", "Address country: " + country);
                Log.d("mylog", "Address adminArea: " + adminArea);
                Log.d("mylog", "Address feature: " + feature);
                Log.d("mylog", "Address street: " + street);
                Log.d("mylog", "Address country code from google: " + countryCode);

            } else {
                uk = "";
                country = "";
                adminArea = "";
                feature = "";
                street = "";
                number = "";
               premises = "";
                countryCode = "";
            }
        } catch (IOException e) {
            uk = "";
            e.printStackTrace();
        }

        // The short form removes premises, house number, country, region, feature name and country
        // code from the full line. Each removal includes the separator written next to it, so ",
        // C" disappears when the country is C.
        if (address != null && prefs.getBoolean("shortAddressPref", false)) {

            if (!premises.isEmpty()) {
                address = address.replace(premises + ",", "");
            }
            if (!number.isEmpty()) {
                address = address.replace(number + " ", "");
            }
            if (!country.isEmpty()) {
                address = address.replace(", " + country, "");
            }
            if (!adminArea.isEmpty()) {
                address = address.replace(", " + adminArea, "");
            }
            if (!feature.isEmpty()) {
                address = address.replace(feature + ", ", "");
            }
            if (!countryCode.isEmpty()) {
                address = address.replace(", " + countryCode, "");
            }

            String secondNumber = "";
            // If the street name starts with a word followed by a space, and the removals took
            // that word out of the line, it is put back at the front followed by a comma.
            if (street != null && street.contains(" "))
                secondNumber = street.substring(0, street.indexOf(' '));
            if (!secondNumber.equals("")) {
                if (!address.contains(secondNumber)) {
                    address = secondNumber + ", " + address;
                }
            }
            // Removes the UK suffix both after a comma and after a space.
            address = address.replace(", " + uk, "");
            address = address.replace(" " + uk, "");
        }
        if (address != null && addressState) {


            // Only the display is cut to 23 characters plus "..."; the full string is returned for
            // saving.
            if (address.length() > 23) {
                shortAddress = address.substring(0, 23) + "...";
                addressText.setText(shortAddress);
            } else {
                addressText.setText(address);

            }
        }

        return address;
    }


    /**
     * Queries the shared external images and takes the last row returned. That row is deleted if
     * its file was modified within the last few seconds and its path does not contain the app
     * name, which keeps the app's own saved photos.
     */
    public void deleteLastCapturedImage() throws IOException, ParseException {


        // Run query

        String[] projection = {
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                BaseColumns._ID,
        };
        Uri extCapturedImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // No selection or sort order is given, so the last row is whatever the provider returns
        // last.
        Cursor cursor = getContentResolver().query(extCapturedImageUri, projection, null, null, null);
        if (cursor != null && cursor.moveToLast()) {

            String dataColumn = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));

            Log.d("mylog", dataColumn);


            // Date.toString follows the pattern "EEE MMM dd HH:mm:ss zzz yyyy". Once the colons
            // are removed, characters 11 to 16 are the six digits HHmmss.
            File last = new File(dataColumn);
            final long lastModified = last.lastModified();
            Date d = new Date(lastModified);
            String string = d.toString();
            string = string.replace(":", "");

            String shortenDate = "";
            String dayS = "";
            String yearS = "";
            String monthS = "";

            // For a normal toString this takes HHmmss; for example, a file modified at 14:23:07
            // gives "142307".
            if (string.length() > 6) {
                shortenDate = string.substring(11, 17);
            } else if (string.length() <= 6) {
                shortenDate = string.substring(string.length() - 6);

            }

            if (string.length() > 11) {
                // dayS takes the two-digit day plus the space after it, and monthS takes the
                // three-letter month abbreviation.
                String createDate = string.substring(0, 11);
                dayS = createDate.substring(8, 11);
                Log.d("mylog", "DAY: " + dayS);
                monthS = createDate.substring(4, 7);
                Log.d("mylog", "Month: " + monthS);
            }

            if (string.length() > 6) {
                // yearS is the last four characters, where toString puts the year.
                yearS = string.substring(string.length() - 4);
                Log.d("mylog", "YEAR: " + yearS);
            }

            int i = 69;

            // The abbreviation is turned into a two-digit month through an index. An abbreviation
            // outside these twelve leaves i at its initial value, which matches no case, so monthS
            // stays as parsed.
            switch (monthS) {
                case "Jan":
                    i = 0;
                    break;
                case "Feb":
                    i = 1;
                    break;
                case "Mar":
                    i = 2;
                    break;
                case "Apr":
                    i = 3;
                    break;
                case "May":
                    i = 4;
                    break;
                case "Jun":
                    i = 5;
                    break;
                case "Jul":
                    i = 6;
                    break;
                case "Aug":
                    i = 7;
                    break;
                case "Sep":
                    i = 8;
                    break;
                case "Oct":
                    i = 9;
                    break;
                case "Nov":
                    i = 10;
                    break;
                case "Dec":
                    i = 11;
                    break;

            }
            switch (i) {
                case 0:
                    monthS = "01";
                    break;
                case 1:
                    monthS = "02";
                    break;
                case 2:
                    monthS = "03";
                    break;
                case 3:
                    monthS = "04";
                    break;
                case 4:
                    monthS = "05";
                    break;
                case 5:
                    monthS = "06";
                    break;
                case 6:
                    monthS = "07";
                    break;
                case 7:
                    monthS = "08";
                    break;
                case 8:
                    monthS = "09";
                    break;
                case 9:
                    monthS = "10";
                    break;
                case 10:
                    monthS = "11";
                    break;
                case 11:
                    monthS = "12";
                    break;
            }


            // Builds the current time and each of the six preceding seconds for comparison with
            // the file time.
            Date currentTime0 = new Date(System.currentTimeMillis());

            Date currentTime1 = new Date(System.currentTimeMillis() - 1000);

            Date currentTime2 = new Date(System.currentTimeMillis() - 2000);

            Date currentTime3 = new Date(System.currentTimeMillis() - 3000);

            Date currentTime4 = new Date(System.currentTimeMillis() - 4000);

            Date currentTime5 = new Date(System.currentTimeMillis() - 5000);

            Date currentTime6 = new Date(System.currentTimeMillis() - 6000);


            String currentTimeString0 = String.valueOf(currentTime0);
            String currentTimeString1 = String.valueOf(currentTime1);
            String currentTimeString2 = String.valueOf(currentTime2);
            String currentTimeString3 = String.valueOf(currentTime3);
            String currentTimeString4 = String.valueOf(currentTime4);
            String currentTimeString5 = String.valueOf(currentTime5);
            String currentTimeString6 = String.valueOf(currentTime6);

            Log.d("mylog", currentTimeString5);

            // In Date.toString the time occupies characters 11 to 18, so this yields "HH:mm:ss"
            // before the colons are removed.
            String shortTime0 = currentTimeString0.substring(11, 19);
            String shortTime1 = currentTimeString1.substring(11, 19);
            String shortTime2 = currentTimeString2.substring(11, 19);
            String shortTime3 = currentTimeString3.substring(11, 19);
            String shortTime4 = currentTimeString4.substring(11, 19);
            String shortTime5 = currentTimeString5.substring(11, 19);
            String shortTime6 = currentTimeString6.substring(11, 19);


            String modifiedTime0 = shortTime0.replace(":", "");
            String modifiedTime1 = shortTime1.replace(":", "");
            String modifiedTime2 = shortTime2.replace(":", "");
            String modifiedTime3 = shortTime3.replace(":", "");
            String modifiedTime4 = shortTime4.replace(":", "");
            String modifiedTime5 = shortTime5.replace(":", "");
            String modifiedTime6 = shortTime6.replace(":", "");


            boolean compareModified = false;

            // A match with now or any of the previous five seconds counts as just taken. For
            // example, file time "142307" matches while the clock reads 14:23:07 through 14:23:12.
            if (shortenDate.equals(modifiedTime0) || shortenDate.equals(modifiedTime1) ||
                    shortenDate.equals(modifiedTime2) || shortenDate.equals(modifiedTime3)
                    || shortenDate.equals(modifiedTime4) || shortenDate.equals(modifiedTime5)) {
                compareModified = true;
            } else if (shortenDate.equals(modifiedTime6)) {
                if (modifiedTime0.contains(dayS) && modifiedTime0.contains(monthS) && modifiedTime0.contains(yearS)) {
                    compareModified = true;
                } else if (modifiedTime1.contains(dayS) && modifiedTime1.contains(monthS) && modifiedTime1.contains(yearS)) {
                    compareModified = true;
                } else if (modifiedTime2.contains(dayS) && modifiedTime2.contains(monthS) && modifiedTime2.contains(yearS)) {
                    compareModified = true;
                } else if (modifiedTime3.contains(dayS) && modifiedTime3.contains(monthS) && modifiedTime3.contains(yearS)) {
                    compareModified = true;
                } else if (modifiedTime4.contains(dayS) && modifiedTime4.contains(monthS) && modifiedTime4.contains(yearS)) {
                    compareModified = true;
                } else if (modifiedTime5.contains(dayS) && modifiedTime5.contains(monthS) && modifiedTime5.contains(yearS)) {
                    compareModified = true;
                } else if (modifiedTime6.contains(dayS) && modifiedTime6.contains(monthS) && modifiedTime6.contains(yearS)) {
                    compareModified = true;
                }
            }

            Log.d("mylog", "//" + shortenDate);
            Log.d("mylog", "0) " + modifiedTime0);
            Log.d("mylog", "1) " + modifiedTime1);
            Log.d("mylog", "2) " + modifiedTime2);
            Log.d("mylog", "3) " + modifiedTime3);
            Log.d("mylog", "4) " + modifiedTime4);
            Log.d("mylog", "5) " + modifiedTime5);
            Log.d("mylog", "6) " + modifiedTime6);


            // delete the camera app's own copy of the photo if it was taken just now
            if (!dataColumn.contains(getResources().getString(R.string.app_name))) {
                if (compareModified) {

                    Log.d("mylog", "its a match");

                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.Media._ID)
                    ), null);

                }
            }
        }

        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }

    }

    public boolean checkAvailableDiskSpace() {

        // Measures free space on primary external storage.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

        // For example, 4096-byte blocks with 51,200 free give 209,715,200 bytes, which becomes 200
        // MB and passes the 100 MB threshold. Integer division drops any fraction.
        bytesAvailable = bytesAvailable / (1024 * 1024); //available space in MB

        Log.d("mylog", "Disk space in MB: " + bytesAvailable);

        return bytesAvailable > 100;

    }


    /**
     * Runs the post-save transition on the main thread. The circle appears at 100 ms, the buttons
     * hide at 300 ms, the message fades in at 500 ms and out at 1700 ms, the start screen returns
     * at 1950 ms and the circle hides at 2600 ms.
     */
    public void doSaveAnimation() {
        removeKeyboard();
        // Blanking the label keeps the camera button empty until it is restored along with the
        // start screen.
        mStartCamera.setText("");
        saveButton.startAnimation(fadeOutFastAnim);
        deleteResumeButton.startAnimation(fadeOutFastAnim);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blueCircle.setVisibility(View.VISIBLE);

                blueCircle.startAnimation(circleAnim);
                blueCircle.bringToFront();

            }
        }, 100);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                deleteResumeButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);

            }
        }, 300);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                message.setText(R.string.save_msg);
                message.startAnimation(fadeInAnim);
                message.setVisibility(View.VISIBLE);


            }
        }, 500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                message.startAnimation(fadeOutFastAnim);
                message.setVisibility(View.GONE);


            }
        }, 1700);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Restores the start screen, which also re-arms the save and discard latches. Taps
                // before this point are ignored.
                showSurveyStart();

                mStartCamera.startAnimation(fadeInAnim);
                mStartCamera.setText(R.string.start_camera);


            }
        }, 1950);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


            }
        }, 2200);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                blueCircle.setVisibility(View.GONE);


            }
        }, 2600);


    }

    /**
     * Same timeline as doSaveAnimation, using the grey circle and the delete message.
     */
    public void doDeleteButtonAnimation() {
        removeKeyboard();
        mStartCamera.setText("");
        saveButton.startAnimation(fadeOutFastAnim);
        deleteResumeButton.startAnimation(fadeOutFastAnim);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                greyCircle.setVisibility(View.VISIBLE);

                greyCircle.startAnimation(circleAnim);
                greyCircle.bringToFront();

            }
        }, 100);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                saveButton.setVisibility(View.GONE);
                deleteResumeButton.setVisibility(View.GONE);

            }
        }, 300);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                message.setText(R.string.delete_msg);
                message.startAnimation(fadeInAnim);
                message.setVisibility(View.VISIBLE);


            }
        }, 500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                message.startAnimation(fadeOutFastAnim);
                message.setVisibility(View.GONE);


            }
        }, 1700);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                showSurveyStart();

                mStartCamera.startAnimation(fadeInAnim);
                mStartCamera.setText(R.string.start_camera);


            }
        }, 1950);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


            }
        }, 2200);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                greyCircle.setVisibility(View.GONE);


            }
        }, 2600);


    }

    public void removeKeyboard() {
        // Hides the keyboard for whichever view has focus. With nothing focused it does nothing.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }


    }

    /**
     * Shows the stored logo and returns it. When no logo path is stored, it shows the placeholder
     * or the empty image and returns null.
     */
    private Bitmap loadImageFromStorage() {

        Bitmap b = null;
        if (!prefs.getString("logoPath", "").equals("")) {
            try {
                String logoPath = prefs.getString("logoPath", "");
                // The logoPath preference names a directory, and the logo is the fixed file name
                // logo.png inside it.
                File f = new File(logoPath, "logo.png");
                try (FileInputStream in = new FileInputStream(f)) {
                    // decodeStream returns null for data it cannot decode; the view is then
                    // cleared and null is returned.
                    b = BitmapFactory.decodeStream(in);
                }
                logoImage.requestLayout();
                //get the density of the phone in order to set programmatically the height and width
                float scale = getResources().getDisplayMetrics().density;


                // 170 dp high by 250 dp wide converted to pixels; for example, density 2.0 gives
                // 340 by 500 px.
                int pixelsHeight = (int) (170 * scale);
                int pixelsWidth = (int) (250 * scale);
                logoImage.getLayoutParams().height = pixelsHeight;
                logoImage.getLayoutParams().width = pixelsWidth;
                logoImage.setImageBitmap(b);
                Log.d("mylog", "LOGO");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("mylog", "NOTLOGO1");
            }
        } else {
            Log.d("log", String.valueOf(prefs.getBoolean("showCloseLogoBtn", true)));

            if (prefs.getBoolean("showCloseLogoBtn", true)) {

                logoImage.setImageResource(R.drawable.random_logo);


            } else {
                logoImage.requestLayout();
                float scale = getResources().getDisplayMetrics().density;


                // Slot of 100 dp high by 300 dp wide for the empty image once the placeholder has
                // been dismissed.
                int pixelsHeight = (int) (100 * scale);
                int pixelsWidth = (int) (300 * scale);
                logoImage.getLayoutParams().height = pixelsHeight;
                logoImage.getLayoutParams().width = pixelsWidth;
                logoImage.setImageResource(R.drawable.empty_image);
                Log.d("mylog", "NOTLOGO2");
            }
        }
        return b;


    }

    /**
     * Inner receiver so it can write the activity's coordinate fields and views directly.
     * startService registers it and onPause unregisters it.
     */
    public class LocationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "ACT_LOCATION")) {
                // Missing extras read as 0, and a zero latitude skips the update, leaving the
                // previous strings in place.
                latitudeWGS84 = intent.getDoubleExtra("latitude", 0f);
                longitudeWGS84 = intent.getDoubleExtra("longitude", 0f);
                // "#" rounds to whole metres, so 316753.6 becomes "316754". "#.#####" keeps up to
                // five decimals and drops trailing zeros.
                DecimalFormat df = new DecimalFormat("#");
                DecimalFormat df5 = new DecimalFormat("#.#####");
                if (latitudeWGS84 != 0f && latitudeWGS84 != 0f) {

                    String epsg;
                    String projString;

                    //check preferences
                    if (prefs.getBoolean("irishPref", true)) {
                        epsg = "EPSG:29902";
                        projString = "+proj=tmerc +lat_0=53.5 +lon_0=-8 +k=1.000035 +x_0=200000 +y_0=250000 +ellps=mod_airy +towgs84=482.5,-130.6,564.6,-1.042,-0.214,-0.631,8.15 +units=m +no_defs";
                    } else {
                        epsg = "EPSG:27700";
                        projString = "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +ellps=airy +towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489 +units=m +no_defs";
                    }

                    //coordinate system transformation to get easting and northing from lat and lon
                    CRSFactory crsFactory = new CRSFactory();

                    // EPSG:4326 is geographic WGS84 latitude and longitude, the frame of the
                    // received fix.
                    CoordinateReferenceSystem sourceCrs = crsFactory.createFromName("EPSG:4326");
                    CoordinateReferenceSystem targetCrs = crsFactory.createFromParameters(epsg, projString);

                    BasicCoordinateTransform transformFromWGS84 = new BasicCoordinateTransform(sourceCrs, targetCrs);

                    // ProjCoordinate takes x then y, so longitude goes first and latitude second.
                    ProjCoordinate pSource = new ProjCoordinate(longitudeWGS84, latitudeWGS84);
                    ProjCoordinate pDest = new ProjCoordinate();

                    transformFromWGS84.transform(pSource, pDest);

                    // pDest.x is the easting and pDest.y the northing, in metres because of
                    // +units=m.
                    double easting = pDest.x;
                    double northing = pDest.y;

                    eastingTransformedString = df.format(easting);
                    northingTransformedString = df.format(northing);


                    // wgs84Pref takes precedence over UTMPref. With neither set, the grid values
                    // are shown, e.g. "E: 316754  N: 234567" with two spaces before N.
                    if (prefs.getBoolean("wgs84Pref", false)) {
                        fullCoordinatesString = df5.format(latitudeWGS84) + ", " + df5.format(longitudeWGS84);
                    } else if (prefs.getBoolean("UTMPref", false)) {
                        // getUTM also overwrites eastingTransformedString and
                        // northingTransformedString with its own values.
                        fullCoordinatesString = getUTM();
                    } else {
                        fullCoordinatesString = "E: " + eastingTransformedString + "  N: " + northingTransformedString;
                    }


                    if (!eastingTransformedString.equals("")) {


                        coordinateText.setText(fullCoordinatesString);
                    } else {
                        coordinateText.setText("...");
                    }

                    // Refreshes the address on every fix, so addressText and the address field
                    // follow the position.
                    getAddress();


                }

            }
        }
    }

    /**
     * True only when the stored text-file project name and date equal the typed name and
     * dateToday, the text-file option is on, and the file at textFilePath exists. A missing name
     * or date falls back to ":::", which must then equal the typed name.
     */
    public boolean showTextFileButton() {

        String oldName = prefs.getString("projectName", ":::");
        String oldDate = prefs.getString("projectDate", ":::");
        String path = prefs.getString("textFilePath", "");
        Log.d("log", oldDate);
        Log.d("log", oldName);
        Log.d("log", path);
        boolean textFileSwitch = prefs.getBoolean("textFilePref", false);
        String newName = projectInsert.getText().toString();

        File file = new File(path);

        Log.d("log", "PROJECT Name matches");
        Log.d("log", "OLD /" + oldName + "/");
        Log.d("log", "NEW/" + newName + "/");

        return oldName.equals(newName) && oldDate.equals(dateToday) && textFileSwitch && file.exists();


    }


    /**
     * Computes the UTM zone, latitude band letter, easting and northing of the current fix with a
     * closed-form series. It returns them as zone plus letter, then easting and northing in whole
     * metres, separated by spaces.
     */
    public String getUTM() {

        double easting;
        double northing;
        // Zones are 6 degrees wide; for example, longitude -6.26 gives floor(-1.043 + 31) = 29.
        int utmDegree = (int) Math.floor(longitudeWGS84 / 6 + 31);
        double k0 = 0.9996;
        double ecc = 0.0820944379;
        DecimalFormat df = new DecimalFormat("#");
        char utmLetter;


        // Determine the UTM zone letter designator
        if (this.latitudeWGS84 < -72) {
            utmLetter = 'C';
        } else if (this.latitudeWGS84 < -64) {
            utmLetter = 'D';
        } else if (this.latitudeWGS84 < -56) {
            utmLetter = 'E';
        } else if (this.latitudeWGS84 < -48) {
            utmLetter = 'F';
        } else if (this.latitudeWGS84 < -40) {
            utmLetter = 'G';
        } else if (this.latitudeWGS84 < -32) {
            utmLetter = 'H';
        } else if (this.latitudeWGS84 < -24) {
            utmLetter = 'J';
        } else if (this.latitudeWGS84 < -16) {
            utmLetter = 'K';
        } else if (this.latitudeWGS84 < -8) {
            utmLetter = 'L';
        } else if (this.latitudeWGS84 < 0) {
            utmLetter = 'M';
        } else if (this.latitudeWGS84 < 8) {
            utmLetter = 'N';
        } else if (this.latitudeWGS84 < 16) {
            utmLetter = 'P';
        } else if (this.latitudeWGS84 < 24) {
            utmLetter = 'Q';
        } else if (this.latitudeWGS84 < 32) {
            utmLetter = 'R';
        } else if (this.latitudeWGS84 < 40) {
            utmLetter = 'S';
        } else if (this.latitudeWGS84 < 48) {
            utmLetter = 'T';
        } else if (this.latitudeWGS84 < 56) {
            utmLetter = 'U';
        } else if (this.latitudeWGS84 < 64) {
            utmLetter = 'V';
        } else if (this.latitudeWGS84 < 72) {
            utmLetter = 'W';
        } else {
            utmLetter = 'X';
        }

        // Convert lat/lon to radians
        double latRad = this.latitudeWGS84 * Math.PI / 180;
        double lonRad = this.longitudeWGS84 * Math.PI / 180;
        // Central meridian of the zone; for example, zone 29 gives 29 * 6 - 183 = -9 degrees.
        double lonOrigin = (utmDegree * 6 - 183) * Math.PI / 180;

        double cosLat = Math.cos(latRad);
        double cosLatSq = Math.pow(cosLat, 2);
        double sin2Lat = Math.sin(this.latitudeWGS84 * 2 * Math.PI / 180);
        double xi = Math.log((cosLat * Math.sin(lonRad - lonOrigin) + 1)
                / (1 - cosLat * Math.sin(lonRad - lonOrigin))) * 0.5;

        //Compute the UTM Easting coordinate
        double A = xi * k0 * 6.39959362E06 / Math.pow(Math.pow(ecc, 2) * cosLatSq + 1, 0.5)
                * (Math.pow(ecc, 2) / 2 * Math.pow(xi, 2) * cosLatSq / 3 + 1);

        // Adds the 500000 m false easting and rounds to centimetres before formatting to whole
        // metres.
        easting = Math.round((A + 500000) * 100) * 0.01;

        //Compute the UTM Northing coordinate
        double eta = Math.atan(Math.tan(latRad) / Math.cos(lonRad - lonOrigin));
        double nu = (eta - latRad) * k0 * 6.399593625E06 / Math.sqrt(cosLatSq * 0.006739496742 + 1)
                * (Math.pow(xi, 2) * 0.003369748371 * cosLatSq + 1);
        double alpha1 = latRad + sin2Lat / 2;
        double alpha2 = alpha1 * 3 + sin2Lat * cosLatSq;
        double meridianArc = latRad - alpha1 * 0.005054622556 + alpha2 * 4.258201531e-05 / 4;

        northing = nu + (meridianArc - (alpha2 * 5 / 4 + sin2Lat * cosLatSq * cosLatSq) * 1.674057895e-07 / 3)
                * 6.3970337875500005E06;

        // southern hemisphere offset
        if (utmLetter < 'N') {
            northing += 10000000;
        }
        northing = Math.round(northing * 100) * 0.01;

        eastingTransformedString = df.format(easting);
        northingTransformedString = df.format(northing);


        return utmDegree + String.valueOf(utmLetter) + " " + eastingTransformedString + " " + northingTransformedString;

    }

    /**
     * Picks the accent from stored palette swatches. The dominant swatch is used unless it is zero
     * or equals one of the muted ones, then dark vibrant, then vibrant; with none set the previous
     * hexColor stays. Text turns grey on bright accents and white otherwise.
     */
    public void setButtonColor() {
        int dominant = prefs.getInt("dominantSwatch", 0);
        int darkVibrantSwatch = prefs.getInt("darkVibrantSwatch", 0);
        int vibrantSwatch = prefs.getInt("vibrantSwatch", 0);
        int darkMutedSwatch = prefs.getInt("darkMutedSwatch", 0);
        int mutedSwatch = prefs.getInt("mutedSwatch", 0);
        int lightMutedSwatch = prefs.getInt("lightMutedSwatch", 0);

        if (dominant != 0 && dominant != darkMutedSwatch && dominant != mutedSwatch && dominant != lightMutedSwatch) {
            // Masking with 0xFFFFFF drops alpha, so 0xFF3366CC formats as "#3366CC". The pressed
            // shade keeps 40% of each channel.
            hexColor = String.format("#%06X", (0xFFFFFF & dominant));
            hexDarkColor = String.format("#%06X", (0xFFFFFF & darkenColor(dominant, 0.4f)));

            if (isBrightColor(dominant)) {
                mStartCamera.setTextColor(getResources().getColor(R.color.grey));
                saveButton.setTextColor(getResources().getColor(R.color.grey));
                message.setTextColor(getResources().getColor(R.color.grey));

            } else {
                mStartCamera.setTextColor(Color.WHITE);
                saveButton.setTextColor(Color.WHITE);
                message.setTextColor(Color.WHITE);

            }


            Log.d("log", "dark vibrant swatch");
        } else if (darkVibrantSwatch != 0) {
            hexColor = String.format("#%06X", (0xFFFFFF & darkVibrantSwatch));
            hexDarkColor = String.format("#%06X", (0xFFFFFF & darkenColor(darkVibrantSwatch, 0.4f)));

            if (isBrightColor(darkVibrantSwatch)) {
                mStartCamera.setTextColor(getResources().getColor(R.color.grey));
                saveButton.setTextColor(getResources().getColor(R.color.grey));
                message.setTextColor(getResources().getColor(R.color.grey));
            } else {
                mStartCamera.setTextColor(Color.WHITE);
                saveButton.setTextColor(Color.WHITE);
                message.setTextColor(Color.WHITE);
            }


            Log.d("log", "dark vibrant swatch");
        } else if (vibrantSwatch != 0) {
            hexColor = String.format("#%06X", (0xFFFFFF & vibrantSwatch));
            hexDarkColor = String.format("#%06X", (0xFFFFFF & darkenColor(vibrantSwatch, 0.4f)));


            if (isBrightColor(vibrantSwatch)) {
                mStartCamera.setTextColor(getResources().getColor(R.color.grey));
                saveButton.setTextColor(getResources().getColor(R.color.grey));
                message.setTextColor(getResources().getColor(R.color.grey));

            } else {
                mStartCamera.setTextColor(Color.WHITE);
                saveButton.setTextColor(Color.WHITE);
                message.setTextColor(Color.WHITE);

            }


            Log.d("log", "vibrant swatch");
        } else {
            mStartCamera.setTextColor(Color.WHITE);
            saveButton.setTextColor(Color.WHITE);
            message.setTextColor(Color.WHITE);

        }

        Log.d("log", hexColor);


        // SRC_ATOP keeps the drawable's shape while replacing its colour.
        mStartCamera.getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
        saveButton.getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
        blueCircle.getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
        prefs.edit().putString("hexColor", hexColor).apply();
        prefs.edit().putString("hexDarkColor", hexDarkColor).apply();

    }

    /**
     * Scales each RGB channel by fraction and keeps alpha. For example, 0.4 turns (200, 100, 50)
     * into (80, 40, 20); the 255 cap matters only for fractions above 1.
     */
    public static int darkenColor(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = Math.round(fraction * red);
        green = Math.round(fraction * green);
        blue = Math.round(fraction * blue);
        return Color.argb(Color.alpha(color), Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Perceived brightness is the square root of weighted squared channels, counted as bright at
     * 200 or more: white gives 255 and pure red about 125. The result is also written to the
     * isBrightColor preference.
     */
    public boolean isBrightColor(int color) {
        boolean isBright = true;
        if (android.R.color.transparent == color) {
            return isBright;
        }

        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        if (brightness < 200) {
            isBright = false;
        }

        prefs.edit().putBoolean("isBrightColor", isBright).apply();
        return isBright;
    }


    /**
     * Location is needed when coordinates go on the photo or into the file, or when the text file
     * option is on.
     */
    public boolean turnOnLocation() {
        return prefs.getBoolean("photoCoordinatesPref", true) || prefs.getBoolean("fileCoordinatesPref", false) || prefs.getBoolean("textFilePref", false);
    }

    /**
     * Direct save used when no review screen is shown. It works like the save button but has no
     * latch, no animation and no screen reset on failure, and its toast appears as soon as the
     * task is queued, before the write finishes.
     */
    public void saveImage() {
        if (checkAndRequestPermissions() && checkGPSStatus()) {


            projectInsert = findViewById(R.id.projectInsert);
            projectName = projectInsert.getText().toString();

            EditText referenceInsert = findViewById(R.id.referenceInsert);
            String reference = referenceInsert.getText().toString();

            EditText notesInsert = findViewById(R.id.notesInsert);
            String notes = notesInsert.getText().toString();
            addressString = getAddress();

            mAppExecutor.diskIO().execute(() -> {
                BitmapUtils.deleteImageFile(MainActivity.this, mTempPhotoPath);

                try {
                    lastImageFile = BitmapUtils.saveImage(this, mResultsBitmap, projectName, reference, notes,
                            latitudeWGS84, longitudeWGS84, fullCoordinatesString, addressString,
                            addressState, logoState, logo);

                    wasImageSaved = doesFileExist(lastImageFile);

                    lastImagePath = lastImageFile.getAbsolutePath();

                    prefs.edit().putString("lastImagePath", lastImagePath).apply();

                    if (!wasImageSaved) {

                        startActivity(new Intent(MainActivity.this, ErrorActivity.class));
                    }
                } catch (IOException e) {
                    startActivity(new Intent(MainActivity.this, ErrorActivity.class));
                    e.printStackTrace();

                }
                mResultsBitmap = null;
            });
            Toast.makeText(this, "Image saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts a file as saved only if it is non-null, exists and has non-zero length.
     */
    public boolean doesFileExist(File file) {

        if (file == null) {
            Log.d("mylog", "photo NOT saved because file is null");
            return false;
        } else if (!file.exists()) {
            Log
                    .d("mylog", "photo NOT saved because file does not exist");

            return false;
        } else if (file.length() == 0) {
            Log.d("mylog", "photo NOT saved because file is empty");

            return false;
        } else {
            Log.d("mylog", "photo saved");

            return true;
        }

    }

    /**
     * Finds the gallery row whose display name equals the file name and opens that image in a
     * viewer. The first matching name wins, and with no match the whole images collection URI is
     * opened.
     */
    public void showPhoto(File file) {
        String imageId = "";
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};


        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            if (name.equals(file.getName())) {
                imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (!imageId.equals("")) {
            // Appends the row id to the collection URI to address that single image.
            imageUri = imageUri.buildUpon().authority("media").appendPath(imageId).build();
        }
        Log.d("TagInfo", "Uri:  " + imageUri);


        Intent launchGalleryIntent = new Intent(Intent.ACTION_VIEW, imageUri);

        startActivity(launchGalleryIntent);

    }


    /**
     * Only logs; the trim level is not acted on.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d("TagInfo", "MEMORY cleared!");
    }


}
