/*
 * Robolectric tests drive the settings, about, licences and key screens, plus the main screen's
 * logo and store notice. They check what each screen stores in shared preferences, the toasts and
 * dialogs it shows, and the intents it starts. Most tests open a screen through open(), which runs
 * the full lifecycle and drains the main looper before any assertion. Stored values are read back
 * through Host.prefs, so each test checks both the visible widget state and what was persisted.
 * Native graphics mode lets bitmaps really be encoded, decoded and scaled.
 */
package com.com.survey.note;

import static com.com.survey.note.Host.app;
import static com.com.survey.note.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.view.ViewCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Runs before every test, so each test starts from the state Host.readyDevice sets up rather
     * than from what an earlier test left behind.
     */
    @Before
    public void setUp() {
        Host.readyDevice();
    }

    /**
     * setup() takes the activity through create, start and resume. The looper is then idled so
     * handlers and toasts posted during startup have already run when the caller inspects the
     * screen.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /**
     * Pops the next started intent from the activity's shadow, so a second call checks the start
     * that followed. If nothing was started, the intent is null and the call fails rather than
     * passing.
     */
    private static void assertOpens(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs every task already due on the paused main looper. Tasks delayed past the current
     * virtual clock stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first project switch writes false at once, without any save step. Index i of boxes pairs
     * with index i of toasts. Each click leaves its box checked, so these file fields cannot be
     * switched off, and a toast gives the reason.
     */
    @Test
    public void checkboxesAreStoredAtOnceWithTheFileFieldsAlwaysOn() {
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.project_switch1).performClick();
        // The default of true means this only passes if false was actually written.
        assertFalse(prefs().getBoolean("photoProjectPref", true));
        int[] boxes = {R.id.project_switch2, R.id.notes_switch2, R.id.date_switch2, R.id.time_switch2};
        int[] toasts = {R.string.project_always_on, R.string.notes_always_on, R.string.date_always_on, R.string.time_always_on};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = settings.findViewById(boxes[i]);
            box.performClick();
            assertTrue(box.isChecked());
            assertEquals(settings.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // No logo has been stored, so ticking the logo box is reverted and the toast names the
        // cause.
        CheckBox logo = settings.findViewById(R.id.logo_switch1);
        logo.performClick();
        assertFalse(logo.isChecked());
        assertEquals("No image (logo) loaded!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each spinner gets its choice, and the looper is idled after each so the selection listener
     * stores it before the next one. As the asserts show, address 0 gives short address, reference
     * 1 gives reference, coordinates 3 gives Irish, and date 2 gives YMD.
     */
    @Test
    public void formatsAndTheTextFileSwitchAreStoredAndShownAgain() {
        SettingsActivity settings = open(SettingsActivity.class);
        int[] spinners = {R.id.address_settings, R.id.reference_settings, R.id.coordinates_settings, R.id.date_settings};
        int[] choices = {0, 1, 3, 2};
        for (int i = 0; i < spinners.length; i++) {
            ((Spinner) settings.findViewById(spinners[i])).setSelection(choices[i]);
            idle();
        }
        settings.findViewById(R.id.textfile_switch).performClick();
        // The chosen key is read with default false and the others with default true. Only values
        // actually written can pass, and exactly one flag per group must be true.
        assertTrue(prefs().getBoolean("shortAddressPref", false) && !prefs().getBoolean("fullAddressPref", true));
        assertTrue(prefs().getBoolean("referencePref", false) && !prefs().getBoolean("chainagePref", true));
        assertTrue(prefs().getBoolean("irishPref", false) && !prefs().getBoolean("wgs84Pref", true)
                && !prefs().getBoolean("UTMPref", true) && !prefs().getBoolean("britishPref", true));
        assertTrue(prefs().getBoolean("YMDPref", false) && !prefs().getBoolean("DMYPref", true) && !prefs().getBoolean("MDYPref", true));
        assertTrue(prefs().getBoolean("textFilePref", false));

        // A fresh activity must restore every spinner position and the text file switch from the
        // stored flags alone.
        SettingsActivity again = open(SettingsActivity.class);
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(choices[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItemPosition());
        }
        assertTrue(((android.widget.Switch) again.findViewById(R.id.textfile_switch)).isChecked());
    }

    /**
     * A 1000x500 image is fed to the picker. The stored logo must be 500x250, so the size is
     * halved and the 2:1 ratio kept.
     */
    @Test
    public void pickedLogoIsResizedStoredOfferedAndRemoved() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        Bitmap image = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(200, 30, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery/picked");
        // The PNG bytes are served under a content URI, so the activity can read the picker result
        // through its content resolver.
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        settings.findViewById(R.id.add_logo).performClick();
        // add_logo must start a GET_CONTENT request for a result. That request is answered here
        // with the registered URI.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The resized logo is written as logo.png inside the app's private imageDir.
        Bitmap logo = BitmapFactory.decodeFile(new File(settings.getDir("imageDir", Context.MODE_PRIVATE), "logo.png").getPath());
        assertEquals(500, logo.getWidth());
        assertEquals(250, logo.getHeight());
        // A non-zero swatch shows a colour was taken from the loaded image.
        assertNotEquals(0, prefs().getInt("dominantSwatch", 0));
        // Confirming the dialog that follows the load switches the logo watermark on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("photoLogoPref", false));

        // With a logo already loaded, add_logo removes it instead of picking. logoPath becomes an
        // empty string and the box is unchecked.
        settings.findViewById(R.id.add_logo).performClick();
        assertEquals("", prefs().getString("logoPath", null));
        assertFalse(((CheckBox) settings.findViewById(R.id.logo_switch1)).isChecked());
        assertEquals("Image (logo) watermark disabled!", ShadowToast.getTextOfLatestToast());

        // Bytes that do not decode as an image give a failure toast, and no logo flow follows.
        Uri text = Uri.parse("content://gallery/notes");
        shadowOf(settings.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("notes".getBytes()));
        settings.findViewById(R.id.add_logo).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(text));
        assertEquals("Image could not be loaded!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A fresh settings screen is opened on each pass because the last one finishes. buttons[i]
     * must start screens[i].
     */
    @Test
    public void settingsLeadBackToMainAndOnToAboutAndKey() {
        int[] buttons = {R.id.back_button, R.id.info_button, R.id.key_button};
        Class<?>[] screens = {MainActivity.class, InfoActivity.class, KeyActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            SettingsActivity settings = open(SettingsActivity.class);
            settings.findViewById(buttons[i]).performClick();
            assertOpens(settings, screens[i]);
            assertTrue(settings.isFinishing());
        }
    }

    /**
     * A 100x50 PNG is written straight into imageDir. logoPath stores the directory, not the file,
     * and a swatch colour is stored beside it.
     */
    @Test
    public void storedLogoShowsOnMainAndColoursItsButtons() throws Exception {
        File dir = app().getDir("imageDir", Context.MODE_PRIVATE);
        Bitmap logo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs().edit().putString("logoPath", dir.getPath()).putInt("dominantSwatch", 0xFFFFEB3B).apply();
        MainActivity main = Host.launchMain();
        assertEquals(100, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.logoView)).getDrawable()).getBitmap().getWidth());
        // The main screen turns the swatch into hexColor. 0xFFFFEB3B drops its alpha byte FF and
        // gives "#FFEB3B".
        assertEquals("#FFEB3B", prefs().getString("hexColor", ""));
        // With this swatch stored, the camera button's text is drawn in the grey colour resource.
        assertEquals(main.getColor(R.color.grey), ((Button) main.findViewById(R.id.startCamera)).getCurrentTextColor());
    }

    /**
     * With no logo stored, tapping the logo view starts SettingsActivity. That activity is built
     * from the very intent main sent, and it must open the content picker straight away.
     */
    @Test
    public void defaultLogoOpensThePickerAndItsXHidesIt() {
        MainActivity main = Host.launchMain();
        main.findViewById(R.id.logoView).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity picker = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(picker).getNextStartedActivityForResult().intent.getAction());

        // The close button hides itself and sets the logo view height to 100 dp in pixels. At
        // density 2 that is 200.
        main.findViewById(R.id.close_image_btn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.close_image_btn).getVisibility());
        assertEquals((int) (100 * main.getResources().getDisplayMetrics().density), main.findViewById(R.id.logoView).getLayoutParams().height);
    }

    /**
     * Registers a component in another package with a VIEW/DEFAULT filter for the scheme. Intents
     * using that scheme then resolve while activity checking is on. Each scheme gets its own
     * component name, so both can be registered together.
     */
    private static void answerScheme(String scheme) {
        ComponentName other = new ComponentName("other.app", "other.app." + scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    /**
     * The counter starts at 0. checkActivities(true) makes a start with no matching handler fail,
     * so only registered schemes can be opened. The first launch sees only https and opens an
     * https link; later launches see market too and open market links.
     */
    @Test
    public void noticeShowsOnTheFirstThreeLaunchesAndLeadsToTheStore() {
        prefs().edit().putInt("newAppDialogCounter", 0).apply();
        shadowOf(app()).checkActivities(true);
        answerScheme("https");
        String[] schemes = {"https", "market", "market"};
        for (String scheme : schemes) {
            if (scheme.equals("market")) answerScheme("market");
            MainActivity main = Host.launchMain();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(scheme, shadowOf(main).getNextStartedActivity().getData().getScheme());
        }
        // The third dialog is kept so the fourth launch can be shown to add no dialog of its own.
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity main = Host.launchMain();
        assertSame(third, ShadowAlertDialog.getLatestAlertDialog());
        // Even after the notice stops, the ad view still leads to a market link.
        main.findViewById(R.id.ad_view).performClick();
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
    }

    /**
     * The licences back button and the system back both start InfoActivity and finish the licences
     * screen. The about screen's back button leads to settings.
     */
    @Test
    public void aboutLeadsToLicensesAndEveryBackPathReturns() {
        InfoActivity info = open(InfoActivity.class);
        info.findViewById(R.id.licenses_button).performClick();
        assertOpens(info, LicensesActivity.class);
        LicensesActivity licenses = open(LicensesActivity.class);
        licenses.findViewById(R.id.back_button).performClick();
        assertOpens(licenses, InfoActivity.class);
        assertTrue(licenses.isFinishing());
        licenses = open(LicensesActivity.class);
        licenses.onBackPressed();
        assertOpens(licenses, InfoActivity.class);
        assertTrue(licenses.isFinishing());
        info = open(InfoActivity.class);
        info.findViewById(R.id.back_button).performClick();
        assertOpens(info, SettingsActivity.class);
    }

    /**
     * The key "1234" is refused. The field is tinted red and a toast is shown, while the screen
     * stays open and starts nothing. Back still returns to settings.
     */
    @Test
    public void wrongKeyIsRefusedAndBackReturnsToSettings() {
        KeyActivity key = open(KeyActivity.class);
        EditText field = key.findViewById(R.id.keyInsert);
        field.setText("1234");
        key.findViewById(R.id.disable_key_btn).performClick();
        assertEquals(Color.RED, ViewCompat.getBackgroundTintList(field).getDefaultColor());
        assertEquals("Invalid key", ShadowToast.getTextOfLatestToast());
        assertFalse(key.isFinishing());
        assertNull(shadowOf(key).getNextStartedActivity());
        key.findViewById(R.id.back_button).performClick();
        assertOpens(key, SettingsActivity.class);
    }

    /**
     * Short address is stored first. setBearSettings must leave one flag per group: British,
     * chainage and DMY. It must also write a non-empty logo file and a swatch colour.
     */
    @Test
    public void presetStoresOneChoicePerGroupTheLogoAndItsColours() {
        prefs().edit().putBoolean("shortAddressPref", true).putBoolean("fullAddressPref", false).apply();
        KeyActivity key = open(KeyActivity.class);
        key.setBearSettings();
        assertTrue(prefs().getBoolean("britishPref", false) && !prefs().getBoolean("wgs84Pref", true)
                && !prefs().getBoolean("UTMPref", true) && !prefs().getBoolean("irishPref", true));
        assertTrue(prefs().getBoolean("chainagePref", false) && !prefs().getBoolean("referencePref", true));
        assertTrue(prefs().getBoolean("DMYPref", false) && !prefs().getBoolean("MDYPref", true) && !prefs().getBoolean("YMDPref", true));
        assertTrue(new File(prefs().getString("logoPath", ""), "logo.png").length() > 0);
        assertNotEquals(0, prefs().getInt("dominantSwatch", 0));

        // The settings screen then shows address position 1, and shortAddressPref is now false, so
        // the preset replaced the pre-stored address choice.
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals(1, ((Spinner) settings.findViewById(R.id.address_settings)).getSelectedItemPosition());
        assertFalse(prefs().getBoolean("shortAddressPref", true));
    }
}
