/*
 * Uploads stored cell records to the server in batches and shows upload counts from
 * AppGlobals.cellDataStore. upload takes up to batchSize records and converts them to a JSON
 * array. If a session hash exists, it is appended to the array. UploadTask posts the array through
 * sendToServer off the UI thread. Each accepted batch has its ids marked uploaded, then
 * upload(true) fetches the next batch, so the chain runs until the store returns no records or the
 * uploadFailed flag ends it. Re-upload goes through a start date picker, then an end date picker,
 * then a confirmation dialog, after which the range is marked not uploaded and the same chain
 * starts.
 */
package teldetix.net.teldetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.cells.CellRecord;

import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFragment extends Fragment {
	/**
	 * Reset in showDateRangePicker and set by the end date listener, so only one confirmation
	 * dialog opens per picker session.
	 */
	boolean endDateSelected = false;
	/**
	 * Set by sendToServer on an exception or by UploadTask on a non-OK reply; the following
	 * upload(true) clears it and returns, ending the chain after a single error message.
	 */
	boolean uploadFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the HTTP client, batch size and chosen dates across
		// activity recreation.
		this.setRetainInstance(true);
		setHasOptionsMenu(true);
		
		httpParams = new BasicHttpParams();
		// Both the connect and read timeouts are 100000 ms, that is 100 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 100000);
		HttpConnectionParams.setSoTimeout(httpParams, 100000);
		httpClient = new DefaultHttpClient(httpParams);
		
		try {
			// The preference is a string; a non-numeric value such as "abc" throws and the batch
			// size falls back to 100.
			batchSize = Integer.valueOf(AppGlobals.preferences.getString(
					"upload_batch_size", "100"));
		} catch (Exception ex) {
			ex.printStackTrace();
			batchSize = 100;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		updateStats();
	}
	
    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        try {
			((MainActivity) getActivity()).getSupportActionBar().setTitle(
					"Upload and Statistics");
		} catch (Exception ex) {
		}
    }
	
	/**
	 * Returns early when the store is not ready or the fragment is not shown, because the lookups
	 * below go through getView().
	 */
	final void updateStats() {
		if (AppGlobals.cellDataStore == null) {
			return;
		}
		if (!isVisible()) {
			return;
		}
		
		int total = AppGlobals.cellDataStore.getUploadedCount();
		int needsUpload = AppGlobals.cellDataStore.countPending();
		String lastDate = AppGlobals.cellDataStore.lastUploadTime();
		int distinctCids = AppGlobals.cellDataStore.countCells();

		((TextView) getView().findViewById(R.id.upload_total_count))
				.setText("Total uploaded data points: " + total);
		((TextView) getView().findViewById(R.id.upload_to_upload))
				.setText("Total points to upload: " + needsUpload);
		((TextView) getView().findViewById(R.id.upload_last_date))
				.setText("Last date of uploaded data point: " + lastDate);
		((TextView) getView().findViewById(R.id.stats_distinct_cids))
				.setText("Distinct cells found: " + distinctCids);
	}

	private void upload(boolean reupload) {
		// Only a chained call (reupload true) checks the flag; a user-started upload(false)
		// ignores it.
		if (reupload == true && uploadFailed) {
			uploadFailed = false;
			return;
		}

		JSONArray uploadData = new JSONArray();
		Stack<CellRecord> dataBatch = AppGlobals.cellDataStore
				.loadRecords(batchSize, true);

		// If there is no data to send, stop here.
		System.err.println("Got " + dataBatch.size() + " results");
		// Inside a chain (reupload true), an empty batch means every pending batch went through,
		// so success is reported. On a fresh request it means nothing is pending. A re-upload of a
		// date range with zero points also ends here with "Upload successful".
		if (dataBatch == null || dataBatch.size() == 0) {
			if (!reupload) {
				Toast.makeText(this.getActivity(), "Nothing to upload yet.",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.getActivity(), "Upload successful",
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		int dataSize = dataBatch.size();

		Log.i("UploadActivity", "Uploading "+dataSize+" points...");
		// Popping reverses the stack: records pushed A, B, C end up in the array as C, B, A.
		for (int i = 0; i < dataSize; i++) {
			if (!dataBatch.empty()) {
				JSONObject obj = dataBatch.pop().toJson();
				uploadData.put(obj);
			}
		}
		
		try {
			// Add user hash to data to send, if a user is logged in
			if (AppUtils.getSessionHash() != null) {
				JSONObject userHash = new JSONObject();
				userHash.put("hash", AppUtils.getSessionHash());
				uploadData.put(userHash);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		new UploadTask(this).execute(uploadData);
	}

    private void showDateRangePicker() {
        final Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);
        int currentDay = c.get(Calendar.DATE);
        
        endDateSelected = false;

     // Display date pickers for start and end dates
        DatePickerDialog endDatePickerDialog = new DatePickerDialog(getActivity(),AlertDialog.THEME_HOLO_DARK, new EndDateSetListener(this), currentYear, currentMonth, currentDay);
        endDatePickerDialog.setTitle("Choose end date");
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),AlertDialog.THEME_HOLO_DARK, new StartDateSetListener(this,endDatePickerDialog), currentYear, currentMonth, currentDay);
        datePickerDialog.setTitle("Choose start date");
        datePickerDialog.show();
    }
    
    Date startDate;
    Date endDate;
    
    /**
     * Requires startDate and endDate to be set; the count shown comes from the store for that
     * range.
     */
    final void confirmReupload() {
    	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    	adb.setPositiveButton("OK", new ReuploadConfirmListener(this));
    	adb.setNegativeButton("Cancel", new ReuploadCancelListener(this));
    	adb.setTitle("Confirm re-upload");

    	int numPoints = AppGlobals.cellDataStore.countPointsBetween(startDate, endDate);
		adb.setMessage("Are you sure you want to re-upload the data for dates between:\n"+startDate.toString()+"\nand\n"+endDate.toString()+"\n?\nThis will re-upload "+numPoints+" data points.");
		AlertDialog ad = adb.create();
		ad.show();
    }
    
    HttpParams httpParams;
    HttpClient httpClient;
    HttpPost httpPost;
    /**
     * This initial 25 is always replaced in onCreate, either by the preference or by 100.
     */
    int batchSize = 25;

	public JSONObject sendToServer(JSONArray jsonData) {

		String response = "";
		JSONObject jsonReply;
		try {
			httpPost = new HttpPost(AppUtils.getBaseUrl() + "www.teldetix.net/api/v4/upload");
			
			httpPost.setHeader("Content-type", "application/json");

			// The body is the array's compact JSON text, sent as one request per batch.
			StringEntity stringEntity = new StringEntity(jsonData.toString());
			stringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));
			httpPost.setEntity(stringEntity);

			// Execute HTTP Post Request
			HttpResponse resp = httpClient.execute(httpPost);
			
			HttpEntity entity = resp.getEntity();
			
			response = EntityUtils.toString(entity);

			System.out.println("Server sent: " + response);

			// A reply body that is not a JSON object throws here and takes the error path like a
			// network failure.
			jsonReply = new JSONObject(response);

		} catch (Exception ex) {
			// Shows the exception together with whatever body text was read, and sets
			// uploadFailed. It then returns an empty object, whose missing status sends UploadTask
			// to its error branch, where the flag already set suppresses a second message.
			AppUtils.showMessage(
					"Error",
					"Error: " + ex.toString() 
							+ "\nContent:" + response, false, false);
			uploadFailed = true;

			jsonReply = new JSONObject();
		}

		return jsonReply;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_upload, menu);
		// The context menu is registered on this fragment's root view.
		registerForContextMenu(getView());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_upload, container, false);
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.doUpload) {
			upload(false);
			return true;
		} else if (item.getItemId() == R.id.doReupload) {
			showDateRangePicker();
			return true;
		} else if (item.getItemId() == R.id.doMarkUploaded) {
			// Marks every stored record as uploaded without sending anything, then refreshes the
			// counts.
			AppGlobals.cellDataStore
					.markAllUploaded();
			updateStats();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends one batch off the UI thread. A batch the server accepts is marked uploaded and the
	 * next one follows; after a failure upload(true) stops the sequence.
	 */
	static class UploadTask extends AsyncTask<JSONArray, Void, JSONObject> {
		private final UploadFragment fragment;
		/**
		 * Stored in doInBackground so onPostExecute can read the ids of the batch that was sent.
		 */
		private JSONArray batch;

		UploadTask(UploadFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected JSONObject doInBackground(JSONArray... batches) {
			batch = batches[0];
			return fragment.sendToServer(batch);
		}

		@Override
		protected void onPostExecute(JSONObject reply) {
			// Only the exact status "OK" counts as accepted; any other reply or a missing status
			// is a failure.
			if ("OK".equals(reply.optString("status"))) {
				ArrayList<Long> ids = new ArrayList<>();
				for (int i = 0; i < batch.length(); i++) {
					if (batch.optJSONObject(i).has("id")) {
						ids.add(batch.optJSONObject(i).optLong("id"));
					}
				}
				AppGlobals.cellDataStore.markUploaded(ids);
			} else if (!fragment.uploadFailed) {
				// Shows the error only for the first failure of a chain.
				fragment.uploadFailed = true;
				AppUtils.showMessage("Error", "Error: " + reply.optString("error"), false, false);
			}
			fragment.updateStats();
			// Runs after every batch: on success it loads the next batch, and after a failure it
			// clears the flag and stops.
			fragment.upload(true);
		}
	}

	/** Keeps the chosen start day and opens the end date picker. */
	static class StartDateSetListener implements DatePickerDialog.OnDateSetListener {
		private final UploadFragment fragment;
		private final DatePickerDialog endDatePickerDialog;

		StartDateSetListener(UploadFragment fragment, DatePickerDialog endDatePickerDialog) {
			this.fragment = fragment;
			this.endDatePickerDialog = endDatePickerDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar start = Calendar.getInstance();
			// The month is zero-based as the picker delivers it; the start is midnight of the
			// chosen day.
			start.set(year, month, day, 0, 0, 0);
			fragment.startDate = start.getTime();
			endDatePickerDialog.show();
		}
	}

	/** Keeps the chosen end day, up to its last second, and asks once for confirmation. */
	static class EndDateSetListener implements DatePickerDialog.OnDateSetListener {
		private final UploadFragment fragment;

		EndDateSetListener(UploadFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar end = Calendar.getInstance();
			end.set(year, month, day, 23, 59, 59);
			fragment.endDate = end.getTime();
			// Only the first onDateSet after the pickers open triggers the confirmation; later
			// calls just update endDate.
			if (!fragment.endDateSelected) {
				fragment.endDateSelected = true;
				fragment.confirmReupload();
			}
		}
	}

	/** Marks the points of the chosen dates for upload again and uploads them. */
	static class ReuploadConfirmListener implements DialogInterface.OnClickListener {
		private final UploadFragment fragment;

		ReuploadConfirmListener(UploadFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The points become pending again, and upload(true) then sends them batch by batch
			// with the other pending records.
			AppGlobals.cellDataStore.markNotUploadedBetween(fragment.startDate, fragment.endDate);
			fragment.updateStats();
			fragment.upload(true);
		}
	}

	/**
	 * Cancelling only dismisses the dialog; the chosen dates stay in the fragment's fields, and
	 * the constructor argument is unused.
	 */
	static class ReuploadCancelListener implements DialogInterface.OnClickListener {
		ReuploadCancelListener(UploadFragment fragment) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
