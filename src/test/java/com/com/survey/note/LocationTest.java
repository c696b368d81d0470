/*
 * Tests the location path. MainActivity starts LocationService and registers for ACT_LOCATION when
 * resumed and stops both when paused or backgrounded, but only if the coordinates or the text file
 * are in use. Fixes are checked in WGS84, Irish grid, British grid and UTM, addresses in full and
 * short forms, and the stamp's band for the address line. Fixes come either from the real service
 * through the shadow LocationManager or from Host.fix broadcasts.
 */
package com.com.survey.note;

import static com.com.survey.note.Host.app;
import static com.com.survey.note.Host.prefs;
import static com.com.survey.note.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {

    @Before
    public void setUp() {
        Host.readyDevice();
    }

    /**
     * This intent serves only as a probe for receiver checks.
     */
    private static final Intent LOCATION = new Intent("ACT_LOCATION");

    /**
     * All four format flags are cleared before one is set, so only the chosen format is on.
     */
    private static void chooseFormat(String format) {
        prefs().edit().putBoolean("wgs84Pref", false).putBoolean("UTMPref", false).putBoolean("britishPref", false)
                .putBoolean("irishPref", false).putBoolean(format, true).apply();
    }

    @Test
    public void gpsFixesReachTheScreenThroughTheService() {
        chooseFormat("wgs84Pref");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app()).hasReceiverForIntent(LOCATION));

        // The service is built apart from the activity. startCommand registers it with the shadow
        // LocationManager, and simulateLocation then calls it back.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.349805);
        fix.setLongitude(-6.260310);
        fix.setTime(System.currentTimeMillis());
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are shown to five decimals, so 53.349805 shows as 53.34981.
        assertEquals("53.34981, -6.26031", text(main, R.id.coordinateText));

        // Pausing both stops the service and removes the receiver.
        controller.pause();
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app()).hasReceiverForIntent(LOCATION));
    }

    @Test
    public void nothingListensWhenNeitherCoordinatesNorTheTextFileAreUsed() {
        // readyDevice leaves textFilePref at its false default, so turning off the coordinates
        // leaves nothing that needs location.
        prefs().edit().putBoolean("photoCoordinatesPref", false).apply();
        MainActivity main = Host.launchMain();
        assertNull(shadowOf(main).getNextStartedService());
        assertFalse(shadowOf(app()).hasReceiverForIntent(LOCATION));
    }

    @Test
    public void backgroundedAppStopsTheLocationService() {
        // The process-level lifecycle needs its initializer before the app can be seen going to
        // the background.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        while (shadowOf(controller.get()).getNextStoppedService() != null) ;
        controller.stop();
        // Advances the fake clock so the delayed process-lifecycle dispatch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LocationService.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
    }

    private static void assertPosition(String shown, String prefix, double easting, double northing) {
        assertTrue(shown, shown.startsWith(prefix));
        // \d+ skips the letters, so the first two runs of digits are read as easting and northing,
        // as in "E: 315900  N: 234672" or, after "29U ", "682352 5914684".
        Matcher number = Pattern.compile("\\d+").matcher(shown.substring(prefix.length()));
        assertTrue(number.find());
        // A tolerance of 2 m allows for differences in rounding.
        assertEquals(shown, easting, Double.parseDouble(number.group()), 2);
        assertTrue(number.find());
        assertEquals(shown, northing, Double.parseDouble(number.group()), 2);
    }

    @Test
    public void gridAndUtmPositionsMatchAnotherLibrary() {
        MainActivity main = Host.launchMain();
        chooseFormat("irishPref");
        assertPosition(Host.fix(main, 53.349805, -6.260310), "E: ", 315900, 234672);
        chooseFormat("britishPref");
        assertPosition(Host.fix(main, 51.500729, -0.124625), "E: ", 530268, 179644);
        chooseFormat("UTMPref");
        assertPosition(Host.fix(main, 53.349805, -6.260310), "29U ", 682352, 5914684);
        // Both southern fixes have northings counted from UTM's 10,000,000 m false northing, which
        // is why the fix just south of the equator reads about 9.3 million.
        assertPosition(Host.fix(main, -33.856784, 151.215297), "56H ", 334900, 6252291);
        assertPosition(Host.fix(main, -6.2088, 106.8456), "48M ", 704207, 9313358);
    }

    @Test
    public void addressIsShownFullOrShortAndCut() throws Exception {
        MainActivity main = Host.launchMain();
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "10 Downing Street, London SW1A 2AA, UK");
        address.setSubThoroughfare("10");
        address.setFeatureName("10");
        address.setThoroughfare("Downing Street");
        address.setAdminArea("England");
        address.setCountryName("United Kingdom");
        address.setCountryCode("GB");
        // The Geocoder's shadow returns this single address for any lookup.
        shadowOf((Geocoder) ReflectionHelpers.getField(main, "geocoder")).setFromLocation(Collections.singletonList(address));
        Host.capture(main);

        Host.fix(main, 51.503363, -0.127625);
        // The full address is cut to 23 characters plus "...": "10 Downing Street, Lond" is 23
        // long.
        assertEquals("10 Downing Street, Lond...", text(main, R.id.addressText));
        prefs().edit().putBoolean("shortAddressPref", true).apply();
        Host.fix(main, 51.503363, -0.127625);
        // The short form starts at the street, dropping the house number, and is cut the same way.
        assertEquals("Downing Street, London ...", text(main, R.id.addressText));
    }

    /** Rows at the photo's right edge that the stamp's dark band covers. */
    private static int bandHeight(boolean addressState) throws Exception {
        // With empty reference and notes and the logo off, the band holds project, date, time and
        // coordinates, plus the address when its flag is true.
        Bitmap saved = BitmapFactory.decodeFile(BitmapUtils.saveImage(app(), Host.photo(), "Bridge", "", "",
                51.5, -0.12, "E: 530268  N: 179644", "Downing Street", addressState, false, null).getPath());
        int rows = 0;
        while ((saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1 - rows) & 0xFF) < 150) rows++;
        return rows;
    }

    @Test
    public void addressIsStampedOnlyWhenItsBoxIsOn() throws Exception {
        // 400 / 30 * 1.3 = 17.33, rounded to 17. The band is lineHeight * (lines + 0.5) tall, so
        // one extra line adds one line height; the tolerance of 2 absorbs pixel rounding.
        int lineHeight = Math.round(400 / 30f * 1.3f);
        assertEquals(lineHeight, bandHeight(true) - bandHeight(false), 2);
    }
}
