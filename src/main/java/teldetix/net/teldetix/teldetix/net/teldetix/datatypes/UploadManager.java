/*
 * Batches cell records and uploads them to the server as gzipped JSON, then marks the confirmed
 * records as uploaded in the store and tells observers about each change. Records go into a stack
 * through enqueue or syncUploads, and uploadQueued sends them once at least five are waiting.
 * postUpload's response handler feeds the returned IDs to markUploaded. During a full sync,
 * markUploaded then calls syncUploads(true) for the next batch, so batches run one after another
 * until the store returns fewer than five records or an error occurs. A timer and refreshStatus
 * keep the pending, total and last-upload figures current for observers.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import android.util.Log;

import teldetix.net.teldetix.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cells.CellRecord;

import static teldetix.net.teldetix.AppUtils.getBaseUrl;
import static teldetix.net.teldetix.AppUtils.gzipCompress;
import static teldetix.net.teldetix.AppGlobals.appContext;
import static teldetix.net.teldetix.AppGlobals.cellDataStore;
import static teldetix.net.teldetix.AppGlobals.preferences;
import static teldetix.net.teldetix.AppGlobals.requestQueue;
import static teldetix.net.teldetix.AppGlobals.uploadAllowed;

/**
 * Single shared instance reached through getInstance; observers are told whenever status, message
 * or counts change.
 */
public class UploadManager extends Observable {
    public enum UploadState {
        UPLOAD_OK,
        UPLOAD_IN_PROGRESS,
        UPLOAD_ERROR
    }

    static UploadManager instance;

    /**
     * Records are popped last-in first-out, so a batch goes out in reverse order: pushing A to E
     * gives E, D, C, B, A and then the hash object.
     */
    Stack pendingCells = null;
    UploadState status = UploadState.UPLOAD_OK;
    String statusMessage = null;
    /**
     * Upper limit on how many records syncUploads loads from the store for one batch.
     */
    int batchSize = 500;
    private Timer refreshTimer = null;

    int pendingPoints =0;
    String lastUploadTime = "";
    int cellTotal = 0;
    /**
     * True while a full sync runs; each failure path clears it, which stops the chain of batches.
     */
    boolean uploadingAll = false;

