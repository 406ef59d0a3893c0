/*
 * Full-screen, keep-awake display of speed, altitude, bearing, time and the current serving cell,
 * meant to be read at a glance while driving. onCreate sets up the window and views and starts a
 * timer. Every 2.5 seconds the timer posts updateDisplay to the UI thread, which reads the shared
 * last location and the shared cell map. onDestroy stops the timer.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import teldetix.net.teldetix.R;
import teldetix.net.teldetix.AppUtils;

import app.cells.CellRecord;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import static teldetix.net.teldetix.AppGlobals.backgroundService;
import static teldetix.net.teldetix.AppGlobals.getCellEntries;
import static teldetix.net.teldetix.AppGlobals.getCellMap;
import static teldetix.net.teldetix.AppGlobals.showHexValues;
import static teldetix.net.teldetix.AppGlobals.lastLocation;
import static teldetix.net.teldetix.AppGlobals.preferences;

public class CarModeActivity extends Activity {
    TextView cellInfoView;
    TextView ratView;
    TextView providerView;
    TextView speedView;
    TextView altitudeView;
    TextView signalView;
    TextView bearingView;
    TextView timeView;

    ImageView signalIcon;

    Timer refreshTimer = null;

    /**
     * IMMERSIVE without STICKY means the bars stay visible after a user swipes them in; this is
     * only set once, in onCreate.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    private void updateDisplay() {
        timeView.setText(AppUtils.currentDateTime());

        if (lastLocation != null) {
            if (lastLocation != null && lastLocation.hasSpeed()) {
                // If preferences is null the condition fails and speed is shown in mph. Location
                // speed is in m/s: 10 m/s shows as 36 km/h, or 22 mph.
                if (preferences != null && preferences.getBoolean("use_imperial", false) == false) {
                    speedView.setText(Math.round(lastLocation.getSpeed() * 3.6f) + " km/h");
                } else {
                    speedView.setText(Math.round(lastLocation.getSpeed() * 2.23694f) + " mph");
                }
            } else {
                speedView.setText("-");
            }

            if (preferences != null) {
                // Without preferences, altitude is shown as "-" even when it is known. Imperial
                // converts metres to feet, so 100 m shows as 328 ft.
                if (lastLocation != null && lastLocation.hasAltitude()) {
                    if (preferences.getBoolean("use_imperial", false) == false) {
                        altitudeView.setText(Math.round(lastLocation.getAltitude()) + "  m");
                    } else {
                        altitudeView.setText(Math.round(lastLocation.getAltitude() * 3.28084f) + "  ft");
                    }
                } else {
                    altitudeView.setText("-");
                }
            } else {
                altitudeView.setText("-");
            }

            if (lastLocation != null && lastLocation.hasBearing()) {
                bearingView.setText(Math.round(lastLocation.getBearing()) + " \u00b0");
            } else {
                bearingView.setText("-");
            }
        } else {
            speedView.setText("-");
            altitudeView.setText("-");
            bearingView.setText("-");
        }

        // Shows the first entry that is connected and has a nonzero cid, then stops. If no entry
        // matches, the views keep their earlier text.
        if (getCellMap() != null ) {
            for (Map.Entry<String, CellRecord> subscription : (Set<Map.Entry<String, CellRecord>>) getCellEntries()) {
                if (subscription.getValue() != null) {
                    if (subscription.getValue().connected == true && subscription.getValue().cid != 0) {
                        providerView.setText(subscription.getValue().provider + " (" + subscription.getValue().mnc + ")");
                        if (subscription.getValue().networkType.equals("UMTS") || subscription.getValue().networkType.equals("GSM")) {
                            // For UMTS and GSM only the low 16 bits of the cid are shown: cid
                            // 0x12345 shows as 9029, or as hex when showHexValues is set.
                            cellInfoView.setText(showHexValues ? AppUtils.toHex8Long(subscription.getValue().cid & 0xFFFF) : Integer.toString((int) subscription.getValue().cid & 0xFFFF));
                        } else if (subscription.getValue().networkType.equals("LTE")) {
                            if (showHexValues) {
                                // For LTE, the downlink bandwidth from the record's extras is
                                // added in MHz when it is present.
                                cellInfoView.setText(AppUtils.toHex8Long(subscription.getValue().cid) +
                                        ((subscription.getValue().getExtras().get("LTE_DL_BW") != null) ?
                                                " " + (String) subscription.getValue().getExtras().get("LTE_DL_BW") + " MHz" :
                                                "")
                                );
                            } else {
                                cellInfoView.setText(
                                        AppUtils.formatNodeId(subscription.getValue().cid, subscription.getValue().networkType, subscription.getValue().mcc, subscription.getValue().mnc) +
                                                ((subscription.getValue().getExtras().get("LTE_DL_BW") != null) ?
                                                        " " + (String) subscription.getValue().getExtras().get("LTE_DL_BW") + " MHz" :
                                                        "")
                                );
                            }
                        } else if (subscription.getValue().networkType.equals("NR")) {
                            cellInfoView.setText(
                                    AppUtils.formatNodeId(subscription.getValue().cid, subscription.getValue().networkType, subscription.getValue().mcc, subscription.getValue().mnc)
                            );
                        } else {
                            cellInfoView.setText(subscription.getValue().cid + "");
                        }

                        if (subscription.getValue().getExtras().containsKey("INFO_BAND_NUMBER")) {
                            // Portrait uses the short " B" label to save width, and landscape uses
                            // " Band ".
                            cellInfoView.setText(cellInfoView.getText() + (getOrientationCode(this).equals("p") ? " B" : " Band ") + (String)subscription.getValue().getExtras().get("INFO_BAND_NUMBER"));
                        }

                        // This check runs after the band is added, so for these two cid values the
                        // whole text, band included, becomes "UNKNOWN".
                        if (subscription.getValue().cid == -1L || subscription.getValue().cid == Integer.MAX_VALUE) {
                            cellInfoView.setText("UNKNOWN");
                        }

                        signalView.setText(subscription.getValue().signal + " dBm");
                        signalIcon.setImageResource(AppUtils.getSignalIcon(subscription.getValue().networkType, subscription.getValue().signal, true));
                        ratView.setText(subscription.getValue().subType);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Works from the display rotation relative to its natural orientation: 0 and 180 degrees give
     * "p", and 90 and 270 give "l".
     */
    public String getOrientationCode(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getOrientation();

        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return "p";
        }

        return "l";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // The screen shows over the lock screen and stays on while this activity is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().getRootView().setPadding(10, 10, 10, 10);

        hideSystemUi();

        try {
            // A brightness failure is only logged, so the activity still opens.
            backgroundService.applyBrightness(this.getWindow());
        } catch (Exception error) {
            error.printStackTrace();
        }

        setContentView(R.layout.activity_car_mode);

        // The views are looked up after setContentView; updateDisplay relies on these fields being
        // set before the timer first fires.
        cellInfoView = (TextView)findViewById(R.id.texviewCarModeCellInfo);
        ratView = (TextView)findViewById(R.id.texviewCarModeRAT);
        providerView = (TextView)findViewById(R.id.texviewCarModeProvider);
        speedView = (TextView)findViewById(R.id.texviewCarModeSpeed);
        altitudeView = (TextView)findViewById(R.id.texviewCarModeAltitude);
        signalView = (TextView)findViewById(R.id.texviewCarModeSignalStrength);
        bearingView = (TextView)findViewById(R.id.texviewCarModeBearing);
        timeView = (TextView)findViewById(R.id.texviewCarModeTime);
        signalIcon = (ImageView)findViewById(R.id.imageCarModeSignalStrength);

        refreshTimer = new Timer();
        // Timer callbacks run on a background thread, so each update is posted to the UI thread.
        // The first one runs at once, then every 2500 ms.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplay();
                    }
                });
            }
        }, 0, 2500);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further updates from reaching views of a destroyed activity.
        refreshTimer.cancel();
        super.onDestroy();
    }
}
