/*
 * A preference screen that loads its entries from XML, labels the version entry, wires up click
 * handlers, and on pause pushes the saved settings into the background service and the app-wide
 * flags. The handlers open an about dialog, reapply start-on-boot, reset the dismiss_permissions
 * flag, and build a debug report that is saved as debug.html and offered as an e-mail attachment
 * through a share chooser. Settings take effect in onPause, when the user leaves the screen, not
 * when each value is changed.
 */
package teldetix.net.teldetix;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import boot.StartOnBootHelper;
import app.cells.CellRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class SettingsScreen extends PreferenceActivity {
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);
        String versionName;
        // findPreference returns null when the key is missing from the XML; setting the click
        // listener below would then throw.
        Preference version = (Preference)findPreference("version");
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A fixed build time in epoch milliseconds, formatted with the default locale's short
            // date-time format.
            Date buildTimestamp = new Date(1761542664886L);
            version.setTitle("SignalAtlas " + versionName + " - " + DateFormat.getInstance().format(buildTimestamp));

        } catch (Exception e) {
            e.printStackTrace();
        }
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.showAboutDialog(SettingsScreen.this);
                // Returning false leaves the default click handling in place.
                return false;
            }
        });

        // Above API 28 this option is shown but cannot be changed.
        if (Build.VERSION.SDK_INT > 28) {
            findPreference("newcellapi_enabled").setEnabled(false);
        }
        findPreference("start_on_boot").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // This runs on every click, whether the box is being checked or unchecked.
                StartOnBootHelper.applyStartOnBoot(AppGlobals.appContext);
                return true;
            }
        });

        findPreference("reset_permissions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // commit writes the change synchronously, so code that reads dismiss_permissions
                // next sees false.
                AppGlobals.preferences.edit().putBoolean("dismiss_permissions", false).commit();
                return false;
            }
        });

        findPreference("send_debug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                // Below API 30 the write permission is needed; without it the handler asks for it
                // and stops, so the user has to tap again after granting it.
                if ((Build.VERSION.SDK_INT < 30) && !AppUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AppUtils.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return false;
                }
                Toast.makeText(AppGlobals.appContext, "Gathering data...", Toast.LENGTH_LONG).show();
                String debugInfo = DebugReport.buildDebugReport();

                File file = null;
                // Below API 29 the report goes to a folder in shared external storage; from 29 on
                // it goes to the app's own external files directory.
                if (Build.VERSION.SDK_INT < 29) {
                    file = new File(Environment.getExternalStorageDirectory(), "SignalAtlas");
                    file = new File(file, "debug.html");
                    try {
                        // Failures here are only logged, and the write below may then fail as
                        // well.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    File appDir = new File(AppGlobals.appContext.getExternalFilesDir(null), "/");
                    if (!appDir.exists()) {
                        appDir.mkdirs();
                    }
                    file = new File(appDir, "debug.html");
                }

                try {
                    // Passing false to FileWriter overwrites any earlier report rather than
                    // appending to it.
                    PrintWriter out = new PrintWriter(new FileWriter(file, false));

                    out.print(debugInfo);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                String[] mailto = {"support@signalatlas.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, mailto);
                intent.putExtra(Intent.EXTRA_SUBJECT, CellRecord.getDeviceFingerprint());

                // The authority must match a FileProvider declared for the app, and the file must
                // lie in one of its configured paths; otherwise this throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(SettingsScreen.this, "teldetix.net.teldetix.provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser is started from the main activity held in AppGlobals rather than
                // from this screen, so that reference must be set.
                AppGlobals.mainActivity.startActivity(Intent.createChooser(intent, "Send Debug Info"));
                return false;
            }
        });
    }

    /**
     * Everything is applied inside one try, so an early failure, such as a missing service, skips
     * all later settings; super.onPause still runs afterwards.
     */
    protected void onPause()
    {
        try {
            if (((CheckBoxPreference)findPreference("upload_enabled")).isChecked()) {
                AppGlobals.backgroundService.enableUpload();
            } else {
                AppGlobals.backgroundService.disableUpload();
            }
            EditTextPreference interval = (EditTextPreference)findPreference("record_interval");
            // The interval is passed as the raw text entered, with no parsing done here.
            AppGlobals.backgroundService.setRecordInterval(interval.getText());
            AppGlobals.backgroundService.vibrateOnChange = AppGlobals.preferences.getBoolean("cell_change_vibrate", false);
            AppGlobals.soundEnabled = AppGlobals.preferences.getBoolean("sound_enabled", false);
            AppGlobals.hideUnknownCells = AppGlobals.preferences.getBoolean("hide_unknown_cells", false);
            AppGlobals.hideCellsWithoutFrequency = AppGlobals.preferences.getBoolean("hide_cells_without_frequency", false);
            AppGlobals.recordCellsWithFrequencyOnly = AppGlobals.preferences.getBoolean("record_cells_with_frequency_only", false);
            AppGlobals.showHexValues = AppGlobals.preferences.getBoolean("show_hex_values", false);
            // Turning geofencing off also clears the inside-fence state and the proximity alert.
            if (!AppGlobals.preferences.getBoolean("enable_geofencing", false)) {
                AppGlobals.insideGeofence = false;
                AppGlobals.backgroundService.removeGeofence();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }
}
