/*
 * Handles many broadcast actions in one receiver, testing the intent's action in turn, so each
 * intent passes through every check in order. State is shared through AppGlobals: the recording
 * flag, geofence status, network status, preferences and the background service. After the action
 * checks, every intent also updates the login state from the current connectivity. One outer catch
 * prints any exception, so a failure in one block skips all later blocks for that intent.
 */
package teldetix.net.teldetix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;

public class MyBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            if (intent != null) {
                // An intent with no action throws NullPointerException here; the outer catch
                // swallows it, and nothing else runs.
                if (intent.getAction().equals("startStopRecordingIntent")) {
                    // Inside a geofence the toggle is refused and an error message is shown,
                    // leaving recording unchanged.
                    if (!AppGlobals.insideGeofence) {
                        AppGlobals.backgroundEnabled = !AppGlobals.backgroundEnabled;
                    } else {
                        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.geofencing_inside_fence),true, false);
                    }
                }
                // This runs for every intent, not only the toggle, so should_record_data is
                // rewritten with the current flag whenever preferences are loaded.
                if (AppGlobals.preferences != null) {
                    AppGlobals.preferences.edit().putBoolean("should_record_data", AppGlobals.backgroundEnabled).commit();
                }
                if (intent.getAction().equals("exitAppIntent")) {
                    AppUtils.shutdownApp();
                }
                // appContext and preferences are set from the receiving context before
                // start_on_boot is read, since this check and the later blocks read them from the
                // globals.
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || intent.getAction().equals("restartApp")) {
                    Context appContext = context;
                    AppGlobals.appContext = appContext;
                    AppGlobals.preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    if (AppGlobals.preferences.getBoolean("start_on_boot", false)) {
                        // On API 28 and below the main activity is launched; on newer versions the
                        // globals are initialized and the foreground service is started without
                        // any UI.
                        if (Build.VERSION.SDK_INT <= 28) {
                            Intent startApp = new Intent(appContext, MainActivity.class);
                            startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(startApp);
                        } else {
                            AppGlobals.initialize(appContext);
                            if (Build.VERSION.SDK_INT >= 26) {
                                try {
                                    appContext.startForegroundService(AppGlobals.serviceIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }
                if (intent.getAction().equals("geofencingIntent")) {
                    // A missing extra defaults to false, so it is treated as leaving the fence.
                    boolean entering = intent.getBooleanExtra("entering", false);
                    if (entering) {
                        AppGlobals.insideGeofence = true;
                        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.geofencing_inside_fence), true, false);
                    } else {
                        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_ok), AppGlobals.appContext.getString(R.string.geofencing_outside_fence), true, false);
                        AppGlobals.insideGeofence = false;
                    }
                }

                // This only reacts while both the main activity and the service exist. A
                // connection counts only when its state is CONNECTED and it is both connected and
                // available.
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) && AppGlobals.mainActivity != null && AppGlobals.backgroundService != null) {
                    NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    boolean connected = netInfo.getState() == NetworkInfo.State.CONNECTED && netInfo.isConnected() && netInfo.isAvailable();
                    AppGlobals.onUnmeteredNetwork = connected;
                    if (connected) {
                        AppGlobals.backgroundService.scheduleWifiUpload();
                    }
                }

                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // A missing level extra gives -1.
                    int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    try {
                        int exitBatteryLevel = 0;
                        try {
                            // If the stored value is not an int, the threshold stays 0.
                            exitBatteryLevel = AppGlobals.preferences.getInt("exit_battery_percent", 0);
                        } catch (ClassCastException cce) {}

                        // Example: with a threshold of 15 and a level of 12, 12 < 15, so the app
                        // shuts down; with the default of 0, no level from 0 to 100 is below it.
                        if (batteryLevel < exitBatteryLevel) {
                            Toast.makeText(AppGlobals.appContext, AppGlobals.appContext.getString(R.string.preferences_exit_battery_percent_title), Toast.LENGTH_LONG).show();
                            AppUtils.shutdownApp();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // While offline, flag a login error; once back online, retry the login check
                if (!AppUtils.isOnline(AppGlobals.appContext)) {
                    LoginManager.getInstance().setState(LoginManager.LoginState.LOGIN_ERROR);
                }

                // isOnline is queried again here, so a login that failed on an earlier intent is
                // retried once the device is back online.
                if (AppUtils.isOnline(AppGlobals.appContext) && LoginManager.getInstance().getState().equals(LoginManager.LoginState.LOGIN_ERROR)) {
                    LoginManager.getInstance().checkLoggedIn();
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        }


    }
}
