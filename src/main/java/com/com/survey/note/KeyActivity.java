/*
 * Unlocks a preset configuration when the user types a matching key. The key button compares the
 * text field against a fixed string. On a match, setBearSettings writes a full set of photo and
 * file options, a resized logo and colours sampled from that logo into the shared preferences
 * file, then MainActivity opens. On a mismatch the field is tinted red and the user stays on this
 * screen. resizeBitmap, saveToInternalStorage and getDominantColor all work on the same decoded
 * logo, so the saved PNG and the stored swatch colours come from one bitmap bounded to 500 by 500.
 */
package com.com.survey.note;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.palette.graphics.Palette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KeyActivity extends AppCompatActivity {

    EditText keyInsert;
    TextView emailText;
    TextView keyInfo;
    /**
     * Opened on "com.com.survey.notes", the same preferences file that NotepadActivity and
     * WelcomeActivity read and write.
     */
    SharedPreferences prefs;
    Button keyButton;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);

        prefs = getSharedPreferences("com.com.survey.notes", Context.MODE_PRIVATE);

        backButton = findViewById(R.id.back_button);
        keyButton = findViewById(R.id.disable_key_btn);
        keyInsert = findViewById(R.id.keyInsert);
        keyInfo = findViewById(R.id.keyInfo);
        emailText = findViewById(R.id.email);

        // Starts SettingsActivity explicitly and finishes this screen, so leaving never relies on
        // what sits below on the back stack.
        backButton.setOnClickListener((x) -> {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
            finish();
        });

        keyButton.setOnClickListener((x) -> {

            // Activation key check
            if (keyInsert.getText().toString().equals("ACTIVATION_KEY_PLACEHOLDER")) {

                // Reached only on an exact, case-sensitive match of the whole text, so leading or
                // trailing spaces make the key fail.
                setBearSettings();

                Toast.makeText(KeyActivity.this, "Key successfully activated", Toast.LENGTH_SHORT).show();

                // Finishing after the start removes this screen, so Back from MainActivity does
                // not return to key entry.
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
                finish();

            } else {
                // The red tint stays on the field after a failed try, because nothing in this
                // class resets it on a later attempt.
                ColorStateList colorBlue = ColorStateList.valueOf(Color.RED);
                ViewCompat.setBackgroundTintList(keyInsert, colorBlue);
                Toast.makeText(KeyActivity.this, "Invalid key", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Follows the same path as the back button, so the system Back and the on-screen button
        // always end in the same place.
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
        finish();
    }

    /**
     * Each radio-style group gets exactly one true flag: full over short address, chainage over
     * reference, british among four coordinate formats and DMY among three date formats. Every put
     * uses its own editor and apply(). The new value is visible to readers of prefs at once, while
     * the disk write happens asynchronously.
     */
    public void setBearSettings(){

        // Project Title
        prefs.edit().putBoolean("photoProjectPref", true).apply();
        prefs.edit().putBoolean("fileProjectPref", true).apply();

        // Notes
        prefs.edit().putBoolean("photoNotesPref", false).apply();
        prefs.edit().putBoolean("fileNotesPref", true).apply();

        // Reference
        prefs.edit().putBoolean("photoReferencePref", false).apply();
        prefs.edit().putBoolean("fileReferencePref", true).apply();

        // Date
        prefs.edit().putBoolean("photoDatePref", true).apply();
        prefs.edit().putBoolean("fileDatePref", true).apply();

        // Coordinates
        prefs.edit().putBoolean("photoCoordinatesPref", true).apply();
        prefs.edit().putBoolean("fileCoordinatesPref", false).apply();

        // Address
        prefs.edit().putBoolean("photoAddressPref", true).apply();

        // Time
        prefs.edit().putBoolean("photoTimePref", true).apply();
        prefs.edit().putBoolean("fileTimePref", true).apply();

        // Logo
        prefs.edit().putBoolean("photoLogoPref", true).apply();

        // Address Format
        prefs.edit().putBoolean("shortAddressPref", false).apply();
        prefs.edit().putBoolean("fullAddressPref", true).apply();

        // Reference Type
        prefs.edit().putBoolean("referencePref", false).apply();
        prefs.edit().putBoolean("chainagePref", true).apply();

        // Coordinate Format
        prefs.edit().putBoolean("britishPref", true).apply();
        prefs.edit().putBoolean("UTMPref", false).apply();
        prefs.edit().putBoolean("irishPref", false).apply();
        prefs.edit().putBoolean("wgs84Pref", false).apply();

        // Date Format
        prefs.edit().putBoolean("DMYPref", true).apply();
        prefs.edit().putBoolean("MDYPref", false).apply();
        prefs.edit().putBoolean("YMDPref", false).apply();

        // Logo Path
        Bitmap bear_logo = BitmapFactory.decodeResource(getResources(), R.drawable.bear_logo);
        // Bounds the logo to 500 by 500 before both the saved file and the palette use it.
        Bitmap resizedLogo = resizeBitmap(bear_logo, 500, 500);
        String dirPath = saveToInternalStorage(resizedLogo);
        // The stored value is the imageDir directory path, not the file itself; the logo inside
        // that directory is always named logo.png.
        prefs.edit().putString("logoPath", dirPath).apply();

        // Generating Color Palette
        getDominantColor(resizedLogo);
    }

    /**
     * Writes imageDir/logo.png in app-private storage and overwrites it on each call; getDir
     * creates the directory when it is absent. Errors are printed and swallowed. The directory
     * path is returned whether or not the PNG was written.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File bg = new File(directory, "logo.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(bg);
            // PNG is lossless, so compress ignores the quality value 95.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 95, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when compress threw.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return directory.getAbsolutePath();
    }

    /**
     * Scales the bitmap to fit inside maxWidth by maxHeight and keeps its aspect ratio, so smaller
     * bitmaps are scaled up as well. If either bound is zero or negative, the input bitmap is
     * returned unchanged.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // Worked example with 500x500 bounds: a 1000x500 bitmap has ratio 2.0, which is not
            // above 1.0, so the height becomes 500 / 2.0 = 250 and the result is 500x250. A
            // 400x800 bitmap has ratio 0.5, so the width becomes 500 * 0.5 = 250 and the result is
            // 250x500. The int casts truncate.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
        } else {
            return bitmap;
        }
    }

    /**
     * generate() runs on the calling thread, which here is the UI thread during the key button
     * tap.
     */
    public Palette createPaletteSync(Bitmap bitmap) {
        return Palette.from(bitmap).generate();
    }

    /**
     * A swatch is null when the palette finds no colour of that kind, and only non-null swatches
     * are written. A missing kind therefore keeps whatever value its key already held in prefs.
     * Colours are stored as packed RGB ints from getRgb.
     */
    public void getDominantColor(Bitmap bitmap) {
        Palette palette = createPaletteSync(bitmap);
        Palette.Swatch swatchDarkVibrant = palette.getDarkVibrantSwatch();
        Palette.Swatch swatchDarkMuted = palette.getDarkMutedSwatch();
        Palette.Swatch swatchVibrant = palette.getVibrantSwatch();
        Palette.Swatch swatchDominant = palette.getDominantSwatch();
        Palette.Swatch swatchMuted = palette.getMutedSwatch();
        Palette.Swatch swatchLightMuted = palette.getLightMutedSwatch();
        if (swatchDarkVibrant != null) {
            prefs.edit().putInt("darkVibrantSwatch", swatchDarkVibrant.getRgb()).apply();
        }
        if (swatchLightMuted != null) {
            prefs.edit().putInt("lightMutedSwatch", swatchLightMuted.getRgb()).apply();
        }
        if (swatchMuted != null) {
            prefs.edit().putInt("mutedSwatch", swatchMuted.getRgb()).apply();
        }
        if (swatchDarkMuted != null) {
            prefs.edit().putInt("darkMutedSwatch", swatchDarkMuted.getRgb()).apply();
        }
        if (swatchVibrant != null) {
            prefs.edit().putInt("vibrantSwatch", swatchVibrant.getRgb()).apply();
        }
        if (swatchDominant != null) {
            prefs.edit().putInt("dominantSwatch", swatchDominant.getRgb()).apply();
        }
    }
}
