/*
 * Exercises the app's upload path under Robolectric. Each test starts from a reset device with
 * permissions granted, the test server started, MainActivity launched, one location fix reported
 * and seven cell records written straight into AppGlobals.cellDataStore. The first two tests drive
 * the statistics screen through its menu items and compare the labels it shows with the number of
 * points the server received. The third calls UploadManager directly and reads its status, its
 * message and its observer notifications.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.cells.CellRecord;
import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
        server = StandInServer.start();
        activity = Device.launch().get();
        Location fix = Device.reportLocation(52.52, 13.405);
        // Cell ids 25600513 + i % 3 give three distinct cells (25600513, 25600514, 25600515),
        // which is where "Distinct cells found: 3" comes from. Signal values run from -95 down to
        // -101, and only the last record (i == 6) passes true in the flag position that the first
        // test reads back as isNeighbour.
        for (int i = 0; i < 7; i++) {
            HashMap extras = new HashMap();
            extras.put("ARFCN", "1300");
            AppGlobals.cellDataStore.insertRecord(new CellRecord(0, 262, 1, 4711, 25600513 + (i % 3), -95 - i, "LTE", "LTE",
                    extras, fix, true, i == 6, null, "Telekom", null));
        }
    }

    /**
     * Reads the current text of a TextView in the activity; the cast fails for any other kind of
     * view, so only ids of text labels may be passed.
     */
    private String stat(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsScreenUploadsThePendingPoints() throws Exception {
        MainActivityTest.tapMenuRow(activity, 3);
        assertEquals("Total uploaded data points: 0", stat(R.id.upload_total_count));
        assertEquals("Total points to upload: 7", stat(R.id.upload_to_upload));
        assertEquals("Distinct cells found: 3", stat(R.id.stats_distinct_cids));

        // Points the server already holds are counted first, so only what this upload adds is
        // compared, and subList(before, before + 7) below picks out exactly those seven.
        int before = server.getPoints().size();
        shadowOf(activity).clickMenuItem(R.id.doUpload);
        Device.run(3000);
        assertEquals(7, server.getPoints().size() - before);
        assertEquals("Total uploaded data points: 7", stat(R.id.upload_total_count));
        assertEquals("Total points to upload: 0", stat(R.id.upload_to_upload));
        // Of the seven records only the one built with i == 6 carries the flag, so exactly one
        // point must arrive with isNeighbour "1" after the round trip through the data store.
        assertEquals("the neighbour flag survives the database", 1,
                server.getPoints().subList(before, before + 7).stream().filter(p -> p.extras.get("isNeighbour").getAsString().equals("1")).count());
    }

    @Test
    public void aDateRangeIsUploadedAgainAndAllCanBeMarkedUploaded() throws Exception {
        MainActivityTest.tapMenuRow(activity, 3);
        // Marking everything uploaded drops the pending count to 0, so what follows checks that
        // re-upload sends points the app no longer counts as pending.
        shadowOf(activity).clickMenuItem(R.id.doMarkUploaded);
        assertEquals("Total points to upload: 0", stat(R.id.upload_to_upload));

        int before = server.getPoints().size();
        shadowOf(activity).clickMenuItem(R.id.doReupload);
        // Re-upload asks for two dates through two successive date pickers, each confirmed with
        // its preset date; the confirmation text then shows that the chosen range takes in all
        // seven records.
        for (int picker = 0; picker < 2; picker++) {
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.run(100);
        }
        String question = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(question, question.endsWith("This will re-upload 7 data points."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run(3000);
        assertEquals(7, server.getPoints().size() - before);
        // Points sent again by re-upload are not counted as pending afterwards.
        assertEquals("Total points to upload: 0", stat(R.id.upload_to_upload));
    }

    @Test
    public void liveUploadsGoInBatchesAndErrorsAreReported() throws Exception {
        UploadManager uploads = UploadManager.getInstance();
        AtomicInteger notified = new AtomicInteger();
        // Counts every notification UploadManager sends to its observers; the check below only
        // needs at least one.
        uploads.addObserver((observable, argument) -> notified.incrementAndGet());

        // All seven records are already pending from setUp, so after marking them for re-upload
        // the pending count is still 7.
        uploads.markForReupload();
        Device.run(500);
        assertEquals(7, AppGlobals.cellDataStore.countPending());
        assertTrue("observers hear of it", notified.get() > 0);

        uploads.syncUploads(false);
        Device.run(3000);
        // Once the batch is through, the status reads UPLOAD_OK and no record is left pending.
        assertEquals(UploadManager.UploadState.UPLOAD_OK, uploads.getStatus());
        assertEquals(0, AppGlobals.cellDataStore.countPending());

        // An empty batch is refused: the status turns to UPLOAD_ERROR with its message, and
        // AppGlobals.uploadAllowed is false afterwards.
        uploads.postUpload(new JSONArray());
        Device.run(1500);
        assertEquals(UploadManager.UploadState.UPLOAD_ERROR, uploads.getStatus());
        assertEquals("No data points in the upload", uploads.getStatusMessage());
        assertFalse(AppGlobals.uploadAllowed);
    }
}
