/*
 * Lets the user choose which fields go on photos and into files, pick the address, reference,
 * coordinate and date formats, and add or remove a logo image. Every choice is saved at once to
 * the private SharedPreferences store "com.com.survey.notes". On creation and on every resume, the
 * screen reads the stored flags into mirror fields and redraws the logo thumbnail. It then pushes
 * the stored values into the checkboxes, spinners and switch, and attaches the checkbox listeners
 * after that. A picked logo is scaled to fit 500 by 500 and written as logo.png in a private app
 * directory, with the directory path kept under "logoPath". Palette then analyses the logo, and
 * its swatch colours are stored as ints. Spinner choices are saved as groups of mutually exclusive
 * boolean keys, chosen by the text of the selected item.
 */
package com.com.survey.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.palette.graphics.Palette;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    /**
     * Each checkbox is tied to the preference key made of its field name plus "Pref", for example
     * photoDate to "photoDatePref".
     */
    CheckBox photoProject, fileProject, photoNotes, fileNotes, photoDate,fileDate, photoCoordinates,fileCoordinates,photoAddress, photoTime,fileTime, photoReference, fileReference, photoLogo;
    Spinner dateSpinner, referenceSpinner, coordinatesSpinner, addressSpinner;
    /**
     * Mirror values filled by checkPrefs and updated by the checkbox listeners. Restoring the
     * widgets reads the stored preferences directly, not these fields.
     */
    Boolean photoProjectPref, fileProjectPref, photoNotesPref, fileNotesPref, photoReferencePref, fileReferencePref, photoDatePref, fileDatePref, photoCoordinatesPref,fileCoordinatesPref, photoAddressPref, photoTimePref,fileTimePref, photoLogoPref, shortAddressPref, longAddressPref, referencePref, chainagePref;
    ImageButton backButton, infoButton, keyButton;
    ImageView plusButton, deleteImage;
    TextView logoLine1, logoLine2;
    /**
     * Assigned in onCreate before any other method runs. Every method and listener below assumes
     * it is non-null.
     */
    SharedPreferences prefs;
    ConstraintLayout clickLogo;
    /**
     * The most recently picked logo after resizing. It is set to null on back press.
     */
    Bitmap logo;
    String logoPath;
    int dominantColorInt;
    Switch textFileSwitch;

    /**
     * Request code sent with the image chooser. onActivityResult ignores results that carry any
     * other code.
     */
    public static final int PICK_IMAGE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);



        // Views are looked up first because every step below reads or configures them.
        findAllItems();

        //Load preferences
        prefs = this.getSharedPreferences("com.com.survey.notes", Context.MODE_PRIVATE);
        checkPrefs();
        // Besides showing the thumbnail, this recomputes and stores the logo's swatch colours.
        loadImageFromStorage();

        //Set item selected listeners for spinners
        addressSpinner.setOnItemSelectedListener(this);
        referenceSpinner.setOnItemSelectedListener(this);
        coordinatesSpinner.setOnItemSelectedListener(this);
        dateSpinner.setOnItemSelectedListener(this);

        //Set spinners
        // Create an ArrayAdapter using the string array resource and a custom spinner layout
        ArrayAdapter<CharSequence> addressAdapter = ArrayAdapter.createFromResource(this,
                R.array.address_array, R.layout.spinner_text);
        ArrayAdapter<CharSequence> referenceAdapter = ArrayAdapter.createFromResource(this,
                R.array.reference_array, R.layout.spinner_text);
        ArrayAdapter<CharSequence> coordinatesAdapter = ArrayAdapter.createFromResource(this,
                R.array.coordinates_array, R.layout.spinner_text);
        ArrayAdapter<CharSequence> dateAdapter = ArrayAdapter.createFromResource(this,
                R.array.date_array, R.layout.spinner_text);
        // Specify the layout to use when the list of choices appears
        addressAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        referenceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        coordinatesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        dateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        // Apply the adapter to the spinner
        addressSpinner.setAdapter(addressAdapter);
        referenceSpinner.setAdapter(referenceAdapter);
        coordinatesSpinner.setAdapter(coordinatesAdapter);
        dateSpinner.setAdapter(dateAdapter);

        // Runs before dealWithCheckboxes, so the setChecked calls that restore state do not
        // trigger the listeners and write values back.
        setCheckboxesAndSpinners();

        dealWithCheckboxes();


        // Each navigation button finishes this screen, so it is not left on the back stack.
        backButton.setOnClickListener(v-> {
            startActivity(new Intent(SettingsActivity.this, MainActivity.class));
            finish();
        });

        infoButton.setOnClickListener(v-> {
            startActivity(new Intent(SettingsActivity.this, InfoActivity.class));
            finish();
        });

        keyButton.setOnClickListener(v-> {
            startActivity(new Intent(SettingsActivity.this, KeyActivity.class));
            finish();
        });


        // Acts as a toggle driven by the stored path. With no logo it opens the chooser; with a
        // logo it removes it.
        clickLogo.setOnClickListener(v->{
            if (prefs.getString("logoPath", "").equals("")) {
                // The picked image arrives later in onActivityResult. Only these three swatch keys
                // are zeroed here; the muted swatch keys keep their earlier values.
                pickImage();
                prefs.edit().putInt("darkVibrantSwatch", 0).apply();
                prefs.edit().putInt("vibrantSwatch", 0).apply();
                prefs.edit().putInt("dominantSwatch", 0).apply();
            } else {
                // Clearing the path alone is enough to mark the logo as absent. Both
                // loadImageFromStorage and the logo checkbox test for an empty path.
                prefs.edit().putString("logoPath","").apply();
                plusButton.setImageResource(R.drawable.ic_plus);
                deleteImage.setVisibility(View.GONE);
                logoLine1.setText("Add your");
                // Unchecking fires the logo listener, which stores photoLogoPref as false.
                photoLogo.setChecked(false);
                prefs.edit().putInt("darkVibrantSwatch", 0).apply();
                prefs.edit().putInt("vibrantSwatch", 0).apply();
                prefs.edit().putInt("dominantSwatch", 0).apply();
                Toast.makeText(this, "Image (logo) watermark disabled!", Toast.LENGTH_SHORT).show();
            }
        });

        textFileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the switch's current state, so the key always equals what the switch
                // shows.
                if (textFileSwitch.isChecked())
                    prefs.edit().putBoolean("textFilePref", true).apply();
                else prefs.edit().putBoolean("textFilePref", false).apply();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // One-shot request flag. It is cleared before the click so a later resume does not repeat
        // it. Because the click toggles, a stored logo is removed here instead of the chooser
        // opening.
        if (prefs.getBoolean("pickFromGallery", false)) {
            prefs.edit().putBoolean("pickFromGallery", false).apply();
            clickLogo.performClick();
        }
        // Matches the remove/add labels to whether a logo path is stored, because the logo may
        // have changed while this screen was in the background.
        if (prefs.getString("logoPath", "").equals("")) {
            deleteImage.setVisibility(View.GONE);
            logoLine1.setText("Add your");
        } else {
            deleteImage.setVisibility(View.VISIBLE);
            logoLine1.setText("Remove your");
        }
        // Re-reads everything, since preferences may have changed in the chooser or on other
        // screens.
        checkPrefs();
        loadImageFromStorage();
        setCheckboxesAndSpinners();

        // Attaching again replaces each checkbox's previous listener rather than adding a second
        // one. setChecked in the line above only calls a listener when the state actually changes.
        dealWithCheckboxes();



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes fall through with no effect.
        if (requestCode==PICK_IMAGE && resultCode==RESULT_OK) {
            if (data == null) {
                Toast.makeText(this, "Image could not be loaded!", Toast.LENGTH_LONG).show();
            } else {
                // try-with-resources closes the provider stream on every exit path, including
                // exceptions.
                try (InputStream inputStream = getContentResolver().openInputStream(Objects.requireNonNull(data.getData()))) {
                    // decodeStream returns null when the data is not a decodable image, which the
                    // next branch reports.
                    logo = BitmapFactory.decodeStream(inputStream);
                    if (logo == null) {
                        Toast.makeText(this, "Image could not be loaded!", Toast.LENGTH_LONG).show();
                    } else {
                        // For example, a 2000 by 1000 photo becomes 500 by 250. A 100 by 100 image
                        // is enlarged to 500 by 500, because resizeBitmap always fits the box.
                        logo = resizeBitmap(logo,500,500);
                        // The file name is fixed, so a new logo overwrites the previous one. The
                        // stored value is the directory, not the file.
                        String logoPath = saveToInternalStorage(logo);
                        prefs.edit().putString("logoPath", logoPath).apply();
                        // Reloads from the saved file to show the thumbnail and to store the new
                        // logo's swatch colours.
                        loadImageFromStorage();
                        deleteImage.setVisibility(View.VISIBLE);
                        logoLine1.setText("Remove your");



                        // Checking the logo box from the Yes button passes the listener's path
                        // test, because logoPath was stored just above. Dismissing the dialog
                        // without a button leaves the box as it was.
                        showDialogOK("Add image (logo) as watermark onto photos?",
                                (dialog, which) -> {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            photoLogo.setChecked(true);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            photoLogo.setChecked(false);
                                            break;

                                    }
                                });
                    }
                    // Runs whether or not decoding succeeded, but is skipped when an IOException
                    // is thrown.
                    prefs.edit().putBoolean("showCloseLogoBtn", false).apply();
                } catch(IOException e) {
                    Toast.makeText(this, "Image could not be loaded!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Drops the bitmap reference before leaving; navigation then matches the back button.
        logo=null;
        startActivity(new Intent(SettingsActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // Dispatches on the displayed text of the item, so these labels must match the spinner
        // array resources exactly. Text matching no case changes nothing. Each case sets one key
        // of its group to true and the rest to false.
        switch (parent.getItemAtPosition(pos).toString()) {
            case "Short Address":
                prefs.edit().putBoolean("shortAddressPref", true).apply();
                prefs.edit().putBoolean("fullAddressPref", false).apply();
                Log.d("mylog", "Set on short Address");
                break;
            case "Full Address":
                prefs.edit().putBoolean("fullAddressPref", true).apply();
                prefs.edit().putBoolean("shortAddressPref", false).apply();
                Log.d("mylog", "Set on long address");
                break;
            case "Reference No.":
                prefs.edit().putBoolean("referencePref", true).apply();
                prefs.edit().putBoolean("chainagePref", false).apply();
                Log.d("mylog", "Set on reference");
                break;
            case "Chainage":
                prefs.edit().putBoolean("chainagePref", true).apply();
                prefs.edit().putBoolean("referencePref", false).apply();
                Log.d("mylog", "Set on chainage");
                break;
            case "WGS84 coordinates":
                prefs.edit().putBoolean("wgs84Pref", true).apply();
                prefs.edit().putBoolean("UTMPref", false).apply();
                prefs.edit().putBoolean("britishPref", false).apply();
                prefs.edit().putBoolean("irishPref", false).apply();
                break;
            case "UTM coordinates":
                prefs.edit().putBoolean("wgs84Pref", false).apply();
                prefs.edit().putBoolean("UTMPref", true).apply();
                prefs.edit().putBoolean("britishPref", false).apply();
                prefs.edit().putBoolean("irishPref", false).apply();
                break;
            case "British Grid coordinates":
                prefs.edit().putBoolean("britishPref", true).apply();
                prefs.edit().putBoolean("UTMPref", false).apply();
                prefs.edit().putBoolean("irishPref", false).apply();
                prefs.edit().putBoolean("wgs84Pref", false).apply();
                break;
            case "Irish Grid coordinates":
                prefs.edit().putBoolean("irishPref", true).apply();
                prefs.edit().putBoolean("UTMPref", false).apply();
                prefs.edit().putBoolean("britishPref", false).apply();
                prefs.edit().putBoolean("wgs84Pref", false).apply();
                break;
            case "Date DD.MM.YYYY":
                prefs.edit().putBoolean("DMYPref", true).apply();
                prefs.edit().putBoolean("MDYPref", false).apply();
                prefs.edit().putBoolean("YMDPref", false).apply();
                break;
            case "Date MM.DD.YYYY":
                prefs.edit().putBoolean("DMYPref", false).apply();
                prefs.edit().putBoolean("MDYPref", true).apply();
                prefs.edit().putBoolean("YMDPref", false).apply();
                break;
            case "Date YYYY.MM.DD":
                prefs.edit().putBoolean("DMYPref", false).apply();
                prefs.edit().putBoolean("MDYPref", false).apply();
                prefs.edit().putBoolean("YMDPref", true).apply();
                break;
        }
        // Logging only. With no stored chainage key, the default of true makes this line log.
        if (prefs.getBoolean("chainagePref", true)) Log.d("mylog", "BOOLEAN chainage");
        if (prefs.getBoolean("referencePref", false)) Log.d("mylog", "BOOLEAN reference");

    }

    /**
     * The defaults here match those used in setCheckboxesAndSpinners for the same checkbox keys,
     * so both agree when a key has never been written.
     */
    public void checkPrefs (){
        photoProjectPref = prefs.getBoolean("photoProjectPref", true);
        fileProjectPref = prefs.getBoolean("fileProjectPref", true);
        photoNotesPref = prefs.getBoolean("photoNotesPref", true);
        fileNotesPref = prefs.getBoolean("fileNotesPref", true);
        photoReferencePref = prefs.getBoolean("photoReferencePref", false);
        fileReferencePref = prefs.getBoolean("fileReferencePref", false);
        photoDatePref = prefs.getBoolean("photoDatePref", true);
        fileDatePref = prefs.getBoolean("fileDatePref", true);
        photoCoordinatesPref = prefs.getBoolean("photoCoordinatesPref", true);
        fileCoordinatesPref = prefs.getBoolean("fileCoordinatesPref", false);
        photoAddressPref = prefs.getBoolean("photoAddressPref", true);
        photoTimePref = prefs.getBoolean("photoTimePref", true);
        fileTimePref = prefs.getBoolean("fileTimePref", true);
        photoLogoPref = prefs.getBoolean("photoLogoPref", false);
        shortAddressPref = prefs.getBoolean("shortAddressPref", false);
        longAddressPref = prefs.getBoolean("longAddressPref", true);
        referencePref = prefs.getBoolean("referencePref", false);
        chainagePref = prefs.getBoolean("chainagePref", true);
    }

    /**
     * Restores widget state straight from storage. Used in both onCreate and onResume.
     */
    public void setCheckboxesAndSpinners (){
        photoProject.setChecked(prefs.getBoolean("photoProjectPref", true));
        fileProject.setChecked(prefs.getBoolean("fileProjectPref", true));
        photoNotes.setChecked(prefs.getBoolean("photoNotesPref", true));
        fileNotes.setChecked(prefs.getBoolean("fileNotesPref", true));
        photoReference.setChecked(prefs.getBoolean("photoReferencePref", false));
        fileReference.setChecked(prefs.getBoolean("fileReferencePref", false));
        photoDate.setChecked(prefs.getBoolean("photoDatePref", true));
        fileDate.setChecked(prefs.getBoolean("fileDatePref", true));
        photoCoordinates.setChecked(prefs.getBoolean("photoCoordinatesPref",  true));
        fileCoordinates.setChecked(prefs.getBoolean("fileCoordinatesPref",  false));
        photoAddress.setChecked(prefs.getBoolean("photoAddressPref", true));
        photoTime.setChecked(prefs.getBoolean("photoTimePref", true));
        fileTime.setChecked(prefs.getBoolean("fileTimePref", true));
        photoLogo.setChecked(prefs.getBoolean("photoLogoPref", false));

        //Set spinners to remembered values
        if (prefs.getBoolean("shortAddressPref", false)) {
            addressSpinner.setSelection(0,true);
            Log.d("mylog", "shortAddress");
        }
        if (prefs.getBoolean("fullAddressPref", true)) {
            addressSpinner.setSelection(1,true);
            Log.d("mylog", "fullAddress");
        }
        if (prefs.getBoolean("chainagePref", true)) {
            referenceSpinner.setSelection(0,true);
            Log.d("mylog", "chainagePref");
        }
        if (prefs.getBoolean("referencePref", false)) {
            referenceSpinner.setSelection(1,true);
            Log.d("mylog", "referencePref");
        }
        if (prefs.getBoolean("wgs84Pref", true)) {
            coordinatesSpinner.setSelection(0,true);
            Log.d("mylog", "WGS84");
        }
        if (prefs.getBoolean("UTMPref", false)) {
            coordinatesSpinner.setSelection(1,true);
            Log.d("mylog", "UTM");
        }
        if (prefs.getBoolean("britishPref", false)) {
            coordinatesSpinner.setSelection(2,true);
            Log.d("mylog", "britishPref");
        }
        if (prefs.getBoolean("irishPref", false)) {
            coordinatesSpinner.setSelection(3,true);
            Log.d("mylog", "irishPref");
        }
        // Same pattern for the date formats: DMYPref is index 0, MDYPref index 1 and YMDPref index
        // 2.
        if (prefs.getBoolean("DMYPref", true)) dateSpinner.setSelection(0,true);
        if (prefs.getBoolean("MDYPref", false)) dateSpinner.setSelection(1,true);
        if (prefs.getBoolean("YMDPref", false)) dateSpinner.setSelection(2,true);

        // The switch defaults to off when textFilePref has never been stored.
        textFileSwitch.setChecked(prefs.getBoolean("textFilePref", false));

    }

    /**
     * Must run after setContentView. Before that, findViewById returns null for these ids.
     */
    public void findAllItems(){
        photoProject = findViewById(R.id.project_switch1);
        fileProject = findViewById(R.id.project_switch2);
        photoNotes = findViewById(R.id.notes_switch1);
        fileNotes = findViewById(R.id.notes_switch2);
        photoReference = findViewById(R.id.reference_switch1);
        fileReference = findViewById(R.id.reference_switch2);
        photoDate = findViewById(R.id.date_switch1);
        fileDate = findViewById(R.id.date_switch2);
        photoCoordinates = findViewById(R.id.coordinates_switch1);
        fileCoordinates = findViewById(R.id.coordinates_switch2);
        photoAddress = findViewById(R.id.address_switch1);
        photoTime = findViewById(R.id.time_switch1);
        fileTime = findViewById(R.id.time_switch2);
        photoLogo = findViewById(R.id.logo_switch1);

        //Spinners
        addressSpinner = findViewById(R.id.address_settings);
        referenceSpinner = findViewById(R.id.reference_settings);
        coordinatesSpinner = findViewById(R.id.coordinates_settings);
        dateSpinner= findViewById(R.id.date_settings);

        backButton = findViewById(R.id.back_button);
        infoButton = findViewById(R.id.info_button);
        clickLogo = findViewById(R.id.add_logo);
        plusButton = findViewById(R.id.plus_button);
        logoLine1 =findViewById(R.id.addLogoText1);
        logoLine2 =findViewById(R.id.addLogoText2);
        deleteImage = findViewById(R.id.delete);
        textFileSwitch= findViewById(R.id.textfile_switch);

        keyButton = findViewById(R.id.key_button);

    }

    /**
     * Photo-side boxes persist their state as-is. The file-side project, notes, date and time
     * boxes cannot be turned off, and the logo box needs a stored logo.
     */
    public void dealWithCheckboxes(){
        photoProject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Reads isChecked rather than the callback argument. Both hold the same new state.
                photoProjectPref = photoProject.isChecked();
                if (photoProjectPref) prefs.edit().putBoolean("photoProjectPref", true).apply();
                else prefs.edit().putBoolean("photoProjectPref", false).apply();
            }
        });
        fileProject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fileProjectPref = fileProject.isChecked();
                if (fileProjectPref) prefs.edit().putBoolean("fileProjectPref", true).apply();
                else {
                    // Re-checking fires this listener again with true, which stores true, so the
                    // key ends up true and the toast explains why.
                    fileProject.setChecked(true);
                    Toast.makeText(SettingsActivity.this, R.string.project_always_on, Toast.LENGTH_SHORT).show();}
            }
        });

        photoNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                photoNotesPref = photoNotes.isChecked();
                if (photoNotesPref) prefs.edit().putBoolean("photoNotesPref", true).apply();
                else prefs.edit().putBoolean("photoNotesPref", false).apply();
            }
        });
        fileNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fileNotesPref = fileNotes.isChecked();
                if (fileNotesPref) prefs.edit().putBoolean("fileNotesPref", true).apply();
                else {
                    // Same locked-on rule as the file project box: unchecking is reverted and a
                    // toast is shown.
                    fileNotes.setChecked(true);
                    Toast.makeText(SettingsActivity.this, R.string.notes_always_on, Toast.LENGTH_SHORT).show();}
            }
        });

        photoReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                photoReferencePref = photoReference.isChecked();
                if (photoReferencePref) prefs.edit().putBoolean("photoReferencePref", true).apply();
                else prefs.edit().putBoolean("photoReferencePref", false).apply();
            }
        });
        fileReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fileReferencePref = fileReference.isChecked();
                if (fileReferencePref) prefs.edit().putBoolean("fileReferencePref", true).apply();
                else prefs.edit().putBoolean("fileReferencePref", false).apply();
            }
        });
        photoCoordinates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                photoCoordinatesPref = photoCoordinates.isChecked();
                if (photoCoordinatesPref) prefs.edit().putBoolean("photoCoordinatesPref", true).apply();
                else prefs.edit().putBoolean("photoCoordinatesPref", false).apply();
            }
        });
        fileCoordinates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fileCoordinatesPref = fileCoordinates.isChecked();
                // Unlike the other file-side boxes above, file coordinates can be stored as false.
                if (fileCoordinatesPref) prefs.edit().putBoolean("fileCoordinatesPref", true).apply();
                else prefs.edit().putBoolean("fileCoordinatesPref", false).apply();
            }
        });
        photoDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                photoDatePref = photoDate.isChecked();
                if (photoDatePref) prefs.edit().putBoolean("photoDatePref", true).apply();
                else prefs.edit().putBoolean("photoDatePref", false).apply();
            }
        });
        fileDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fileDatePref = fileDate.isChecked();
                if (fileDatePref) prefs.edit().putBoolean("fileDatePref", true).apply();
                else {
                    // Locked on like the file project and notes boxes.
                    fileDate.setChecked(true);
                    Toast.makeText(SettingsActivity.this, R.string.date_always_on, Toast.LENGTH_SHORT).show();}
            }
        });
        photoTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                photoTimePref = photoTime.isChecked();
                if (photoTimePref) prefs.edit().putBoolean("photoTimePref", true).apply();
                else prefs.edit().putBoolean("photoTimePref", false).apply();
            }
        });
        fileTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fileTimePref = fileTime.isChecked();
                if (fileTimePref) prefs.edit().putBoolean("fileTimePref", true).apply();
                else {
                    // Locked on as well. The nested call stores true through the same listener.
                    fileTime.setChecked(true);
                    Toast.makeText(SettingsActivity.this, R.string.time_always_on, Toast.LENGTH_SHORT).show();
                }
            }
        });

        photoAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                photoAddressPref = photoAddress.isChecked();
                if (photoAddressPref) prefs.edit().putBoolean("photoAddressPref", true).apply();
                else prefs.edit().putBoolean("photoAddressPref", false).apply();
            }
        });

        photoLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking is refused while no logo path is stored. The reverting
                // setChecked(false) runs this listener again and stores false.
                photoLogoPref = photoLogo.isChecked();
                if (photoLogoPref) {
                    if (prefs.getString("logoPath", "").equals("")) {
                        photoLogo.setChecked(false);
                        Toast.makeText(SettingsActivity.this, "No image (logo) loaded!", Toast.LENGTH_LONG).show();
                    } else  prefs.edit().putBoolean("photoLogoPref", true).apply();}
                else prefs.edit().putBoolean("photoLogoPref", false).apply();
            }
        });
    }



    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Returns the directory's absolute path, not the file's; loadImageFromStorage appends the same
     * fixed name. The path is returned even when the write fails.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the directory under the app's private data area if it does not exist yet.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,"logo.png");

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 95, fos);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * With an empty stored path nothing happens, and the current thumbnail stays as it is.
     */
    private void loadImageFromStorage() {

        String logoPath = prefs.getString("logoPath", "");
        if (!logoPath.equals("")) {
            try {
                File f=new File(logoPath, "logo.png");
                Bitmap b;
                // The inner try-with-resources closes the file stream before the bitmap is used. A
                // missing file surfaces as an IOException caught below.
                try (FileInputStream in = new FileInputStream(f)) {
                    b = BitmapFactory.decodeStream(in);
                }
                plusButton.setImageBitmap(b);
                // Every successful load also refreshes the stored swatch colours, so they follow
                // whatever logo is on disk.
                getDominantColor(b);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the source to the largest size that fits inside maxWidth by maxHeight while keeping
     * its aspect ratio, enlarging small images as well. A non-positive bound returns the source
     * unchanged.
     */
    private static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = source.getWidth();
            int height = source.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // A relatively wider box means height is the limit. For example, 1000 by 2000 into 500
            // by 500 gives ratioBitmap 0.5 and ratioMax 1.0, so the width becomes 250 and the
            // height 500. A 2000 by 1000 source gives ratio 2.0 and takes the else branch: 500 by
            // 250.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            // The int casts truncate, so a computed 249.9 becomes 249. The true argument enables
            // filtering when scaling.
            return Bitmap.createScaledBitmap(source, finalWidth, finalHeight, true);
        } else {
            return source;
        }
    }

    /**
     * generate() runs synchronously on the calling thread. Here that is the main thread, via
     * loadImageFromStorage.
     */
    public Palette createPaletteSync(Bitmap bitmap) {
        return Palette.from(bitmap).generate();
    }

    public void getDominantColor(Bitmap bitmap) {
        Palette p = createPaletteSync(bitmap);
        // Any of these getters returns null when the palette found no swatch of that kind.
        Palette.Swatch darkVibrantSwatchColor = p.getDarkVibrantSwatch();
        Palette.Swatch darkMutedSwatchColor = p.getDarkMutedSwatch();
        Palette.Swatch vibrantSwatchColor = p.getVibrantSwatch();
        Palette.Swatch dominantSwatchColor = p.getDominantSwatch();
        Palette.Swatch mutedSwatchColor = p.getMutedSwatch();
        Palette.Swatch lightMutedSwatchColor = p.getLightMutedSwatch();

        // Only swatches that exist are written. A missing swatch leaves its key holding whatever
        // an earlier logo stored, or the zero written when the logo was picked or removed.
        if (darkVibrantSwatchColor != null) {
            prefs.edit().putInt("darkVibrantSwatch", darkVibrantSwatchColor.getRgb()).apply();
        }
        if (lightMutedSwatchColor != null) {
            prefs.edit().putInt("lightMutedSwatch", lightMutedSwatchColor.getRgb()).apply();
        }

        if (mutedSwatchColor != null) {
            prefs.edit().putInt("mutedSwatch", mutedSwatchColor.getRgb()).apply();
        }
        if (darkMutedSwatchColor != null) {
            prefs.edit().putInt("darkMutedSwatch", darkMutedSwatchColor.getRgb()).apply();
        }
        if (vibrantSwatchColor != null) {
            prefs.edit().putInt("vibrantSwatch", vibrantSwatchColor.getRgb()).apply();
        }
        if (dominantSwatchColor != null) {
            prefs.edit().putInt("dominantSwatch", dominantSwatchColor.getRgb()).apply();
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Closing the
     * dialog another way calls neither.
     */
    public void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Yes", okListener)
                .setNegativeButton("No", okListener)
                .create()
                .show();
    }

    /**
     * Required by OnItemSelectedListener. An empty selection changes no preference.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
