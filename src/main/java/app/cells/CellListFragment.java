package app.cells;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.CellInfoAdapter;
import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.MainActivity;
import teldetix.net.teldetix.R;

import java.util.Timer;
import java.util.TimerTask;

public class CellListFragment extends Fragment {
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_cells, menu);
		registerForContextMenu(getView());
		// Assumes the record toggle is the first item in R.menu.activity_cells; reordering the
		// menu would make the timer tint another item.
		recordItem = menu.getItem(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cell_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.fragment_cell_listview);

		// The adapter lives in AppGlobals and is created once, so later views of this fragment
		// reuse it.
		if (AppGlobals.cellListAdapter == null) {
			AppGlobals.cellListAdapter = new CellInfoAdapter(AppGlobals.appContext, this);
		}

		listView.setAdapter(AppGlobals.cellListAdapter);
		listView.setClickable(false);
		listView.setSelector(android.R.color.transparent);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_actionbar_record_toggle:
				// While AppGlobals.insideGeofence is set, background recording cannot be toggled,
				// and the user only sees the geofencing message.
				if (!AppGlobals.insideGeofence) {
					boolean oldBackgroundEnabled = AppGlobals.backgroundEnabled;
					AppGlobals.backgroundEnabled = !oldBackgroundEnabled;

					// A message is shown only when recording goes from on to off; turning it on is
					// silent apart from the icon change.
					if (oldBackgroundEnabled) {
						AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error),
								AppGlobals.appContext.getString(R.string.cells_screen_recording_disabled),
								true, false);
					}
				} else {
					AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error),
							AppGlobals.appContext.getString(R.string.geofencing_inside_fence),
							true, false);
				}

				updateRecordIcon();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	MenuItem recordItem;
	Timer recordIconTimer;

	void updateRecordIcon() {
		if (recordItem == null) {
			return;
		}

		try {
			// Icon changes must run on the UI thread because this method is also called from a
			// Timer thread; the catch covers AppGlobals.mainActivity being null.
			AppGlobals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordItem.setIcon(AppUtils.getTintedDrawable(R.drawable.ic_fiber_manual_record_white_24dp,
							AppGlobals.backgroundEnabled ? Color.GREEN : Color.WHITE));
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.text_cells);
		} catch (Exception ex) {}

		(recordIconTimer = new Timer()).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() { updateRecordIcon(); }
		}, 0, 2000);
	}

	@Override public void onDetach() {
		recordIconTimer.cancel();
		super.onDetach();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The retained instance keeps recordItem across configuration changes; the timer is
		// started again on the new attach.
		setRetainInstance(true);
	}
}