    public UploadManager() {
        pendingCells = new Stack();

        try {
            // The preference is stored as a string, so a value that is not a number (for example
            // "abc") falls into the catch and gives 100 rather than the default 500.
            batchSize = Integer.valueOf(preferences.getString("upload_batch_size", "500"));
        } catch(Exception error) {
            error.printStackTrace();
            batchSize = 100;
        }

        refreshTimer = new Timer();
        // A delay of 0 means the counts are loaded at once and then every 60 seconds until
        // deleteObservers cancels the timer.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getInstance().refreshStatus();
            }
        }, 0, 60000); //refresh status every 60 seconds

    }

    /**
     * Keeps the global upload flag in step with the state: ERROR clears it and OK sets it, while
     * IN_PROGRESS leaves it unchanged.
     */
    private void notifyStatusChanged() {
        if (this.status.equals(UploadState.UPLOAD_ERROR)) {
            uploadAllowed = false;
        }

        if (this.status.equals(UploadState.UPLOAD_OK)) {
            uploadAllowed = true;
        }

        setChanged();
        notifyObservers();
    }

    /**
     * Creates the manager, and so starts its refresh timer, on the first call.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }

        return instance;
    }

    /**
     * Sends nothing until at least five records are queued. With three records queued nothing is
     * sent, and when the fifth arrives all five go out with the hash as a sixth element.
     */
    private void uploadQueued() {
        // The size is read once, so the loop pops exactly the records present now; the empty check
        // guards against the stack shrinking meanwhile.
        int queueSize = pendingCells.size();
        JSONArray cells = new JSONArray();
        if (queueSize >= 5) {
            for (int cellIndex = 0; cellIndex < queueSize; cellIndex++) {
                if (!pendingCells.empty()) {
                    try {
                        cells.put(((CellRecord) pendingCells.pop()).toJson());
                    } catch (EmptyStackException error) {
                        error.printStackTrace();
                    }
                }
            }

            // the session hash is sent as the last element of the batch
            try {
                JSONObject hash = new JSONObject();
                hash.put("hash", teldetix.net.teldetix.AppUtils.getSessionHash());
                cells.put(hash);
            } catch (Exception error) {
                error.printStackTrace();
            }

            postUpload(cells);
            // The state is set to IN_PROGRESS only after the request is queued; the response
            // callbacks later replace it with OK or ERROR.
            this.status = UploadState.UPLOAD_IN_PROGRESS;
            notifyStatusChanged();
        }
    }

    /**
     * Each new record triggers a check, so single records accumulate until the five-record
     * threshold is reached.
     */
    public void enqueue(CellRecord cellRecord) {
        pendingCells.add(cellRecord);
        uploadQueued();
    }

    @Override
    public synchronized void deleteObservers() {
        // Removing the observers also stops the periodic refresh, and the timer is not restarted
        // afterwards.
        super.deleteObservers();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    public void postUpload(final JSONArray data) {
        final UploadManager manager = this;
        StringRequest request = new StringRequest(Request.Method.POST, getBaseUrl() + "api.teldetix.net/v6/upload", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject uploadResponse = new JSONObject(response);

                    // An "OK" status with an empty ID list is still treated as an error, because
                    // no record can be marked uploaded.
                    if (uploadResponse.getString("status").equals("OK")) {
                        JSONArray inserts = uploadResponse.getJSONArray("IDs");
                        int count = inserts.length();
                        Log.i("Uploader", "Got confirm for " + count + " points..." + inserts.toString());

                        if (count == 0) {
                            manager.status = UploadState.UPLOAD_ERROR;
                            manager.uploadingAll = false;
                            manager.statusMessage = appContext.getString(R.string.activity_upload_cannotconfirm);
                            manager.notifyStatusChanged();
                            refreshStatus();
                            return;
                        }

                        ArrayList<Long> confirmedIds = new ArrayList<>();
                        for (int counter = 0; counter < count; counter++) {
                            // Each ID is cast to int before it is boxed as a Long.
                            confirmedIds.add(new Long((int) inserts.get(counter)));
                        }

                        // Marking happens on a background thread, and that thread starts the next
                        // batch of a full sync.
                        manager.markUploaded(confirmedIds);
                        manager.status = UploadState.UPLOAD_OK;
                        manager.statusMessage = String.format(appContext.getString(R.string.activity_upload_confirmed_data_points), count - 1);
                        manager.notifyStatusChanged();
                    } else {
                        manager.status = UploadState.UPLOAD_ERROR;
                        manager.uploadingAll = false;
                        manager.statusMessage = uploadResponse.getString("error");
                        manager.notifyStatusChanged();
                        return;
                    }
                } catch(OutOfMemoryError | Exception error) {
                    manager.status = UploadState.UPLOAD_ERROR;
                    manager.uploadingAll = false;
                    manager.statusMessage = appContext.getString(R.string.activity_upload_error) + ": " + error.getMessage();
                    manager.notifyStatusChanged();
                    refreshStatus();
                    error.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manager.status = UploadState.UPLOAD_ERROR;
                manager.uploadingAll = false;
                String errorMessage = error.getMessage();

                // When Volley gives no message, the raw response body is used instead. If there is
                // no network response the exception is swallowed and the text shows "null".
                if (errorMessage == null) {
                    try {
                        errorMessage = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    } catch (Exception ex) {

                    }
                }

                manager.statusMessage = appContext.getString(R.string.activity_upload_error) + ": " + errorMessage;
                manager.notifyStatusChanged();
                error.printStackTrace();
                System.err.println(error.getStackTrace().toString());
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON text is gzip-compressed to match the Content-Encoding header added
                    // in getHeaders.
                    return gzipCompress(data.toString().getBytes());
                } catch(IOException error) {
                    Log.d("Uploader", error.getMessage());
                }

                // Reached only when compression fails, so the request falls back to the base class
                // body.
                return super.getBody();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap(super.getHeaders());
                headers.put("Content-Encoding", "gzip");

                return headers;
            }
        };

        request.setShouldCache(false);
        // Timeout of 30000 ms with zero retries, so a failed batch is not sent again
        // automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        requestQueue.add(request);
    }


    /**
     * Observers are notified twice: first at once with the current figures, then again after the
     * background thread has read fresh counts from the store.
     */
    public void refreshStatus() {
        setChanged();
        notifyObservers();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the store is not ready yet, the counts keep their previous values.
                if (cellDataStore != null) {
                    try {
                        pendingPoints = cellDataStore.countPending();
                        lastUploadTime = cellDataStore.lastUploadTime();
                        cellTotal = cellDataStore.countCells();

                        notifyStatusChanged();
                    } catch(java.lang.Exception | OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public UploadState getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getLastUploadTime() {
        return lastUploadTime;
    }

    public int getCellTotal() { return cellTotal; }

    public int getPendingPoints() {
        return pendingPoints;
    }

    /**
     * Marks every stored record for upload again; the "done" message is set before the refresh, so
     * observers see it together with the new counts.
     */
    public void markForReupload() {
        statusMessage = appContext.getString(R.string.activity_upload_marking_for_reupload);
        setChanged();
        notifyObservers();

        // Resetting every record may take a while, so it runs off the calling thread; the message
        // changes to "done" before the refresh.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cellDataStore != null) {
                    cellDataStore.markAllNotUploaded();
                    statusMessage = appContext.getString(R.string.activity_upload_done);
                    refreshStatus();
                }
            }
        }).start();
    }

    /**
     * Store failures are only logged; the next batch of a full sync is still requested.
     */
    public void markUploaded(final ArrayList ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cellDataStore != null) {
                    try {
                        cellDataStore.markUploaded(ids);
                    } catch(Exception error) {
                        error.printStackTrace();
                    }
                }
                // A full sync goes on with the next batch only once this one is marked uploaded.
                if (uploadingAll) {
                    syncUploads(true);
                }
            }
        }).start();
    }

    /**
     * Calling without recursion while a sync is running acts as a cancel. A batch already sent is
     * still marked uploaded when its response comes, but no further batch follows.
     */
    public void syncUploads(boolean recursion) {
        // The pending stack is cleared so no queued record is sent, and the state is reset to OK
        // so a new sync can start.
        if (uploadingAll == true && recursion == false) {
            uploadingAll = false;
            this.status = UploadState.UPLOAD_OK;
            pendingCells.clear();
            notifyStatusChanged();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only ERROR stops the chain; IN_PROGRESS left by the previous batch does not.
                if (status.equals(UploadState.UPLOAD_ERROR)) {
                    uploadingAll = false;
                    refreshStatus();
                    return;
                }

                uploadingAll = true;
                AbstractCollection pending = cellDataStore.loadRecords(batchSize, true);
                // Matches the threshold in uploadQueued, which would not send fewer than five.
                // Without this stop the sync would never finish, so a remainder of, say, four
                // records ends it with the complete message and those four stay unsent.
                if (pending.size() < 5) {
                    statusMessage = appContext.getString(R.string.activity_upload_complete);
                    uploadingAll = false;
                    refreshStatus();
                    return;
                }

                statusMessage = String.format(appContext.getString(R.string.activity_upload_uploading_data_points), pending.size());
                // At most batchSize records are added; uploadQueued then sends them as one
                // request.
                pendingCells.addAll(pending);
                uploadQueued();
            }
        }).start();
    }
}
