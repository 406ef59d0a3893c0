/*
 * Tests the settings screen, the debug report, the dark blank screen, car mode and exiting from
 * the menu. setUp launches MainActivity and feeds it one fix and one serving LTE cell, so every
 * test starts with a known location and a known cell. Preferences are clicked through click(),
 * which finds a key's position in the screen's adapter, so a missing key fails with that key's
 * name. The settings test checks that values reach the running service and the globals only once
 * the settings screen pauses.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import teldetix.net.teldetix.teldetix.net.teldetix.views.CarModeActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private MainActivity main;

    /**
     * Runs before every test: 2 s of app time lets the app process the reported fix and cell
     * before the tests read them.
     */
    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
        main = Device.launch().get();
        Device.reportLocation(52.52, 13.405);
        Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95));
        Device.run(2000);
    }

    private static void click(SettingsScreen settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Clicks through the screen's item handler so the preference's own click behaviour runs,
        // not just a state change.
        screen.onItemClick(null, null, indexOf(screen, key), 0);
    }

    /**
     * Returns the key's position in the root adapter, which is the position onItemClick expects;
     * an absent key throws AssertionError naming the key.
     */
    private static int indexOf(PreferenceScreen screen, String key) {
        android.widget.ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((android.preference.Preference) items.getItem(i)).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    @Test
    public void settingsHoldEveryKeyAndPushTheirValuesOnLeaving() throws Exception {
        ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
        SettingsScreen settings = controller.get();
        assertTrue(settings.findPreference("version").getTitle().toString().startsWith("SignalAtlas 1.0 - "));
        assertTrue(settings.findPreference("upload_enabled") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("record_interval") instanceof EditTextPreference);
        assertTrue(settings.findPreference("keep_screen_on_brightness") instanceof ListPreference);
        // The new cell API preference is expected to be disabled on the Android level this runs
        // under.
        assertFalse("new cell API above Android 9", settings.findPreference("newcellapi_enabled").isEnabled());

        click(settings, "version");
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(about, about.startsWith("SignalAtlas 1.0\n"));

        Device.preferences().edit().putBoolean("dismiss_permissions", true).commit();
        click(settings, "reset_permissions");
        // Resetting permissions clears the stored dismiss flag, so the permission row can show
        // again.
        assertFalse(Device.preferences().getBoolean("dismiss_permissions", true));

        ((CheckBoxPreference) settings.findPreference("upload_enabled")).setChecked(true);
        ((EditTextPreference) settings.findPreference("record_interval")).setText("3");
        Device.preferences().edit().putBoolean("show_hex_values", true).putBoolean("cell_change_vibrate", true).commit();
        // A fence is set up and marked as entered, so clearing it on pause can be seen.
        AppGlobals.backgroundService.addGeofence();
        AppGlobals.insideGeofence = true;
        // Values are pushed to the service and the globals only when the settings screen pauses,
        // so the asserts come after this call.
        controller.pause();
        assertTrue(AppGlobals.backgroundService.isUploadEnabled());
        assertTrue(AppGlobals.backgroundService.vibrateOnChange);
        assertTrue(AppGlobals.showHexValues);
        // Geofencing is not switched on in the preferences, so leaving the screen must drop the
        // fence and the inside flag.
        assertFalse("geofencing off clears the fence", AppGlobals.insideGeofence || AppGlobals.backgroundService.isGeofencingEnabled());
    }

    @Test
    public void debugReportIsSharedAsAFile() throws Exception {
        // The log file named by MODEM_LOG gets a "!sleep 5" line and a status line; the report
        // must still come back in under 5 s.
        Files.write(new File(System.getenv("MODEM_LOG")).toPath(), java.util.Arrays.asList("!sleep 5", "ServiceMode: LTE RRC state IDLE"));
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        long start = System.currentTimeMillis();
        click(settings, "send_debug");
        assertTrue("no pause", System.currentTimeMillis() - start < 5000);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report is shared through the app's file provider rather than as a raw file path.
        assertEquals("content://teldetix.net.teldetix.provider/files/debug.html", stream.toString());
        String report = new String(Files.readAllBytes(new File(Device.app().getExternalFilesDir(null), "debug.html").toPath()));
        assertTrue(report.contains("<b>GPS</b>"));
        assertTrue(report.contains("<b>TeldeTix Data</b>"));
        assertTrue("the serving cell", report.contains("25600513"));
        assertTrue(report.contains("<b>TeldeTix Settings</b>"));
        assertTrue("the log", report.contains("ServiceMode: LTE RRC state IDLE"));
        // Stack traces must appear as text, not as the default string of an array.
        assertFalse("stack traces are readable", report.contains("[Ljava.lang.StackTraceElement;"));
    }

    @Test
    public void blankScreenIsDarkAndSwallowsKeys() {
        BlankScreen blank = Robolectric.buildActivity(BlankScreen.class).setup().get();
        // The blank screen dims the window to brightness 0.1.
        assertEquals(0.1f, blank.getWindow().getAttributes().screenBrightness, 0);
        assertTrue(blank.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
        assertTrue(blank.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        Device.preferences().edit().putBoolean("override_volume", false).commit();
        // Volume keys are swallowed only while override_volume is on; with it off, the key passes
        // through.
        assertFalse(blank.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void carModeShowsSpeedPositionAndTheServingCellInBothUnits() throws Exception {
        ActivityController<CarModeActivity> controller = Robolectric.buildActivity(CarModeActivity.class).setup();
        CarModeActivity car = controller.get();
        Device.run(100);
        // 36 km/h is the fix speed of 10 m/s.
        assertEquals("36 km/h", text(car, R.id.texviewCarModeSpeed));
        assertEquals("120  m", text(car, R.id.texviewCarModeAltitude));
        assertEquals("90 \u00b0", text(car, R.id.texviewCarModeBearing));
        assertEquals("Telekom (1)", text(car, R.id.texviewCarModeProvider));
        assertEquals("eNB 100002:1 B3", text(car, R.id.texviewCarModeCellInfo));
        assertEquals("-95 dBm", text(car, R.id.texviewCarModeSignalStrength));
        assertEquals("LTE", text(car, R.id.texviewCarModeRAT));

        Device.preferences().edit().putBoolean("use_imperial", true).commit();
        Device.run(2600);
        // After one 2.6 s refresh in imperial units, 36 km/h shows as 22 mph (36 / 1.609 ≈ 22.4)
        // and 120 m as 394 ft (120 × 3.281 ≈ 393.7).
        assertEquals("22 mph", text(car, R.id.texviewCarModeSpeed));
        assertEquals("394  ft", text(car, R.id.texviewCarModeAltitude));

        // A closed screen is refreshed no more
        controller.pause().stop().destroy();
        Device.preferences().edit().putBoolean("use_imperial", false).commit();
        Device.run(2600);
        // The screen is destroyed, so switching back to metric must leave the last shown value in
        // mph.
        assertEquals("22 mph", text(car, R.id.texviewCarModeSpeed));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void exitStopsTheServiceAndKeepsTheSettings() throws Exception {
        // Recording is turned off before the exit.
        AppGlobals.backgroundEnabled = false;
        int exit = Device.exitCode(() -> MainActivityTest.tapMenuRow(main, 12));
        assertEquals(0, exit);
        assertEquals(BackgroundService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
        // Exiting stores should_record_data as false, so a later start does not record on its own.
        assertFalse(Device.preferences().getBoolean("should_record_data", true));
        assertTrue(main.isFinishing());
    }
}
