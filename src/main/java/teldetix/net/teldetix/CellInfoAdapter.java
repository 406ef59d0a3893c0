/*
 * Feeds the cell list with three kinds of rows: a status header at position 0, an optional
 * permission-request row at position 1, and one row per cell record taken from
 * AppGlobals.displayedCells in sorted order. getCount and getItemViewType both ask
 * needsPermissions, so the permission row and the shift it causes to every cell position always
 * appear or vanish together. getView inflates a row once per view type, keeps its widgets in a
 * ViewHolder stored as the view tag, and then rebinds the row from global state on every call.
 * Binding the header also starts the tutorial prompt, and showTutorial points at the header icons
 * saved in lastHolder. Refresh requests go through notifyDataSetChanged, which hops to the UI
 * thread and calls refreshList on the global cellListAdapter.
 */
package teldetix.net.teldetix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.cells.CellListFragment;
import app.cells.CellRecord;
import app.tower.LoginDialog;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Adapter with three view types (0 header, 1 cell, 2 permission) whose row layout depends on the
 * permission flags and on the live contents of the displayed-cells map.
 */
public class CellInfoAdapter extends BaseAdapter {

    /**
     * Appended to "TUTORIAL_" to form the showcase sequence id in showTutorial, so renaming it
     * gives the tutorial a different id.
     */
    public static String TAG = "CellInfoAdapter";
    private LayoutInflater inflater;
    /**
     * Holder of the header row most recently inflated; showTutorial reads its four status icons,
     * so a header must have been inflated before the tutorial starts.
     */
    private ViewHolder lastHolder;
    private CellListFragment fragment;
    /**
     * Holder for the row being bound right now; every getView call overwrites it, so it is only
     * meaningful during a single call.
     */
    private ViewHolder currentHolder;


    /**
     * The inflater comes from the given context's layout inflater service and is used for all
     * three row layouts.
     */
    public CellInfoAdapter(Context context, CellListFragment fragment) {
        super();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
    }

