/*
 * Tests NotepadActivity on the log that a real save writes. The screen opens read-only with the
 * file's text, and the bottom button makes it editable and shows Save. Saving overwrites the whole
 * file and returns to MainActivity. Back after editing asks "Save changes?" with save or discard,
 * a failed write keeps the screen and the text, and back without edits, or with no file at all,
 * goes straight to main.
 */
package com.com.survey.note;

import static com.com.survey.note.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotepadTest {

    /**
     * The intent the notepad button started, reused to open fresh screens.
     */
    private Intent notepad;
    /**
     * The log's path as recorded by saveImage.
     */
    private File log;

    /** A photo saved with the text file on, and the start screen's notepad button tapped. */
    @Before
    public void setUp() throws Exception {
        Host.readyDevice();
        // The flag is set before the save, so the save writes the log.
        prefs().edit().putBoolean("textFilePref", true).apply();
        MainActivity main = Host.launchMain();
        Host.captureAndSave(main);
        main.findViewById(R.id.notepad_button).performClick();
        notepad = shadowOf(main).getNextStartedActivity();
        log = new File(prefs().getString("textFilePath", ""));
    }

    private static void assertOpensMain(NotepadActivity screen) {
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The screen also finishes, so it is not left on the stack.
        assertTrue(screen.isFinishing());
    }

    private NotepadActivity edit(String text) {
        NotepadActivity screen = Robolectric.buildActivity(NotepadActivity.class, notepad).setup().get();
        screen.findViewById(R.id.bottom_button).performClick();
        // Runs main-thread work posted within 300 ms of the tap before any text is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((EditText) screen.findViewById(R.id.notes)).setText(text);
        return screen;
    }

    private String logText() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logIsShownReadOnlyThenEditedAndSaved() throws Exception {
        // Removes the stored colour preferences, so the screen opens without them.
        prefs().edit().remove("hexColor").remove("hexDarkColor").apply();
        NotepadActivity screen = Robolectric.buildActivity(NotepadActivity.class, notepad).setup().get();
        EditText notes = screen.findViewById(R.id.notes);
        assertEquals(logText(), notes.getText().toString());
        // A null KeyListener means the EditText accepts no typing.
        assertNull(notes.getKeyListener());
        assertEquals(View.GONE, screen.findViewById(R.id.save_button).getVisibility());

        screen.findViewById(R.id.bottom_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(notes.getKeyListener());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save_button).getVisibility());
        notes.setText("Checked on site\n");
        screen.findViewById(R.id.save_button).performClick();
        // The whole file is replaced, not appended to.
        assertEquals("Checked on site\n", logText());
        assertOpensMain(screen);
    }

    @Test
    public void backAfterEditingAsksToSaveOrDiscard() throws Exception {
        String before = logText();
        NotepadActivity screen = edit("Discarded");
        screen.onBackPressed();
        // The negative button discards the edits; the idle call then runs the dialog's callbacks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, logText());
        assertOpensMain(screen);

        screen = edit("Kept");
        screen.findViewById(R.id.back_button).performClick();
        assertEquals("Save changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kept", logText());
        assertOpensMain(screen);
    }

    @Test
    public void aFailedSaveKeepsTheEditedText() throws Exception {
        NotepadActivity screen = edit("Not written");
        // Replacing the file with a directory of the same path makes the write fail while the path
        // stays the same.
        assertTrue(log.delete() && log.mkdir());
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Text file could not be saved!", ShadowToast.getTextOfLatestToast());
        // After a failed save the screen stays open.
        assertFalse(screen.isFinishing());
        assertEquals("Not written", Host.text(screen, R.id.notes));
    }

    @Test
    public void backWithoutEditingOrWithoutAFileGoesToMain() {
        NotepadActivity screen = Robolectric.buildActivity(NotepadActivity.class, notepad).setup().get();
        screen.onBackPressed();
        // Without edits, back shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertOpensMain(screen);

        assertTrue(log.delete());
        screen = Robolectric.buildActivity(NotepadActivity.class, notepad).setup().get();
        // With the file gone, main is started during creation, without any back press.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
