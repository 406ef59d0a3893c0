/*
 * Tests the native map screen against a GoogleMap whose markers, polylines, polygons, circles,
 * tile overlays, style and camera the tests read directly. setUp starts StandInServer with one
 * account, launches the app and reports a fix and a serving LTE cell. It then uploads the readings
 * built by measurements and opens the map from menu row 2, so each test begins with the serving
 * network's LTE towers drawn. Tests act through menus, dialogs, marker clicks and drags,
 * searchSite and refreshMap, waiting with Device.run after each step. They then compare what is
 * drawn or shown with what the uploaded readings imply.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import app.cells.CellRecord;
import app.cells.CellSite;
import app.tower.TowerInfoSheet;
import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

@RunWith(RobolectricTestRunner.class)
public class NativeMapTest {
    private MainActivity activity;
    /**
     * Taken from AppGlobals.googleMap at the end of setUp, once the map screen has had time to
     * create it.
     */
    private GoogleMap map;

    /** Points measured on three days around two LTE sites and a gNB of 262-01, and one UMTS site number in two areas of 262-02. */
    private static JSONArray measurements(Location fix) {
        JSONArray batch = new JSONArray();
        // Each row gives the network code, radio type, cell id, area code, channel and operator
        // name, in the order the CellRecord call below takes them.
        Object[][] cells = {{1, "LTE", 25600513L, 4711, "1300", "Telekom"}, {1, "LTE", 25600769L, 4711, "3100", "Telekom"},
                {1, "NR", 256001287L, 4711, "632628", "Telekom"}, {2, "UMTS", 12345L, 4711, "10700", "Vodafone"}, {2, "UMTS", 12345L, 4712, "10700", "Vodafone"}};
        int id = 1;
        // Five cells with three readings each make 15 records, numbered 1 to 15 in order.
        for (Object[] cell : cells) {
            for (int i = 0; i < 3; i++) {
                Location at = new Location(fix);
                at.setLatitude(52.52 + i * 0.001);
                // The cell id modulo 7 places each site. 25600513 % 7 = 1 puts its readings at
                // longitudes 13.406, 13.4065 and 13.406, with latitudes 52.520, 52.521 and 52.522.
                at.setLongitude(13.405 + ((Long) cell[2] % 7) * 0.001 + (i == 1 ? 0.0005 : 0));
                HashMap extras = new HashMap();
                extras.put("ARFCN", cell[4]);
                // Reading i has signal -90 - i and is stamped on the (i + 1)-th day at noon, which
                // is why the tower sheet shows day(1) as first seen and day(3) as last seen.
                CellRecord record = new CellRecord(0, 262, (Integer) cell[0], (Integer) cell[3], (Long) cell[2], -90 - i, (String) cell[1], (String) cell[1],
                        extras, at, true, false, null, (String) cell[5], "2026-03-0" + (i + 1) + " 12:00:00");
                record.setRecordId(id++);
                batch.put(record.toJson());
            }
        }
        return batch;
    }

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
        StandInServer.start().addAccount("alice", "secret");
        activity = Device.launch().get();
        Location fix = Device.reportLocation(52.521, 13.405);
        Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95));
        // Uploaded before the map opens, so the towers can be loaded when the screen first
        // appears.
        UploadManager.getInstance().postUpload(measurements(fix));
        Device.run(2000);
        // Row 2 opens the native map; the following 2000 ms let it draw before the map field is
        // read.
        MainActivityTest.tapMenuRow(activity, 2);
        Device.run(2000);
        map = AppGlobals.googleMap;
    }

    /**
     * Looks markers up by title, since their order is not relied on except where a test asserts
     * it. The error reports how many markers there were.
     */
    private Marker marker(String title) {
        for (Marker marker : map.markers) {
            if (marker.getTitle().equals(title)) return marker;
        }
        throw new AssertionError("no marker " + title + " in " + map.markers.size());
    }

    /**
     * Finds the latest AlertDialog's list entry whose label equals item and clicks it by position.
     */
    private static void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] items = new String[dialog.getListView().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = dialog.getListView().getItemAtPosition(i).toString();
        shadowOf(dialog).clickOnItem(java.util.Arrays.asList(items).indexOf(item));
    }

    @Test
    public void towersOfTheServingProviderBecomeMarkersWithTowerTiles() throws Exception {
        // The serving cell reported in setUp (262, 01, LTE) becomes the selected provider and
        // radio type.
        assertEquals(262, AppGlobals.selectedMcc);
        assertEquals(1, AppGlobals.selectedMnc);
        assertEquals("LTE", AppGlobals.selectedNetworkType);
        // Only the two LTE sites are drawn. 25600513 = 100002 × 256 + 1 and 25600769 = 100003 ×
        // 256 + 1 give eNB 100002 and eNB 100003.
        assertEquals(2, map.markers.size());
        // Channel 1300 maps to band 3, the same result as in the calculator test, and the snippet
        // writes the band number as a double.
        assertTrue(marker("eNB 100002").getSnippet().contains("\"bandNumbers\":[3.0]"));
        assertEquals(1, map.tileOverlays.size());
        assertTrue("dark style", map.style.json.contains("#212121"));

        // The serving cell's tower is joined to the phone by a line, its distance in the info bar
        assertEquals(1, map.polylines.size());
        // The line's second point is the phone's fix from setUp, so the first is the serving
        // tower.
        assertEquals(new LatLng(52.521, 13.405), map.polylines.get(0).getPoints().get(1));
        Device.run(5100);
        String info = infoBar();
        // (?s) lets .* cross line breaks; the distance must appear as whole metres in brackets
        // after the band and radio type.
        assertTrue(info, info.matches("(?s)Telekom \\(B3 LTE\\).*\\(\\d+m\\).*"));
    }

    private String infoBar() {
        // Follows a fixed nesting: the fragment root inside content_frame, the map view as its
        // first child, and the info bar as the map view's last child. A change to that layout
        // breaks this lookup.
        android.view.ViewGroup frame = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
        android.view.ViewGroup mapView = (android.view.ViewGroup) frame.getChildAt(0);
        return ((TextView) mapView.getChildAt(mapView.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void markerClickOpensTheTowerSheetWithItsSectorsAndChannels() throws Exception {
        assertTrue(map.clickMarker(marker("eNB 100002")));
        Device.run(1500);

        // The tower sheet's tag "bottom sheet" has a space, unlike the login dialog's
        // "bottom_sheet".
        TowerInfoSheet sheet = (TowerInfoSheet) activity.getSupportFragmentManager().findFragmentByTag("bottom sheet");
        android.app.Dialog dialog = sheet.getDialog();
        assertEquals("eNB 100002", ((TextView) dialog.findViewById(R.id.textViewSite)).getText().toString());
        assertEquals("B3 ", ((TextView) dialog.findViewById(R.id.textviewTowerBands)).getText().toString());
        String keys = ((TextView) dialog.findViewById(R.id.tower_textViewKeys)).getText().toString();
        String values = ((TextView) dialog.findViewById(R.id.tower_textViewValues)).getText().toString();
        // Keys and values are parallel newline-separated columns; two empty lines part the tower
        // header from the sector block.
        assertTrue(keys, keys.startsWith("TAC\nFirst seen\nLast seen\n\n\nSector\n"));
        assertTrue(keys, keys.endsWith("EA/UA/A/RFCN\nBand\nFrequency\n"));
        assertTrue(values, values.startsWith("4711\n" + day(1) + "\n" + day(3) + "\n"));
        // The sector's channel 1300, band 3 and its 1815/1720 MHz downlink and uplink close the
        // values column.
        assertTrue(values, values.endsWith("1300\n3\n1815/1720 MHz\n"));
        // Coverage of the sector from the measured points
        assertEquals(1, map.polygons.size());
    }

    @Test
    public void anNrTowerSheetLabelsEachValue() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_changeProvider);
        Device.run(500);
        android.app.Dialog provider = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getDialog();
        ((Spinner) provider.findViewById(R.id.spinner_provider_rat)).setSelection(3);
        provider.findViewById(R.id.button_provider_apply).performClick();
        Device.run(1500);
        // 256001287 = 1000005 × 256 + 7, so in this network the gNB number is the cell id divided
        // by 256.
        assertTrue(map.clickMarker(marker("gNB 1000005")));
        Device.run(1500);

        android.app.Dialog sheet = ((TowerInfoSheet) activity.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getDialog();
        String keys = ((TextView) sheet.findViewById(R.id.tower_textViewKeys)).getText().toString();
        String values = ((TextView) sheet.findViewById(R.id.tower_textViewValues)).getText().toString();
        assertTrue(keys, keys.startsWith("TAC\nFirst seen\n"));
        // The -1 limit keeps trailing empty strings, so a final newline in either column still
        // counts toward the comparison.
        assertEquals("a key for each value", values.split("\n", -1).length, keys.split("\n", -1).length);
    }

    @Test
    public void aCdmaCellsTowerIsMarkedOnceWhateverTheFixes() {
        HashMap extras = new HashMap();
        extras.put("CDMALat", "52.53");
        extras.put("CDMALong", "13.41");
        // The CDMA record carries its tower position in the CDMALat and CDMALong extras and has no
        // fix of its own.
        AppGlobals.cacheCell(new CellRecord(0, 310, 4, 12, 3001, -80, "CDMA", "CDMA", extras, null, true, false, null, "Carrier", null));
        AppGlobals.selectedMnc = 4;
        AppGlobals.selectedNetworkType = "CDMA";
        // Five redraws must still leave a single tower marker, at the position given by the
        // extras.
        for (int fix = 0; fix < 5; fix++) AppGlobals.nativeMapFragment.drawSelectedTower();
        assertEquals(1, map.markers.stream().filter(marker -> "CDMA Tower location".equals(marker.getTitle())).count());
        assertEquals(new LatLng(52.53, 13.41), marker("CDMA Tower location").getPosition());
    }

    /** The date of a reading on the given day of the measurements, as the tower sheet shows it. */
    private static String day(int day) {
        // Builds noon UTC on the given day of the readings' month, formats it as the app does, and
        // swaps "." for ",", matching what the sheet displays.
        return AppUtils.formatDate(java.time.LocalDateTime.of(2026, 3, day, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli()).replace(".", ",");
    }

    @Test
    public void changingTheProviderLoadsItsTowers() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_changeProvider);
        Device.run(500);
        android.app.Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getDialog();
        Spinner operators = sheet.findViewById(R.id.spinner_provider_operator);
        // The uploaded readings contain two networks, codes 1 and 2. The second entry is labelled
        // with the operator name and its code in brackets.
        assertEquals(2, operators.getCount());
        operators.setSelection(1);
        ((Spinner) sheet.findViewById(R.id.spinner_provider_rat)).setSelection(1);
        assertEquals("Vodafone (2)", operators.getSelectedItem().toString());
        sheet.findViewById(R.id.button_provider_apply).performClick();
        Device.run(1500);

        assertEquals(2, AppGlobals.selectedMnc);
        assertEquals("UMTS", AppGlobals.selectedNetworkType);
        assertEquals("Vodafone", AppGlobals.selectedOperatorName);
        // UMTS cell 12345 appears under areas 4711 and 4712, and each area gets its own marker.
        assertEquals("one site number in two areas", 2, map.markers.size());
        assertEquals("NB 1234", map.markers.get(1).getTitle());
    }

    @Test
    public void draggingATowerAsksAndMovesIt() throws Exception {
        LoginManager.getInstance().login("alice", "secret", null);
        Device.run(1500);
        // Points are set directly after logging in, and the refresh that follows makes the markers
        // draggable for this user.
        LoginManager.getInstance().points = 2500;
        AppGlobals.nativeMapFragment.refreshMap(true, true);
        Device.run(1000);
        assertTrue("experienced users may move towers", marker("eNB 100003").isDraggable());

        map.dragMarker(marker("eNB 100003"), new LatLng(52.6, 13.5));
        // Confirms the move in the question dialog; the server's answer "OK" then appears in a new
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(1500);
        assertEquals("OK", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reloading from the server shows the tower at the dragged position, which proves the move
        // was stored.
        AppGlobals.nativeMapFragment.refreshMap(true, false);
        Device.run(1500);
        assertEquals(new LatLng(52.6, 13.5), marker("eNB 100003").getPosition());
    }

    @Test
    public void crowdedTowersFormAClusterUnlessTurnedOff() throws Exception {
        // a dozen towers of three readings each, far from the other tests' towers
        JSONArray batch = new JSONArray();
        // k / 3 numbers twelve towers of three readings each. k / 12 picks one of three latitude
        // rows and k / 3 % 4 one of four longitude columns, 0.0001° apart. For k = 7: tower 2,
        // latitude -33.8601, longitude 151.2103, cell id 200002 × 256, which is eNB 200002.
        for (int k = 0; k < 36; k++) {
            Location at = new Location("gps");
            at.setLatitude(-33.8601 + k / 12 * 0.0001);
            at.setLongitude(151.2101 + k / 3 % 4 * 0.0001);
            CellRecord record = new CellRecord(0, 262, 1, 4711, (200000 + k / 3) << 8, -90, "LTE", "LTE", new HashMap(), at, true, false, null, "Telekom", "2026-03-01 12:00:00");
            record.setRecordId(100 + k);
            batch.put(record.toJson());
        }
        UploadManager.getInstance().postUpload(batch);
        Device.run(1000);
        // At zoom 15 near the grid, towers this close share one cluster marker, whose title is the
        // count "12".
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.8602, 151.2102), 15f));
        AppGlobals.nativeMapFragment.refreshMap(true, false);
        Device.run(1500);
        assertEquals(1, map.markers.size());
        assertEquals("a dozen towers", "12", map.markers.get(0).getTitle());

        // With "map_should_cluster" set to false, each of the twelve towers gets its own marker.
        Device.preferences().edit().putBoolean("map_should_cluster", false).commit();
        AppGlobals.nativeMapFragment.refreshMap(true, false);
        Device.run(1500);
        assertEquals(12, map.markers.size());
        assertEquals("eNB 200000", map.markers.get(0).getTitle());
    }

    @Test
    public void longPressSetsTheExcludedArea() throws Exception {
        map.longClickMap(new LatLng(52.5, 13.4));
        // Without "enable_geofencing", a long press stores no excluded area.
        assertEquals("not enabled", null, Device.preferences().getString("map_exclude_latitude", null));

        Device.preferences().edit().putBoolean("enable_geofencing", true).commit();
        map.longClickMap(new LatLng(52.5, 13.4));
        assertEquals("52.5", Device.preferences().getString("map_exclude_latitude", null));
        assertEquals("13.4", Device.preferences().getString("map_exclude_longitude", null));
        // The newest circle is drawn around the pressed point.
        assertEquals(new LatLng(52.5, 13.4), map.circles.get(map.circles.size() - 1).getCenter());
    }

    @Test
    public void bandFilterMapTypeSearchAndBrowserLink() throws Exception {
        MapFragment fragment = AppGlobals.nativeMapFragment;
        shadowOf(activity).clickMenuItem(R.id.MapFilterbands);
        Device.run(100);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, filters.getListView().getCount());
        // The labels are listed in the order the filter dialog is expected to show them. Picking
        // Band 7 leaves only eNB 100003, whose channel is 3100.
        shadowOf(filters).clickOnItem(java.util.Arrays.asList("Band 3", "Band 7", "Unknown").indexOf("Band 7"));
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(1500);
        assertEquals(1, map.markers.size());
        assertEquals("eNB 100003", map.markers.get(0).getTitle());

        shadowOf(activity).clickMenuItem(R.id.ChangeMapType);
        // The OpenStreetMap choice sets map type NONE and adds a second tile overlay alongside the
        // tower tiles.
        choose("Open Street Maps");
        Device.run(100);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType);
        assertEquals(2, map.tileOverlays.size());

        fragment.searchSite(262, 1, "LTE", "100002");
        Device.run(1500);
        // Search centres on the site's readings, whose middle latitude is 52.521.
        assertEquals(52.521, map.getCameraPosition().target.latitude, 0.001);
        // the gNB by the number that the cell list shows for it, "gNB 1000005:7"
        fragment.searchSite(262, 1, "NR", "1000005");
        Device.run(1500);
        // 256001287 % 7 = 3 placed these readings at longitude 13.408, with the middle one at
        // 13.4085, inside the tolerance.
        assertEquals(13.408, map.getCameraPosition().target.longitude, 0.0002);

        fragment.openInBrowser();
        String link = shadowOf(Device.app()).getNextStartedActivity().getData().toString();
        // The browser link carries the selected network, radio type and camera position, and ends
        // with the band filter chosen above.
        assertTrue(link, link.startsWith("https://www.teldetix.net/map?MCC=262&MNC=1&type=LTE&latitude=52.52"));
        assertTrue(link, link.endsWith("&bands=7"));
    }

    @Test
    public void servingCellsMatchTheirTowers() {
        Location fix = new Location("gps");
        CellSite enb = new CellSite(new LatLng(0, 0), "", "", 262, 1, 4711, 100002, "LTE", true);
        CellRecord lte = new CellRecord(0, 262, 1, 4711, 25600513, -95, "LTE", "LTE", new HashMap(), fix, true, false, null, "x", null);
        // 25600513 = 100002 × 256 + 1, so the LTE cell belongs to eNB 100002 when network and area
        // agree.
        assertTrue(AppUtils.matchesCell(enb, lte));
        assertFalse("other network", AppUtils.matchesCell(new CellSite(new LatLng(0, 0), "", "", 262, 2, 4711, 100002, "LTE", true), lte));
        CellSite gnb = new CellSite(new LatLng(0, 0), "", "", 310, 260, 1, 1000000, "NR", true);
        CellRecord nr = new CellRecord(0, 310, 260, 1, 4096000005L, -95, "NR", "NR", new HashMap(), fix, true, false, null, "x", null);
        // For 310/260, 4096000005 = 1000000 × 4096 + 5, so this gNB number is the cell id divided
        // by 4096 rather than 256.
        assertTrue("36-bit NR cell id", AppUtils.matchesCell(gnb, nr));
        assertEquals("gNB 1000000:5", AppUtils.formatNodeId(4096000005L, "NR", 310, 260));
        CellSite bts = new CellSite(new LatLng(0, 0), "", "", 262, 1, 100, 2000, "GSM", true);
        assertTrue(AppUtils.matchesCell(bts, new CellRecord(0, 262, 1, 100, 20001, -80, "GSM", "GSM", new HashMap(), fix, true, false, null, "x", null)));
        // The same GSM cell id fails to match once its area code differs from the site's.
        assertFalse("other area", AppUtils.matchesCell(bts, new CellRecord(0, 262, 1, 101, 20001, -80, "GSM", "GSM", new HashMap(), fix, true, false, null, "x", null)));
    }
}
