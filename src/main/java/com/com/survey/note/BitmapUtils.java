/*
 * Handles a photo from the camera to the gallery. createTempImageFile makes the empty file the
 * camera writes into, and resamplePic decodes it near screen size. saveImage then draws a text
 * band and an optional logo on a mutable copy, writes it as a JPEG in Pictures/<app name> with
 * EXIF GPS tags and, when the text file preference is on, appends a line to a log kept per project
 * and per day. Which lines are stamped or logged, the date pattern and the reference label all
 * come from the "com.com.survey.notes" preferences.
 */
package com.com.survey.note;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Photo files: the camera's temp file, its decoding, and the stamped copy that is saved in the
 * public Pictures folder, with the day's text file of the project beside it.
 */
public class BitmapUtils {

    /**
     * A new empty .jpg in the app's cache folder, which the FileProvider paths cover.
     */
    static File createTempImageFile(Context context) throws IOException {
        // The stamp is only a prefix: createTempFile adds its own unique part, so two calls in the
        // same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", context.getCacheDir());
    }

    /**
     * Decodes the photo sampled down to about the screen's size.
     */
    static Bitmap resamplePic(Context context, String imagePath) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // The smaller ratio is taken so that neither side ends up below the screen's: a 4000x3000
        // photo on a 1000x750 screen gives min(4, 4) = 4. A photo smaller than the screen gives 0,
        // which the decoder treats as no sampling.
        options.inSampleSize = Math.min(options.outWidth / metrics.widthPixels, options.outHeight / metrics.heightPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    static boolean deleteImageFile(Context context, String imagePath) {
        return new File(imagePath).delete();
    }

    /**
     * Stamps the fields that the photo preferences choose on a copy of the photo, saves it as
     * JPEG with the fix in its EXIF GPS tags and, with the text file on, adds a line to the
     * project's text file of the day.
     */
    static File saveImage(Context context, Bitmap image, String project, String reference, String notes,
                          double latitude, double longitude, String coordinates, String address,
                          Boolean addressState, Boolean logoState, Bitmap logo) throws IOException {
        // resamplePic returns null when the file can't be decoded, and this turns that case into
        // the same exception as a failed write.
        if (image == null) {
            throw new IOException("The photo could not be decoded");
        }
        SharedPreferences prefs = context.getSharedPreferences("com.com.survey.notes", Context.MODE_PRIVATE);
        Date now = new Date();
        // DMYPref defaults to true, so the date is day-first unless that flag is off. Then MDYPref
        // chooses month-first, and with both flags off the date is year-first.
        String datePattern = prefs.getBoolean("DMYPref", true) ? "dd.MM.yyyy"
                : prefs.getBoolean("MDYPref", false) ? "MM.dd.yyyy" : "yyyy.MM.dd";
        String date = new SimpleDateFormat(datePattern, Locale.getDefault()).format(now);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now);
        String referenceLabel = prefs.getBoolean("referencePref", false) ? "Reference No.: " : "Chainage: ";

        // The order of the addLine calls is the top-to-bottom order on the stamp. Null or empty
        // values are skipped, so no blank rows or bare labels appear.
        List<String> lines = new ArrayList<>();
        addLine(lines, prefs.getBoolean("photoProjectPref", true), "Project: ", project);
        addLine(lines, prefs.getBoolean("photoDatePref", true), "Date: ", date);
        addLine(lines, prefs.getBoolean("photoTimePref", true), "Time: ", time);
        addLine(lines, prefs.getBoolean("photoCoordinatesPref", true), "", coordinates);
        // The address line is switched by the caller's flag, not by a stored preference.
        addLine(lines, addressState, "", address);
        addLine(lines, prefs.getBoolean("photoReferencePref", false), referenceLabel, reference);
        addLine(lines, prefs.getBoolean("photoNotesPref", true), "", notes);

        // A Canvas needs a mutable bitmap, and a decoded one may not be mutable, so the stamp is
        // drawn on a copy.
        Bitmap stamped = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(stamped);
        int width = stamped.getWidth();
        int height = stamped.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text scales with the photo's width: a 400 px wide photo gets 13.3 px text and a 17.3 px
        // line pitch.
        paint.setTextSize(width / 30f);
        float lineHeight = paint.getTextSize() * 1.3f;
        if (!lines.isEmpty()) {
            paint.setColor(Color.argb(128, 0, 0, 0));
            // The band starts half a line above the first baseline, which leaves room for the
            // first line's ascenders. With 4 lines on a 400x300 photo, the band top is 300 - 17.33
            // * 4.5 = 222 and the baselines are 230.7, 248, 265.3 and 282.7.
            canvas.drawRect(0, height - lineHeight * (lines.size() + 0.5f), width, height, paint);
        }
        paint.setColor(Color.WHITE);
        float y = height - lineHeight * lines.size();
        for (String line : lines) {
            // The left margin is half a line height.
            canvas.drawText(line, lineHeight / 2, y, paint);
            y += lineHeight;
        }
        if (logoState && logo != null) {
            // The logo is a quarter of the width and keeps its aspect ratio. It sits in the
            // top-right corner inside a margin of width/40, so on a 400 px photo it is 100 px
            // wide, spans x 290..390 and starts at y 10.
            int logoWidth = width / 4;
            int logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
            int margin = width / 40;
            canvas.drawBitmap(logo, null, new Rect(width - margin - logoWidth, margin, width - margin, margin + logoHeight), null);
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // mkdirs returns false when the folder already exists, so isDirectory is checked first to
        // keep an existing folder from counting as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Without flags, \w matches only ASCII letters, digits and underscore, so "Bridge A/1"
        // becomes "Bridge_A_1".
        String fileName = project.replaceAll("[^\\w.-]", "_");
        // The millisecond stamp keeps successive saves of one project from overwriting each other.
        File file = new File(dir, fileName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(now) + ".jpg");
        // The stream is closed before ExifInterface opens the file by path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            stamped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // EXIF is added after compress because the compressed output has none; saveAttributes
        // rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
        // toRational drops the sign, so the hemisphere is held only in the ref tags.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        exif.saveAttributes();
        // The scan makes the new file visible to gallery apps through the media store.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

        if (prefs.getBoolean("textFilePref", false)) {
            // There is one log per project per formatted date. Because the date pattern is part of
            // the name, switching patterns starts a new file.
            File textFile = new File(dir, fileName + "_" + date + ".txt");
            // Existence is checked before FileWriter creates the file, so the header line is
            // written only once per log.
            boolean newFile = !textFile.exists();
            // Each line is "project | date | time", then the reference and coordinates if their
            // flags are on. Notes always come last, even when empty.
            StringBuilder line = new StringBuilder(project + " | " + date + " | " + time);
            if (prefs.getBoolean("fileReferencePref", false)) line.append(" | ").append(referenceLabel).append(reference);
            if (prefs.getBoolean("fileCoordinatesPref", false)) line.append(" | ").append(coordinates);
            line.append(" | ").append(notes).append('\n');
            // The second argument opens the file in append mode, so earlier lines are kept.
            try (FileWriter writer = new FileWriter(textFile, true)) {
                if (newFile) writer.append("Project: ").append(project).append("  Date: ").append(date).append('\n');
                writer.append(line);
            }
            // The path and project details of the latest log go into the preferences, so the log
            // can be found again later.
            prefs.edit().putString("textFilePath", textFile.getAbsolutePath())
                    .putString("projectName", project).putString("projectDate", date).apply();
            MediaScannerConnection.scanFile(context, new String[]{textFile.getAbsolutePath()}, null, null);
        }
        return file;
    }

    private static void addLine(List<String> lines, boolean on, String label, String value) {
        // Off flags, null values and empty values all add nothing.
        if (on && value != null && !value.isEmpty()) lines.add(label + value);
    }

    /**
     * EXIF writes a coordinate as degrees, minutes and seconds, each a rational.
     */
    private static String toRational(double coordinate) {
        // The value is counted in thousandths of an arcsecond, 3,600,000 per degree. For example,
        // 53.349805 gives 192059298, which becomes "53/1,20/1,59298/1000", that is 53° 20'
        // 59.298".
        long millis = Math.round(Math.abs(coordinate) * 3600000);
        return millis / 3600000 + "/1," + millis / 60000 % 60 + "/1," + millis % 60000 + "/1000";
    }
}
