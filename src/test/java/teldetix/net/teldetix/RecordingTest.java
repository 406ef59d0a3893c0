/*
 * Tests cell and GPS recording from start to finish. Each test feeds simulated locations and radio
 * cells into the launched app through Device, waits for the app to process them, then checks the
 * cell list, the cached CellRecords, the notification, the CSV log, the data store and the
 * StandInServer. drive() stands for a moving phone. Each tick gives a new fix and a changed
 * signal, so every tick can produce a record. Several tests set "record_interval" to "1" so the
 * record count grows with the number of ticks. The tests that change preferences mid-test check
 * that the app picks up the new value on the next tick, with no restart.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.cells.CellRecord;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
    }

    /** A phone moving along a street with a serving and a neighbouring LTE cell. */
    private static void drive(int ticks) throws Exception {
        // Each tick takes 1600 ms of app time, so drive(2) covers about 3.2 s and drive(8) about
        // 12.8 s.
        for (int i = 0; i < ticks; i++) {
            // Latitude grows by 0.0001 degrees per tick (about 11 m), so tick 7 reports 52.5207.
            Device.reportLocation(52.52 + i * 0.0001, 13.405);
            // Each tick reports a changed signal: unchanged readings are not recorded again
            Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95 - i % 2),
                    Device.lteCell(false, "262", "01", 25600514, 102, 4711, 1300, -105 - i % 2));
            Device.run(1600);
        }
    }

    /**
     * Linear search through the app's cell cache by cell id; returns null if no cached record has
     * that id, which the band test turns into a named failure.
     */
    private static CellRecord cached(long cid) {
        for (Object record : AppGlobals.getCellMap().values()) {
            if (((CellRecord) record).cid == cid) return (CellRecord) record;
        }
        return null;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts its status under notification id 1; this is fetched again on each call
        // because pausing replaces the notification and changes its action labels.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void cellListShowsAHeaderAndOneRowPerCell() throws Exception {
        MainActivity activity = Device.launch().get();
        drive(2);

        ListView list = activity.findViewById(R.id.fragment_cell_listview);
        // One header row plus one row each for the serving and the neighbouring cell.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        View serving = list.getAdapter().getView(1, null, list);
        // 25600513 = 100002 × 256 + 1, which is why the serving cell shows as eNB 100002 with
        // sector 1.
        assertEquals("\u00B7eNB 100002:1 - FDD LTE", ((TextView) serving.findViewById(R.id.cellid_systemTypeAndCID)).getText().toString());
        // The serving signal alternates between -95 and -96 from tick to tick, so either value may
        // be the latest.
        assertTrue(((TextView) serving.findViewById(R.id.cellid_signalStrength)).getText().toString().matches("-9[56] dBm"));
        assertEquals("Telekom", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void permissionRowWhileAPermissionIsMissing() throws Exception {
        // The permission is denied before launch, so the list is built with the permission row
        // from the start.
        shadowOf(Device.app()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Device.launch().get();
        Device.run(500);

        ListView list = activity.findViewById(R.id.fragment_cell_listview);
        // Row type 2 is the permission request row, shown at position 1 right under the header.
        assertEquals(2, list.getAdapter().getItemViewType(1));
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.permissions_request_item_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the explanation dialog requests the permissions with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        row.findViewById(R.id.permissions_request_item_button_dismiss).performClick();
        // Dismissing the row turns needsPermissions off, so the list stops asking.
        assertFalse(AppGlobals.cellListAdapter.needsPermissions());
    }

    @Test
    public void cellsOfEveryTechnologyBecomeRecordsWithTheirBands() throws Exception {
        Device.launch();
        // The expected bands follow from the channel numbers given: GSM ARFCN 975 is in the 900
        // band, UARFCN 10700 in band 1, NR-ARFCN 632628 in n78, and the LTE EARFCN 1300 in band 3.
        CellInfo gsm = CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("01").setLac(100).setCid(20001).setArfcn(975).setBsic(5).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-80).setTimingAdvance(2).build()).build();
        CellInfo wcdma = CellInfoWcdmaBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("262").setMnc("01").setLac(200).setCid(30002).setPsc(7).setUarfcn(10700).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build();
        CellInfo nr = CellInfoNrBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("262").setMnc("01").setTac(4711).setNci(4096005L).setPci(12).setNrarfcn(632628).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).build()).build();
        Device.reportLocation(52.52, 13.405);
        Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95), gsm, wcdma, nr);
        Device.run(2000);

        // Each row is cell id, expected network type and expected band number; 30002 is expected
        // as "UMTS" although it is built as a WCDMA cell.
        String[][] expected = {{"25600513", "LTE", "3"}, {"20001", "GSM", "900"}, {"30002", "UMTS", "1"}, {"4096005", "NR", "78"}};
        for (String[] cell : expected) {
            CellRecord record = cached(Long.parseLong(cell[0]));
            assertNotNull(cell[1], record);
            assertEquals(cell[1], record.networkType);
            assertEquals(cell[1], cell[2], record.getExtras().get("INFO_BAND_NUMBER"));
            assertEquals(262, record.mcc);
        }
        // Timing advance 2 is expected to give 1100, that is 550 m per step.
        assertEquals("GSM timing advance 2 in metres", "1100", cached(20001).getExtras().get("LTE_TA_CALCULATED"));
        double age = Double.parseDouble((String) cached(25600513).getExtras().get("ril_timestamp"));
        // ril_timestamp holds the record's age in seconds as a string, so it must be small but
        // never negative.
        assertTrue("seconds since the radio reported it: " + age, age >= 0 && age < 5);
    }

    /**
     * Builds records that differ only in technology, connection and signal, with the last boolean
     * argument always the opposite of connected, so compareTo can be checked on those fields
     * alone.
     */
    private static CellRecord ranked(String type, boolean connected, int signal) {
        return new CellRecord(0, 262, 1, 4711, 25600513, signal, type, type, new java.util.HashMap(), null, connected, !connected, null, "Telekom", null);
    }

    @Test
    public void cellsRankConnectedNrFirstThenServingThenStronger() throws Exception {
        Device.launch();
        CellRecord nr = ranked("NR", true, -100), serving = ranked("LTE", true, -95), near = ranked("LTE", false, -100),
                far = ranked("LTE", false, -110), silent = ranked("LTE", false, 0);
        // Two connected NR cells tie whatever their signals, and two serving cells tie the same
        // way.
        assertEquals("two connected NR", 0, nr.compareTo(ranked("NR", true, -90)));
        assertEquals("two serving", 0, serving.compareTo(ranked("LTE", true, -80)));
        assertEquals("equal signals", 0, near.compareTo(ranked("LTE", false, -100)));
        // Signals of 0 and -1 both count as no signal, so they tie too.
        assertEquals("no signal either", 0, silent.compareTo(ranked("LTE", false, -1)));
        List<CellRecord> cells = new java.util.ArrayList<>(java.util.Arrays.asList(silent, far, serving, near, nr));
        java.util.Collections.sort(cells);
        // Sorting from a shuffled start must give connected NR, then serving, then neighbours from
        // strongest to weakest, with no-signal cells last.
        assertEquals(java.util.Arrays.asList(nr, serving, near, far, silent), cells);
    }

    @Test
    public void keepScreenOnHoldsTheScreenOnlyWhileSwitchedOn() throws Exception {
        Device.preferences().edit().putBoolean("keep_screen_on", true).commit();
        Device.launch();
        drive(2);
        // The wake lock is taken while the keep_screen_on preference is on.
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        Device.preferences().edit().putBoolean("keep_screen_on", false).commit();
        // The preference is switched off with no restart, so the next ticks must notice it and let
        // the wake lock go.
        drive(2);
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gpsFixAndSatellitesShowInTheGpsDialog() throws Exception {
        MainActivity activity = Device.launch().get();
        drive(1);
        LocationManager locationManager = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        // The third satellite is not used in the fix, so the dialog should count 2 of 3.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40, 10, 20, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 35, 90, 40, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 20, 180, 10, true, true, false, false, 0, false, 0).build());
        Device.run(100);

        assertEquals(52.52, AppGlobals.lastLocation.getLatitude(), 0.0);
        ListView list = activity.findViewById(R.id.fragment_cell_listview);
        // The GPS icon sits in the header row at position 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.gps_status_image).performClick();
        Device.run(100);
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // 36 km/h is the reported speed of 10 m/s.
        assertTrue(text, text.startsWith("52.52 13.405\nAccuracy: 5  m\n36 km/h\n"));
        assertTrue(text, text.endsWith("Satellites used: 2/3"));
    }

    @Test
    public void validReadingsAreStoredWrittenToCsvAndUploaded() throws Exception {
        StandInServer server = StandInServer.start();
        // An interval of "1" lets nearly every tick store a record; CSV writing and upload are
        // both switched on so one run covers all three outputs.
        Device.preferences().edit().putString("record_interval", "1").putBoolean("write_csv_file", true)
                .putBoolean("upload_enabled", true).commit();
        Device.launch();
        drive(8);

        int stored = AppGlobals.cellDataStore.countPending() + AppGlobals.cellDataStore.getUploadedCount();
        // The test expects at least 5 of the 8 ticks to be stored, whether they are still pending
        // or already uploaded.
        assertTrue("stored " + stored, stored >= 5);
        List<String> csv = Files.readAllLines(AppGlobals.logFile.toPath());
        // One CSV line per stored record.
        assertEquals(stored, csv.size());
        // The line order is latitude, longitude, altitude 120, MCC, MNC, TAC, cell id, signal, the
        // type twice, then 1300 and 101 as passed to lteCell.
        assertTrue(csv.get(0), csv.get(0).matches("52\\.52\\d*,13\\.405,120,262,1,4711,25600513,-9[56],LTE,LTE,1300,101"));
        // One more second of app time so uploads still in flight can finish.
        Device.run(1000);
        assertTrue(server.getPoints().size() >= 5);
        assertTrue(AppGlobals.cellDataStore.getUploadedCount() >= 5);
    }

    @Test
    public void notificationShowsTheServingCellAndItsActionsPauseAndExit() throws Exception {
        Device.preferences().edit().putString("record_interval", "1").commit();
        Device.launch();
        drive(2);

        Notification notification = notification();
        String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The title gives operator, band and technology, then signal and a second dB value; the
        // signal is -95 or -96 depending on the last tick.
        assertTrue(title, title.matches("Telekom \\(B3 LTE\\) -9[56] dBm/-10 dB"));
        assertEquals("eNB 100002:1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop recording", notification.actions[0].title.toString());
        assertEquals("Exit", notification.actions[1].title.toString());

        // The first action pauses recording, so backgroundEnabled turns off and ticks after it
        // store nothing.
        Device.deliver(notification.actions[0].actionIntent);
        assertFalse(AppGlobals.backgroundEnabled);
        int stored = AppGlobals.cellDataStore.countPending();
        drive(3);
        assertEquals("paused", stored, AppGlobals.cellDataStore.countPending());
        // The paused notification turns the first action into "Start recording".
        assertEquals("Start recording", notification().actions[0].title.toString());

        int exitCode = Device.exitCode(() -> {
            // notification() is read again because pausing replaced the notification shown
            // earlier.
            Device.deliver(notification().actions[1].actionIntent);
        });
        assertEquals(0, exitCode);
        // Exiting stops BackgroundService, and the exit code is 0.
        assertEquals(BackgroundService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void geofencePausesRecordingInsideTheExcludedArea() throws Exception {
        Device.preferences().edit().putString("record_interval", "1").putBoolean("enable_geofencing", true)
                .putString("map_exclude_latitude", "52.52").putString("map_exclude_longitude", "13.405").commit();
        Device.launch();
        // The system's proximity alert for the excluded area
        Intent entering = new Intent("geofencingIntent").setClass(Device.app(), MyBroadcastReceiver.class)
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
        // The proximity alert the system would send on entering the excluded area, delivered
        // straight to the receiver.
        Device.deliver(entering);
        drive(4);
        assertTrue(AppGlobals.insideGeofence);
        // While inside the fence, no record is stored.
        assertEquals(0, AppGlobals.cellDataStore.countPending());

        // The same intent is reused with entering set to false, which marks leaving the area.
        Device.deliver(entering.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        drive(3);
        assertFalse(AppGlobals.insideGeofence);
        assertTrue(AppGlobals.cellDataStore.countPending() > 0);
    }

    @Test
    public void recordsNeedAFreshAccurateRealFixAndAKnownNetwork() throws Exception {
        Device.launch();
        android.location.Location fix = Device.reportLocation(52.52, 13.405);
        // The fix from reportLocation must pass both checks before each field is broken one at a
        // time.
        assertTrue(BackgroundService.isFreshFix(fix) && BackgroundService.isAccurateFix(fix));
        fix.setSpeed(0);
        // A speed of 0 makes the fix fail the accuracy check.
        assertFalse("standing still", BackgroundService.isAccurateFix(fix));
        fix.setSpeed(10);
        fix.setAccuracy(30);
        assertFalse("inaccurate", BackgroundService.isAccurateFix(fix));
        // Moving the fix 11 seconds back makes it too old; the next line restores the time so only
        // the mock flag is tested.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() - 11_000_000_000L);
        assertFalse("old", BackgroundService.isFreshFix(fix));
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 11_000_000_000L);
        fix.setMock(true);
        assertFalse("mock", BackgroundService.isFreshFix(fix));

        CellRecord valid = new CellRecord(0, 262, 1, 4711, 25600513, -95, "LTE", "LTE", new java.util.HashMap(), fix, true, false, null, "Telekom", null);
        assertTrue(valid.isValid());
        // MCC 99 makes the record invalid.
        assertFalse(new CellRecord(0, 99, 1, 4711, 25600513, -95, "LTE", "LTE", new java.util.HashMap(), fix, true, false, null, "Telekom", null).isValid());
        // A missing location makes the record invalid.
        assertFalse(new CellRecord(0, 262, 1, 4711, 25600513, -95, "LTE", "LTE", new java.util.HashMap(), null, true, false, null, "Telekom", null).isValid());
        // -20 is too strong to be a real reading, so it counts as no signal.
        assertFalse("no signal", new CellRecord(0, 262, 1, 4711, 25600513, -20, "LTE", "LTE", new java.util.HashMap(), fix, true, false, null, "Telekom", null).isValid());
        // An unknown LAC of -1 is stored as 0.
        assertEquals("unknown LAC", 0, new CellRecord(0, 262, 1, -1, 25600513, -95, "LTE", "LTE", new java.util.HashMap(), fix, true, false, null, "Telekom", null).lac);
    }

    @Test
    public void neighboursAndTechnologiesAreRecordedOnlyWhenSwitchedOn() throws Exception {
        Device.preferences().edit().putString("record_interval", "1").putBoolean("record_neighbours", true).commit();
        Device.launch();
        drive(4);
        // With record_neighbours on, both the serving and the neighbouring cell are stored as
        // separate cells.
        assertEquals("serving and neighbour", 2, AppGlobals.cellDataStore.countCells());

        Device.preferences().edit().putBoolean("record_4g_points", false).commit();
        int stored = AppGlobals.cellDataStore.countPending();
        // Every cell in drive() is LTE, so with 4G recording off no new record is stored.
        drive(3);
        assertEquals(stored, AppGlobals.cellDataStore.countPending());
    }
}
