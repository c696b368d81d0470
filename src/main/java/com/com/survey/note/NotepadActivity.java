/*
 * Shows a text file whose path is stored under "textFilePath", read-only at first, and lets the
 * user edit it and save it back. onCreate loads the file and removes the EditText's key listener
 * to block typing. It keeps that listener so the edit button can restore it. The edit button also
 * sets wasEdited, which makes both Back and the back button ask the user to Save or Discard. Every
 * exit goes to MainActivity, and a failed save keeps the user in the editor. The edit button's
 * colour and icon come from "hexColor" and "isBrightColor".
 */
package com.com.survey.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class NotepadActivity extends AppCompatActivity {

    File file;
    EditText notepad;
    ImageButton backButton;
    ImageButton saveButton;
    ImageButton editButton;
    Animation diminishAnim;
    Animation fadeInFast;
    KeyListener listener;
    String hexColor;
    String hexDarkColor;
    SharedPreferences prefs;

    /**
     * Set only by the edit button and never cleared, so once editing starts every exit asks to
     * save, even when the text is unchanged.
     */
    Boolean wasEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notepad);
        prefs = getSharedPreferences("com.com.survey.notes", MODE_PRIVATE);

        notepad = findViewById(R.id.notes);
        backButton = findViewById(R.id.back_button);
        saveButton = findViewById(R.id.save_button);
        // Hidden until the edit button is tapped, so a read-only view offers nothing to save.
        saveButton.setVisibility(View.GONE);

        editButton = findViewById(R.id.bottom_button);
        editButton.bringToFront();

        diminishAnim = AnimationUtils.loadAnimation(this, R.anim.diminish_circle);
        fadeInFast = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);

        // The fallback masks off the alpha byte and formats six hex digits. For example, a colour
        // 0xFF1A2B3C becomes "#1A2B3C", which Color.parseColor accepts.
        hexColor = prefs.getString("hexColor", String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, R.color.main_bright))));
        hexDarkColor = prefs.getString("hexDarkColor", String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, R.color.main_dark))));

        // Setting colour of bottom button from preferences
        editButton.getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);

        // Dark icon on a bright button colour
        if (prefs.getBoolean("isBrightColor", false)) {
            Log.d("log", "Set on dark");
            editButton.setImageResource(R.drawable.ic_pencil_dark);
        }

        // Retrieving keyListener to be set when stop editing
        listener = notepad.getKeyListener();

        // Disabling all text input
        notepad.setKeyListener(null);

        // Loading notepad from file
        // The empty default gives a File that does not exist, so the missing-file branch sends the
        // user to the main screen.
        String textPath = prefs.getString("textFilePath", "");
        file = new File(textPath);
        if(file.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                // readLine drops line terminators and each line then gets one '\n'. So "a\r\nb"
                // loads as "a\nb\n": line endings become \n and a final newline is always added,
                // which saveNotes later writes back.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }
            catch (IOException e) {
                // Half-read text is not shown, so that a save cannot overwrite the file with it.
                Toast.makeText(this, "Text file could not be read!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }
            // Reached only after the whole file was read, so the editor never shows partial text.
            notepad.setText(text);
        }
        else {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
        }

        backButton.setOnClickListener((x) -> {
            if (wasEdited) {
                showDialogOK("Save changes?",
                    (dialog, which) -> {
                        // Both dialog buttons share this listener, and which tells them apart. A
                        // failed saveNotes breaks out, so the activity stays open with the edited
                        // text.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                if (!saveNotes()) break;
                                Intent main = new Intent(this, MainActivity.class);
                                startActivity(main);
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Intent main1 = new Intent(this, MainActivity.class);
                                startActivity(main1);
                                finish();
                                break;
                        }
                    });
            } else {
                Intent main = new Intent(this, MainActivity.class);
                startActivity(main);
                finish();
            }
        });

        editButton.setOnClickListener((x) -> {
            wasEdited = true;
            saveButton.setVisibility(View.VISIBLE);
            saveButton.startAnimation(fadeInFast);
            editButton.startAnimation(diminishAnim);
            // A Handler built without arguments posts to the current thread's Looper, the main
            // thread here. Typing, focus and the soft keyboard return 300 ms after the tap, not at
            // once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notepad.setKeyListener(listener);
                    notepad.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(notepad, InputMethodManager.SHOW_IMPLICIT);

                    // Multiline enabling
                    notepad.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                    notepad.setSingleLine(false);
                    // Puts the cursor after the last character so that typing continues the note.
                    notepad.setSelection(notepad.getText().length());
                }
            }, 300);
        });

        saveButton.setOnClickListener((x) -> {
            // MainActivity opens only when the save succeeded; otherwise the toast from saveNotes
            // shows and the editor stays open.
            if (!saveNotes()) return;
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        if (wasEdited) {
            showDialogOK("Save changes?",
                (dialog, which) -> {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            if (!saveNotes()) break;
                            Intent main = new Intent(this, MainActivity.class);
                            startActivity(main);
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Intent main1 = new Intent(this, MainActivity.class);
                            startActivity(main1);
                            finish();
                            break;
                    }
                });
        } else {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
        }
    }

    /**
     * Save and Discard call the same listener. Cancelling the dialog calls neither branch and
     * leaves the editor open.
     */
    public void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Save", okListener)
            .setNegativeButton("Discard", okListener)
            .create()
            .show();
    }

    /**
     * Writes only if the file still exists and never creates it. The file is emptied first, then
     * the full body is appended. A failed write returns false after a toast, and the text stays in
     * the editor.
     */
    public boolean saveNotes () {
        String body = notepad.getText().toString();

        // Clearing the file, then appending the text
        try {
            if (file.exists()) {
                // Creating a PrintWriter on an existing file truncates it to zero length, so the
                // append-mode FileWriter below writes the body from the start of the file.
                PrintWriter pw = new PrintWriter(file);
                pw.print("");
                pw.close();

                try (FileWriter writer = new FileWriter(file, true)) {
                    Log.d("mylog", "Text file updated!");
                    writer.append(body);

                    writer.flush();
                }

                // Runs after try-with-resources has closed the writer, so the scanner sees the
                // finished file.
                galleryAddText(file.getAbsolutePath());

            }
        } catch(IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Text file could not be saved!", Toast.LENGTH_LONG).show();
            return false;
        }
        // Also returned when the file no longer exists and nothing was written.
        return true;
    }

    // Asks the media scanner to index the file
    public void galleryAddText(String pathToText) {
        // Null MIME types let the scanner infer the type from the file extension. With a null
        // callback, the scan result is not waited for.
        MediaScannerConnection.scanFile(this, new String[]{pathToText}, null, null);
    }

}