    /**
     * Builds a showcase sequence with a one-second delay before each step: an optional step for
     * the toolbar navigation button, then the GPS, upload, login and record icons of lastHolder,
     * in that order.
     */
    public void showTutorial() {
        final uk.co.deanwild.materialshowcaseview.ShowcaseConfig sequenceConfig = new uk.co.deanwild.materialshowcaseview.ShowcaseConfig();
        sequenceConfig.setDelay(1000L);
        final uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(AppGlobals.mainActivity, "TUTORIAL_" + CellInfoAdapter.TAG);
        sequence.setConfig(sequenceConfig);
        // The main-menu step is added only when the toolbar exposes a navigation button, so the
        // sequence has either four or five steps.
        if (AppUtils.findNavigationButton(AppGlobals.mainActivity.toolbar) != null) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(AppGlobals.mainActivity).setTarget(AppUtils.findNavigationButton(AppGlobals.mainActivity.toolbar)).setDismissText(AppGlobals.appContext.getString(R.string.text_ok)).setContentText(AppGlobals.appContext.getString(R.string.tutorial_main_menu)).setDismissOnTouch(true).build());
        }
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(AppGlobals.mainActivity).setTarget(this.lastHolder.gpsStatusImage).setDismissText(AppGlobals.appContext.getString(R.string.text_ok)).setContentText(AppGlobals.appContext.getString(R.string.tutorial_cells_gps_status)).setDismissOnTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(AppGlobals.mainActivity).setTarget(this.lastHolder.uploadStatusImage).setDismissText(AppGlobals.appContext.getString(R.string.text_ok)).setContentText(AppGlobals.appContext.getString(R.string.tutorial_cells_upload_status)).setDismissOnTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(AppGlobals.mainActivity).setTarget(this.lastHolder.loginStatusImage).setDismissText(AppGlobals.appContext.getString(R.string.text_ok)).setContentText(AppGlobals.appContext.getString(R.string.tutorial_cells_login_status)).setDismissOnTouch(true).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(AppGlobals.mainActivity).setTarget(this.lastHolder.recordStatusImage).setDismissText(AppGlobals.appContext.getString(R.string.text_ok)).setContentText(AppGlobals.appContext.getString(R.string.tutorial_cells_record_status)).setDismissOnTouch(true).build());
        sequence.start();
    }

    /**
     * Calls BaseAdapter's notifyDataSetChanged directly, because this class overrides that method
     * to route through cellListAdapter instead.
     */
    public void refreshList() {
        super.notifyDataSetChanged();
    }

    /**
     * Handler() binds to the looper of the calling thread, so this must be called from a thread
     * with a looper; here that is the UI thread during getView, or the handler callback itself.
     */
    public void scheduleDialogCheck() {
        Handler handler = new Handler();
        // check status again after 10 seconds
        handler.postDelayed(() -> checkAndShowTutorialDialog(), 10000L);
    }

    /**
     * True when the permission row should be shown: the user has not dismissed it and at least one
     * of the three permission flags is still false. Any exception while reading the dismiss
     * preference, for example from a null preferences object, is swallowed and the flags decide
     * alone.
     */
    public boolean needsPermissions() {
        try {
            if (AppGlobals.preferences.getBoolean("dismiss_permissions", false)) {
                return false;
            }
        } catch (Exception ex) {}
        // Example: hasAllPermissions true, backgroundLocationGranted false → returns true,
        // getCount grows by one and position 1 becomes the permission row.
        return !AppGlobals.hasAllPermissions || !AppGlobals.backgroundLocationGranted || !AppGlobals.notificationPermissionGranted;
    }

    /**
     * Below API 29 this waits for hasAllPermissions; on API 29 and up it waits for
     * backgroundLocationGranted. It is called on every bind of the header row. The stored
     * preference flag keeps the dialog to a single showing, and it is shown only while there are
     * rows and the app is not in map-only mode.
     */
    public void checkAndShowTutorialDialog() {
        // Below API 29 only the general permission set gates the dialog; the background-location
        // check applies only from API 29 on.
        if (!AppGlobals.hasAllPermissions && Build.VERSION.SDK_INT < 29) {
            scheduleDialogCheck();
            return;
        } else if (!AppGlobals.backgroundLocationGranted && Build.VERSION.SDK_INT >= 29) {
            scheduleDialogCheck();
            return;
        }
        // The dialog is built on the main activity, not the application context, because an
        // AlertDialog needs an activity window.
        final Context context = AppGlobals.mainActivity;
        // Shown only while the "notified_about_tutorialxxx" flag is unset and map-only mode is
        // off; getCount counts the header row too.
        if (this.getCount() > 0 && !AppGlobals.preferences.getBoolean("notified_about_tutorialxxx", false) && !AppGlobals.mapOnlyMode) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.activity_main_tutorial_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting starts the showcase tour, which relies on lastHolder
                            // already holding the header icons.
                            showTutorial();
                            System.out.println("click ok");
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println("click cancel");
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            // commit() writes synchronously, so the next header bind, which calls this method
            // again, already sees the flag and does not open a second dialog.
            AppGlobals.preferences.edit().putBoolean("notified_about_tutorialxxx", true).commit();
        }
    }

    @Override
    public int getCount() {
        // One header row, plus one permission row when needed. Example: 5 displayed cells with
        // permissions missing → 5 + 2 = 7 rows; a null cell map gives only the 1 or 2 fixed rows.
        int count = (needsPermissions() ? 1 : 0) + 1;
        return (AppGlobals.displayedCells != null ? AppGlobals.displayedCells.size() + count : count);
    }

    @Override
    public Object getItem(final int position) {
        // Returns the position itself, boxed as an Integer, rather than a cell record; callers of
        // getItem get no record data from it.
        return position;
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position, so ids are not stable across refreshes when the sorted cell
        // order changes.
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Maps position 0 to the header (0), position 1 to the permission row (2) while
        // needsPermissions is true, and every other position to a cell row (1). Every value must
        // stay below getViewTypeCount, which returns 3.
        return (position == 0) ? 0 : ((position == 1 && this.needsPermissions()) ? 2 : 1);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int viewType = this.getItemViewType(position);
        // A null convertView means a new row must be inflated; otherwise ListView hands back a
        // recycled view of the same view type, whose holder is read from its tag below.
        if (convertView == null) {
            this.currentHolder = new ViewHolder();
            if (viewType == 0) {
                // Inflating with a null parent means layout parameters declared on the root of the
                // item layout are not applied.
                convertView = this.inflater.inflate(R.layout.list_gps_item, null);
                this.currentHolder.gpsStatusImage = convertView.findViewById(R.id.gps_status_image);
                // The GPS icon opens a dialog listing coordinates, accuracy, speed, bearing and
                // altitude when they are present, and always the satellite count, even with no
                // fix.
                this.currentHolder.gpsStatusImage.setOnClickListener(v -> {
                    String text = "";
                    if (AppGlobals.lastLocation == null) {
                        text = text + "No fix\n";
                    } else {
                        // "#.#####" prints up to five fraction digits and drops trailing zeros,
                        // using the default locale's decimal separator.
                        text = text + new DecimalFormat("#.#####").format(AppGlobals.lastLocation.getLatitude()) + " " + new DecimalFormat("#.#####").format(AppGlobals.lastLocation.getLongitude());
                        text = text + "\n";
                        // With null preferences this condition is false, so accuracy and speed
                        // fall into the imperial branches, while the altitude block further down
                        // is skipped entirely.
                        if (AppGlobals.preferences != null && !AppGlobals.preferences.getBoolean("use_imperial", false)) {
                            text = text + AppGlobals.mainActivity.getResources().getText(R.string.cells_screen_gps_accuracy) + ": " + Math.round(AppGlobals.lastLocation.getAccuracy()) + "  m";
                        } else {
                            // Metres to feet: an accuracy of 10 m gives 32.8084, which rounds to
                            // 33 ft.
                            text = text + AppGlobals.mainActivity.getResources().getText(R.string.cells_screen_gps_accuracy) + ": " + Math.round(AppGlobals.lastLocation.getAccuracy() * 3.28084f) + "  ft";
                        }
                        text += "\n";
                        if (AppGlobals.lastLocation != null && AppGlobals.lastLocation.hasSpeed()) {
                            if (AppGlobals.preferences != null && !AppGlobals.preferences.getBoolean("use_imperial", false)) {
                                // Location speed is in metres per second: 10 m/s × 3.6 = 36 km/h,
                                // or × 2.23694 ≈ 22 mph in the branch below.
                                text = text + Math.round(AppGlobals.lastLocation.getSpeed() * 3.6f) + " km/h";
                            } else {
                                text = text + Math.round(AppGlobals.lastLocation.getSpeed() * 2.23694f) + " mph";
                            }
                            text += "\n";
                        }
                        if (AppGlobals.lastLocation != null && AppGlobals.lastLocation.hasBearing()) {
                            text = text + "Bearing " + Math.round(AppGlobals.lastLocation.getBearing()) + " \u00b0";
                            text += "\n";
                        }
                        if (AppGlobals.preferences != null && AppGlobals.lastLocation != null && AppGlobals.lastLocation.hasAltitude()) {
                            if (!AppGlobals.preferences.getBoolean("use_imperial", false)) {
                                text = text + "Altitude: " + Math.round(AppGlobals.lastLocation.getAltitude()) + "  m";
                            } else {
                                text = text + "Altitude: " + Math.round(AppGlobals.lastLocation.getAltitude() * 3.28084f) + "  ft";
                            }
                            text += "\n";
                        }
                    }
                    // Appended outside the fix check, so a "No fix" message still reports the
                    // satellite count.
                    text = text + "Satellites used: " + AppGlobals.satelliteCount;
                    AppGlobals.mainActivity.showMessageDialog(AppGlobals.appContext.getString(R.string.cells_screen_gps), text, true);
                });
                this.currentHolder.uploadStatusImage = convertView.findViewById(R.id.upload_status_image);
                this.currentHolder.uploadStatusImage.setOnClickListener(v -> {
                });
                this.currentHolder.loginStatusImage = convertView.findViewById(R.id.login_status_image);
                this.currentHolder.loginStatusImage.setOnClickListener(v -> {
                    // The login icon opens the LoginDialog singleton as a bottom sheet under the
                    // tag "bottom_sheet".
                    LoginDialog.getInstance().show(AppGlobals.mainActivity.getSupportFragmentManager(), "bottom_sheet");
                });
                this.currentHolder.recordStatusImage = convertView.findViewById(R.id.record_status_image);
                // Toggles recording only when not inside the geofence. In either case the
                // list is refreshed so the record icon is repainted.
                this.currentHolder.recordStatusImage.setOnClickListener(v -> {
                    if (!AppGlobals.insideGeofence) {
                        AppGlobals.backgroundEnabled = !AppGlobals.backgroundEnabled;
                        if (!AppGlobals.backgroundEnabled) {
                            AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.cells_screen_recording_disabled), true, false);
                        }
                    } else {
                        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.geofencing_inside_fence), true, false);
                    }
                    // Goes through the overridden notifyDataSetChanged, so the repaint is posted
                    // to the UI thread and runs on the global cellListAdapter.
                    notifyDataSetChanged();
                });
                convertView.setTag(this.currentHolder);
                // Saved for showTutorial; recycling a header view does not update this field, only
                // a fresh inflation does.
                this.lastHolder = this.currentHolder;
            } else if (viewType == 1) {
                // Cell rows keep references to the ID, signal, MCC/MNC/LAC, extra-data columns and
                // signal icon; the other holder fields stay null for this type.
                convertView = this.inflater.inflate(R.layout.list_cellid_item, null);
                this.currentHolder.cellIdText = convertView.findViewById(R.id.cellid_systemTypeAndCID);
                this.currentHolder.signalText = convertView.findViewById(R.id.cellid_signalStrength);
                this.currentHolder.mccText = convertView.findViewById(R.id.cellid_MCC);
                this.currentHolder.mncText = convertView.findViewById(R.id.cellid_MNC);
                this.currentHolder.lacText = convertView.findViewById(R.id.cellid_LAC);
                this.currentHolder.extraDataText = convertView.findViewById(R.id.cellid_ExtraData);
                this.currentHolder.extraDataUnitsText = convertView.findViewById(R.id.cellid_ExtraDataUnits);
                this.currentHolder.signalImage = convertView.findViewById(R.id.imageSignalStrength);
                convertView.setTag(this.currentHolder);

            } else if (viewType == 2) {
                // Permission rows hold only the request button, the dismiss button and the details
                // text.
                convertView = this.inflater.inflate(R.layout.list_permission_item, null);
                this.currentHolder.permissionButton = convertView.findViewById(R.id.permissions_request_item_button);
                this.currentHolder.dismissButton = convertView.findViewById(R.id.permissions_request_item_button_dismiss);
                this.currentHolder.permissionDetailsText = convertView.findViewById(R.id.permissions_request_item_details);
                convertView.setTag(this.currentHolder);
            }
        } else {
            // Because of the view types, a recycled view's holder has the fields for this row's
            // type filled in.
            this.currentHolder = (ViewHolder) convertView.getTag();
        }

        if (viewType == 0) {
            // The header icons are recomputed from global state on every bind; nothing is cached
            // between calls.
            AppUtils.updateGpsIcon(this.currentHolder.gpsStatusImage);
            if (AppGlobals.backgroundService != null) {
                // Upload icon rules: with recording on and outside the geofence, the upload icon
                // is green when upload is enabled and the upload state is UPLOAD_OK, or when
                // auto-upload on Wi-Fi is on, and red otherwise. Example: upload enabled, state
                // not OK, Wi-Fi auto-upload off → red upload icon.
                if ((AppGlobals.backgroundService.isUploadEnabled() || AppGlobals.preferences.getBoolean("upload_auto_wifi", false)) && AppGlobals.backgroundEnabled && !AppGlobals.insideGeofence) {
                    if ((AppGlobals.backgroundService.isUploadEnabled() && UploadManager.getInstance().getStatus().equals(UploadManager.UploadState.UPLOAD_OK)) || AppGlobals.preferences.getBoolean("upload_auto_wifi", false)) {
                        AppUtils.setTintedIcon(R.drawable.ic_cloud_upload_white_24dp, this.currentHolder.uploadStatusImage, Color.GREEN);
                    } else {
                        AppUtils.setTintedIcon(R.drawable.ic_cloud_upload_white_24dp, this.currentHolder.uploadStatusImage, Color.RED);
                    }
                } else if (AppGlobals.insideGeofence && AppGlobals.preferences.getBoolean("upload_auto_wifi", false)) {
                    AppUtils.setTintedIcon(R.drawable.ic_cloud_upload_white_24dp, this.currentHolder.uploadStatusImage, Color.GREEN);
                } else {
                    AppUtils.setTintedIcon(R.drawable.ic_cloud_off_white_24dp, this.currentHolder.uploadStatusImage, Color.RED);
                }
            } else {
                // Without a running background service the upload icon is always red.
                AppUtils.setTintedIcon(R.drawable.ic_cloud_upload_white_24dp, this.currentHolder.uploadStatusImage, Color.RED);

            }
            // Same condition the record icon's click handler respects: green only when recording
            // is on and the device is outside the geofence.
            if (AppGlobals.backgroundEnabled && !AppGlobals.insideGeofence) {
                AppUtils.setTintedIcon(R.drawable.ic_network_cell_white_24dp, this.currentHolder.recordStatusImage, Color.GREEN);
            } else {
                AppUtils.setTintedIcon(R.drawable.ic_signal_cellular_off_white_24dp, this.currentHolder.recordStatusImage, Color.RED);
            }

            // Only LOGIN_OK gives a green person icon; the three listed states and every other
            // state give red.
            if (LoginManager.getInstance().getState().equals(LoginManager.LoginState.LOGGED_OFF) ||
                    LoginManager.getInstance().getState().equals(LoginManager.LoginState.LOGIN_ERROR) ||
                    LoginManager.getInstance().getState().equals(LoginManager.LoginState.LOGIN_NOTLOGGEDIN)) {
                AppUtils.setTintedIcon(R.drawable.ic_person_white_24dp, this.currentHolder.loginStatusImage, Color.RED);
            } else if (LoginManager.getInstance().getState().equals(LoginManager.LoginState.LOGIN_OK)) {
                AppUtils.setTintedIcon(R.drawable.ic_person_white_24dp, this.currentHolder.loginStatusImage, Color.GREEN);
            } else {
                AppUtils.setTintedIcon(R.drawable.ic_person_white_24dp, this.currentHolder.loginStatusImage, Color.RED);
            }

            // Runs on every header bind; the stored flag and the permission polling keep this from
            // showing the dialog more than once.
            this.checkAndShowTutorialDialog();
        }

        if (viewType == 2) {

            // INVISIBLE rather than GONE keeps the button's space in the layout. The button
            // appears only after the general permissions are granted, so only the later background
            // or notification requests can be dismissed.
            if (AppGlobals.hasAllPermissions) {
                this.currentHolder.dismissButton.setVisibility(View.VISIBLE);
            } else {
                this.currentHolder.dismissButton.setVisibility(View.INVISIBLE);
            }

            // Picks the first missing permission in priority order. If none of the branches
            // matches, the text set earlier on this view is left unchanged.
            if (!AppGlobals.hasAllPermissions) {
                this.currentHolder.permissionDetailsText.setText(R.string.activity_main_permission_general);
            } else if (Build.VERSION.SDK_INT >= 29 && !AppGlobals.backgroundLocationGranted) {
                this.currentHolder.permissionDetailsText.setText(R.string.activity_main_permission_background_text);
            } else if (Build.VERSION.SDK_INT >= 33 && !AppGlobals.notificationPermissionGranted) {
                this.currentHolder.permissionDetailsText.setText(R.string.activity_main_permission_notification);
            }
            // Storing the dismiss flag makes needsPermissions return false, so on the next refresh
            // the row count drops by one and every cell shifts up one position.
            this.currentHolder.dismissButton.setOnClickListener(v -> {
                AppGlobals.preferences.edit().putBoolean("dismiss_permissions", true).commit();
            });
            // The listener is replaced on every bind; it reads the global flags when clicked, not
            // when bound.
            this.currentHolder.permissionButton.setOnClickListener(view -> {


                final AlertDialog.Builder alert = new AlertDialog.Builder(AppGlobals.mainActivity)
                        .setTitle(R.string.text_approval)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                System.out.println("permission count: " + AppGlobals.grantedPermissions.size() + " out of " + MainActivity.requiredPermissions.length);

                                // Only the count of granted permissions is compared, not which
                                // ones were granted. Each confirmation asks for one stage only,
                                // since every request is followed by a return: first the full
                                // required set, then background location, then notifications.
                                if (AppGlobals.grantedPermissions.size() < MainActivity.requiredPermissions.length) {
                                    AppGlobals.mainActivity.requestPermissions(MainActivity.requiredPermissions, 1);
                                    return;
                                }

                                // The SDK check comes first, so checkSelfPermission on the
                                // activity only runs on API 29 and up, where it exists.
                                if (Build.VERSION.SDK_INT >= 29 && AppGlobals.mainActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(AppGlobals.mainActivity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                                    return;
                                }

                                if (Build.VERSION.SDK_INT >= 33 && AppGlobals.mainActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    // Notifications are asked for with request code 101, while the
                                    // two earlier stages use 1.
                                    ActivityCompat.requestPermissions(AppGlobals.mainActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert);

                // The message follows the same priority as the row's details text, so the dialog
                // explains the stage the positive button will request.
                if (!AppGlobals.hasAllPermissions) {
                    alert.setMessage(R.string.activity_main_permission_main_text);
                } else if (Build.VERSION.SDK_INT >= 29 && !AppGlobals.backgroundLocationGranted) {
                    alert.setMessage(R.string.activity_main_permission_backgroundlocation);
                } else if (Build.VERSION.SDK_INT >= 33 && !AppGlobals.notificationPermissionGranted) {
                    alert.setMessage(R.string.activity_main_permission_notification);
                }
                alert.show();

            });
        } else if (viewType == 1) {
            // The map values are copied and sorted with CellRecord's natural order on each bind.
            // If sorting throws, the exception is swallowed and the list keeps whatever order it
            // has at that point.
            List<CellRecord> sortedList = new ArrayList(AppGlobals.displayedCells.values());
            try {
                Collections.sort(sortedList);
            } catch (final Exception ex) {}

            int index = 0;
            CellRecord cell = null;
            int connectedCount = 0;
            String providerName = "";
            // The loop visits every record even after the match, because it also counts connected
            // cells and builds the provider title from all of them.
            for (final CellRecord record : sortedList) {
                // Maps the list position to a record index by skipping the header and the optional
                // permission row. Example: with the permission row, position 3 → index 1. If no
                // index matches, cell stays null and the dereferences below throw.
                if (index++ == position - (this.needsPermissions() ? 2 : 1)) {
                    cell = record;
                }
                if (record != null && record.connected && record.provider != null && !record.provider.equals("-1--1")) {
                    ++connectedCount;
                    // Deduplication uses contains, so a provider whose name is a substring of one
                    // already listed is not appended. Example: "A" then "B" gives "A | B".
                    if (!providerName.contains(record.provider)) {
                        providerName = providerName + ((providerName.equals("")) ? "" : " | ") + record.provider;
                    }
                }
                if (!providerName.equals("")) {
                    // The action bar title is set inside the loop, so it is rewritten on each
                    // iteration, and the last value is the full joined provider string.
                    AppGlobals.mainActivity.getSupportActionBar().setTitle(providerName);
                }
            }

            // GSM and UMTS show only the low 16 bits. Example: cid 1715004 (0x1A2B3C) & 0xFFFF =
            // 11068, shown as "Cell 11068". LTE and NR show a hex GCI or a node id formatted from
            // cid, network type, MCC and MNC; any other type shows "Cell" followed by the raw cid.
            String id = Long.toString(cell.cid);
            if (cell.networkType.equals("UMTS") || cell.networkType.equals("GSM")) {
                id = "Cell " + (AppGlobals.showHexValues ? AppUtils.toHex8Long(cell.cid & 0xFFFFL) : Integer.toString((int) cell.cid & 0xFFFF));
            } else {
                if (cell.networkType.equals("LTE") || cell.networkType.equals("NR")) {
                    if (AppGlobals.showHexValues) {
                        id = "GCI " + AppUtils.toHex8Long(cell.cid);
                    } else if ("LTE".equals(cell.networkType) || "NR".equals(cell.networkType)) {
                        id = AppUtils.formatNodeId(cell.cid, cell.networkType, cell.mcc, cell.mnc);
                    }
                } else {
                    id = "Cell " + cell.cid;
                }
            }
            // These placeholder values replace whatever id was built above with "UNKNOWN",
            // whatever the network type.
            if (cell.cid == -1L || cell.cid == Integer.MAX_VALUE || cell.cid == Long.MAX_VALUE || cell.cid == 0) {
                id = "UNKNOWN";
            }
            String signal = cell.signal + " dBm";
            int dbm = cell.signal;
            // Only the text becomes "N/A"; the signal icon below is still picked from the raw
            // value.
            if (dbm == 99 || dbm == -1 || dbm == Integer.MAX_VALUE || dbm == 0 || dbm == -2147483647) { //2147483647 or 0x7fffffff indicates invalid signal
                signal = "N/A";
            }
            this.currentHolder.signalImage.setImageResource(AppUtils.getSignalIcon(cell.networkType, cell.signal, true));
            String marker;
            // Connected cells get a leading middle dot and a normal typeface, neighbours get
            // italics. Both branches set the typeface because a recycled view would otherwise keep
            // the previous row's style.
            if (!cell.connected) {
                this.currentHolder.cellIdText.setTypeface(null, Typeface.ITALIC);
                marker = "";
            } else {
                marker = "\u00B7";
                this.currentHolder.cellIdText.setTypeface(null, Typeface.NORMAL);
            }
            if (this.currentHolder != null && this.currentHolder.cellIdText != null) {

                String systemType = cell.subType;
                try {
                    // An LTE cell whose NR_STATE extra is "CONNECTED" is labelled with "+NR NSA"
                    // after its subtype. A non-String value would throw on the cast, which the
                    // catch reports and then ignores.
                    if ("LTE".equals(cell.networkType) && cell.getExtras() != null) {
                        if (cell.getExtras().containsKey("NR_STATE")) {
                            if (cell.getExtras().get("NR_STATE") != null) {
                                String val = (String) cell.getExtras().get("NR_STATE");
                                if (val.equals("CONNECTED")) {
                                    systemType = cell.subType + "+NR NSA";
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Bare "NSA" or "SA" subtypes gain an "NR " prefix; a value already extended
                // above, such as "LTE+NR NSA", does not match here.
                if ("NSA".equals(systemType) || "SA".equals(systemType)) {
                    systemType = "NR " + systemType;
                }

                String prefix = "";
                if (AppGlobals.isMediaTekDualSim || AppGlobals.isQualcommDualSim || AppGlobals.isHuaweiDualSim || AppGlobals.isSamsungDualSim) {
                    // The radio index counts from 0, so the first SIM is shown as "1: " on the
                    // listed dual-SIM platforms.
                    prefix = (cell.radio + 1) + ": ";
                }

                String bandInfo = "";
                // Band info is shown only for LTE and NR, and the literal string "null" counts as
                // absent.
                if (cell.getExtras().get("INFO_BAND_DUPLEXING") != null && !( (String)cell.getExtras().get("INFO_BAND_DUPLEXING") ).equals("null") && ("LTE".equals(cell.networkType) || "NR".equals(cell.networkType))) {
                    bandInfo = (String) cell.getExtras().get("INFO_BAND_DUPLEXING") + " ";
                }

                // Example: prefix "1: ", connected marker, id "Cell 11068", no band info and
                // subtype "HSPA" → "1: ·Cell 11068 - HSPA".
                this.currentHolder.cellIdText.setText(prefix + marker + id + " - " + bandInfo + systemType);
                this.currentHolder.signalText.setText(signal);

                // Labels and values go to two parallel text columns, one line each, so every line
                // appended to ex needs a matching line in uextra for the columns to line up.
                String ex = "";
                String uextra = "";
                if (cell.networkType == "CDMA") {
                    // For MCC, 0 counts as unknown along with MAX_VALUE and -1; for MNC and NID, 0
                    // is still printed.
                    this.currentHolder.mccText.setText("MCC: " + ((cell.mcc == Integer.MAX_VALUE || cell.mcc == -1 || cell.mcc == 0) ? "?" : Integer.toString(cell.mcc)));
                    this.currentHolder.mncText.setText("MNC: " + ((cell.mnc == Integer.MAX_VALUE || cell.mnc == -1) ? "?" : Integer.toString(cell.mnc)));
                    this.currentHolder.lacText.setText("NID: " + ((cell.lac == Integer.MAX_VALUE || cell.lac == -1) ? "?" : Integer.toString(cell.lac)));
                } else {
                    // LTE and NR name the area code TAC; the branch below names it LAC.
                    if (cell.networkType == "LTE" || cell.networkType == "NR") {

                        this.currentHolder.mccText.setText("MCC: " + ((cell.mcc == Integer.MAX_VALUE || cell.mcc == -1 || cell.mcc == 0) ? "?" : Integer.toString(cell.mcc)));
                        this.currentHolder.mncText.setText("MNC: " + ((cell.mnc == Integer.MAX_VALUE || cell.mnc == -1) ? "?" : Integer.toString(cell.mnc)));
                        this.currentHolder.lacText.setText("TAC: " + ((cell.lac == Integer.MAX_VALUE || cell.lac == -1) ? "?" : Integer.toString(cell.lac)));
                    } else {
                        this.currentHolder.mccText.setText("MCC: " + ((cell.mcc == Integer.MAX_VALUE || cell.mcc == -1 || cell.mcc == 0) ? "?" : Integer.toString(cell.mcc)));
                        this.currentHolder.mncText.setText("MNC: " + ((cell.mnc == Integer.MAX_VALUE || cell.mnc == -1) ? "?" : Integer.toString(cell.mnc)));
                        this.currentHolder.lacText.setText("LAC: " + ((cell.lac == Integer.MAX_VALUE || cell.lac == -1) ? "?" : Integer.toString(cell.lac)));

                        if (cell.cid != Integer.MAX_VALUE && cell.cid != Long.MAX_VALUE) {

                            if (cell.networkType.equals("UMTS")) {
                                ex = ex + AppUtils.getFieldDescription("UMTS_CI") + "\n";
                                // For UMTS the full cell identity is listed as an extra, while the
                                // title line above shows only its low 16 bits.
                                uextra = uextra + (AppGlobals.showHexValues ? AppUtils.toHex8Long(cell.cid) : Integer.toString((int) cell.cid)) + "\n";
                            }
                            // Above 65534 the bits above the low 16 are listed separately.
                            // Example: 1715004 >> 16 = 26.
                            if (cell.cid > 65534) {
                                if (cell.networkType.equals("UMTS")) {
                                    ex = ex + AppUtils.getFieldDescription("UMTS_RNCID") + "\n";
                                }
                                if (cell.networkType.equals("GSM")) {
                                    ex = ex + AppUtils.getFieldDescription("GSM_BSIC") + "\n";
                                }
                                uextra = uextra + (cell.cid >> 16) + "\n";
                            }
                        }
                    }
                }

                // Both columns are cleared first because the view may be recycled; when extras are
                // null they stay empty.
                this.currentHolder.extraDataText.setText("");
                this.currentHolder.extraDataUnitsText.setText("");
                if (cell.getExtras() != null) {

                    try {
                        // Iterates over a HashMap copy, so the order of the extra rows is not
                        // fixed and the record's own map is not walked directly.
                        Map<String, String> extras = new HashMap<String,String>(cell.getExtras());
                        for (Map.Entry<String,String> entry : extras.entrySet()) {
                            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                                // "QualcommAPI" and "ril_timestamp_type" are skipped before the
                                // general filter below.
                                if (!entry.getKey().equals("QualcommAPI")
                                && !entry.getKey().equals("ril_timestamp_type")) {

                                    // skip internal keys and values that mean "unset"
                                    if (!entry.getKey().equals("ASU")
                                            && !entry.getKey().endsWith("DSDS")
                                            && !entry.getKey().equals("phone")
                                            && !entry.getKey().equals("radio")
                                            && !entry.getKey().contains("newcellidapi")
                                            && !entry.getKey().contains("isNeighbour")
                                            && !entry.getKey().startsWith("LTE_SS_H")
                                            && !entry.getValue().equals("2147483647")
                                            && !entry.getValue().equals("99")
                                            && (!entry.getValue().equals("0") || entry.getKey().startsWith("LTE_NID"))
                                            && !entry.getValue().equals("-1")
                                            && !entry.getValue().equals("65535")
                                            && !entry.getValue().equals("214748364")
                                            && !entry.getValue().equals("21474836")
                                            && !entry.getKey().equals("ril_timestamp")
                                            && !entry.getValue().equals("UNKNOWN") //hide unknown entries
                                            && !entry.getKey().equals("LTE_TA_RAW")
                                            && !entry.getKey().equals("GSM_TA_RAW")
                                            && !(extras.containsKey("ESTIMATED_BAND") && entry.getKey().equals("INFO_BAND_NUMBER") )
                                    ) {
                                        ex = ex + AppUtils.getFieldDescription(entry.getKey()) + "\n";
                                        String unit = AppUtils.getFieldUnit(entry.getKey());
                                        // A space separates value and unit only when getFieldUnit
                                        // returns a non-empty unit.
                                        uextra = uextra + entry.getValue() + (unit.equals("") ? "" : " ") + unit + "\n";
                                    }
                                }
                            }
                        }
                    } catch (final Exception ex2) {
                        ex2.printStackTrace();
                    }
                    // The provider line is added only when more than one connected cell was
                    // counted, because the action bar title then lists several providers.
                    if (connectedCount > 1 && cell.provider != null && !cell.provider.equals("") && !cell.provider.equals(" ")) {
                        ex = ex + "Provider\n";
                        uextra = uextra + cell.provider + "\n";
                    }
                    this.currentHolder.extraDataText.setText(ex);
                    this.currentHolder.extraDataUnitsText.setText(uextra);
                }
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value returned by getItemViewType: 0 header, 1 cell, 2 permission.
        return 3;
    }

    /**
     * Does not call BaseAdapter's version; the refresh goes through cellListAdapter on the UI
     * thread. Nothing happens before mainActivity is set. Callers on any thread are therefore
     * safe, and refreshList() is the direct path.
     */
    @Override
    public void notifyDataSetChanged() {
        if (AppGlobals.mainActivity != null) {
            AppGlobals.mainActivity.runOnUiThread(() -> {
                AppGlobals.cellListAdapter.refreshList();
            });
        }
    }

    /**
     * One holder class serves all three row types; only the fields for the inflated type are set
     * and the rest stay null. It is stored in the view tag and recovered on reuse.
     */
    private final class ViewHolder {
        ImageView gpsStatusImage;
        TextView signalText;
        TextView cellIdText;
        TextView mccText;
        TextView mncText;
        TextView lacText;
        TextView extraDataText;
        TextView extraDataUnitsText;
        ImageView signalImage;
        ImageView loginStatusImage;
        ImageView uploadStatusImage;
        ImageView recordStatusImage;
        Button permissionButton;
        Button dismissButton;
        TextView permissionDetailsText;
    }

}
