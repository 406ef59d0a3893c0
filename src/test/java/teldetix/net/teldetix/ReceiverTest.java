/*
 * Tests how the app reacts to broadcasts from the system and the network: boot completion, battery
 * level, connectivity changes and a Wi-Fi connection, plus the first-run tutorial. Each test
 * drives the app through the Device helper. It sets preferences, launches the app, sends or
 * delivers intents, then advances time with Device.run before asserting on services, login state,
 * uploaded points or views. StandInServer takes the place of the backend wherever logins or
 * uploads are checked.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.cells.CellRecord;
import boot.StartOnBootHelper;
import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Runs before every test, so each starts from Device.reset() with permissions granted and does
     * not depend on what an earlier test left behind.
     */
    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
    }

    @Test
    public void bootStartsTheServiceOnlyWithStartOnBoot() throws Exception {
        // The boot receiver is a manifest component whose enabled state applyStartOnBoot switches
        // from the "start_on_boot" preference, so the test checks that state directly through the
        // PackageManager.
        ComponentName bootReceiver = new ComponentName(Device.app(), StartOnBootHelper.class);
        Device.preferences().edit().putBoolean("start_on_boot", true).commit();
        StartOnBootHelper.applyStartOnBoot(Device.app());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Device.app().getPackageManager().getComponentEnabledSetting(bootReceiver));

        // Delivered straight to the component, so the intent reaches this receiver even though no
        // real boot happens.
        Device.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(bootReceiver));
        assertEquals(BackgroundService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        Device.preferences().edit().putBoolean("start_on_boot", false).commit();
        StartOnBootHelper.applyStartOnBoot(Device.app());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Device.app().getPackageManager().getComponentEnabledSetting(bootReceiver));
        Device.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(bootReceiver));
        // The start seen earlier was already taken off the queue by getNextStartedService, so null
        // here means the disabled receiver started nothing new.
        assertNull(shadowOf(Device.app()).getNextStartedService());
    }

    @Test
    public void lowBatteryExitsTheApp() throws Exception {
        Device.launch();
        Device.preferences().edit().putInt("exit_battery_percent", 15).commit();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20);
        // Device.exitCode yields -1 when the action ends without the app exiting; level 20 is
        // above the limit of 15, so the app keeps running.
        assertEquals("above the limit", -1, Device.exitCode(() -> Device.app().sendBroadcast(battery)));

        int exit = Device.exitCode(() -> {
            // putExtra changes the same intent, so the level becomes 14, which is below 15; the
            // 100 ms run gives the app time to show the toast and exit.
            Device.app().sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 14));
            Device.run(100);
        });
        assertEquals(0, exit);
        assertEquals("Battery low: exiting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLostLoginIsCheckedAgainWhenTheNetworkComesBack() throws Exception {
        StandInServer.start().addAccount("alice", "secret");
        Device.launch();
        LoginManager.getInstance().login("alice", "secret", null);
        Device.run(1500);
        assertEquals(LoginManager.LoginState.LOGIN_OK, LoginManager.getInstance().getState());

        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        // The real active network is kept so it can be put back later to simulate the connection
        // returning.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(offline);
        // The broadcast goes out only after the active network is swapped, so the receiver sees
        // the offline network when it checks.
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.run(100);
        assertEquals(LoginManager.LoginState.LOGIN_ERROR, LoginManager.getInstance().getState());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 1500 ms matches the wait the first login needed to reach LOGIN_OK.
        Device.run(1500);
        assertEquals(LoginManager.LoginState.LOGIN_OK, LoginManager.getInstance().getState());
    }

    @Test
    public void wifiConnectionUploadsThePendingRecords() throws Exception {
        StandInServer server = StandInServer.start();
        Device.preferences().edit().putBoolean("upload_auto_wifi", true).commit();
        Device.launch();
        android.location.Location fix = Device.reportLocation(52.52, 13.405);
        // Six records that differ only in cell id (25600513 to 25600518), so each counts as its
        // own pending point.
        for (int i = 0; i < 6; i++) {
            AppGlobals.cellDataStore.insertRecord(new CellRecord(0, 262, 1, 4711, 25600513 + i, -95, "LTE", "LTE",
                    new java.util.HashMap(), fix, true, false, null, "Telekom", null));
        }
        // The count is taken before the upload, so the assertion measures only the points added by
        // this Wi-Fi connection.
        int before = server.getPoints().size();

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Device.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // 8.5 seconds gives the automatic Wi-Fi upload time to send all six records.
        Device.run(8500);

        assertEquals(6, server.getPoints().size() - before);
        assertEquals(0, AppGlobals.cellDataStore.countPending());
    }

    @Test
    public void tutorialShowsEachStepOverItsTargetInTurn() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.run(500);
        // Accepting the first dialog is what lets the tutorial showcases appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        String[] steps = {"Open the menu", "GPS status", "Upload status", "Account", "Recording"};
        for (String step : steps) {
            Device.run(1100);
            // Each showcase is added on top of the decor view, so the last child is the step on
            // screen now.
            MaterialShowcaseView shown = (MaterialShowcaseView) window.getChildAt(window.getChildCount() - 1);
            // Child 0 of the showcase's content holds the step text; clicking child 1 moves on to
            // the next step.
            assertTrue(step, ((android.widget.TextView) ((ViewGroup) shown.getChildAt(0)).getChildAt(0)).getText().toString().startsWith(step));
            ((ViewGroup) shown.getChildAt(0)).getChildAt(1).performClick();
        }
        Device.run(1100);
        // The showcase library stores a flag for a completed sequence under its id in the
        // "showcase_sequences" preferences.
        assertTrue(activity.getSharedPreferences("showcase_sequences", 0).getBoolean("TUTORIAL_CellInfoAdapter", false));
        assertTrue(((ListView) activity.findViewById(R.id.fragment_cell_listview)).getCount() > 0);
    }
}
