package boot;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import teldetix.net.teldetix.MyBroadcastReceiver;

/**
 * The receiver of the boot broadcast, which it hands to MyBroadcastReceiver. It is enabled only
 * while the start_on_boot setting is on, so the app is not woken at boot otherwise.
 */
public class StartOnBootHelper extends BroadcastReceiver {
    /**
     * Reads start_on_boot, false when unset, and sets this receiver's component state to match.
     * DONT_KILL_APP keeps the running process alive while the state changes.
     */
    public static void applyStartOnBoot(Context context) {
        boolean startOnBoot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_on_boot", false);
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, StartOnBootHelper.class),
                startOnBoot ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each boot intent goes to a new MyBroadcastReceiver, so nothing carries over between
        // calls.
        new MyBroadcastReceiver().onReceive(context, intent);
    }
}
