/*
 * Main screen. On creation it sets up AppGlobals once per process, builds the toolbar with a
 * drawer toggle and a side menu list, records which permissions are granted, starts the foreground
 * recording service unless map-only mode is on, and starts the login check. It then shows the cell
 * list, or the web map when it was opened by a VIEW intent with data; onNewIntent handles later
 * VIEW intents the same way. The permission flags in AppGlobals are recomputed on resume and after
 * every permission request, so code reading them sees current values. AppGlobals.mainActivity
 * points at the live instance and is cleared only by that same instance.
 */
package teldetix.net.teldetix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaTasksClient;

import java.util.ArrayList;

import app.cells.CellListFragment;
import app.tower.FrequencyCalculatorFragment;
import app.tower.LoginDialog;
import app.tower.NavigationAdapter;
import app.tower.PremiumFragment;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.views.CarModeActivity;

/**
 * The app's start: sets up the globals, the toolbar with the side menu, the permissions, the
 * recording service and the login check, then shows the Cells screen (or the web map for a map
 * link).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * hasAllPermissions is true only when all three of these are granted. Background location and
     * notifications are tracked in separate flags because those permissions exist only on newer
     * API levels.
     */
    public static String[] requiredPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    public Toolbar toolbar;
    public AdView bannerView;
    public RecaptchaTasksClient recaptchaClient;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initialize, which stores the user agent with this version in it.
        try {
            AppGlobals.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first activity in a process sets up the globals; a recreated activity reuses
        // them.
        if (AppGlobals.appContext == null) {
            AppGlobals.initialize(getApplicationContext());
        }
        AppGlobals.mainActivity = this;

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // A subclass, by which AppUtils.findNavigationButton recognises the menu button
        toggle.setDrawerArrowDrawable(new DrawerArrowDrawable(toolbar.getContext()) { });
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        RecyclerView sideMenu = findViewById(R.id.navigation_list);
        sideMenu.setLayoutManager(new LinearLayoutManager(this));
        sideMenu.setAdapter(new NavigationAdapter());

        updatePermissionFlags();
        if (!AppGlobals.hasAllPermissions) {
            // The result handler ignores request code 1 and simply recomputes the flags.
            requestPermissions(requiredPermissions, 1);
        }

        if (!AppGlobals.mapOnlyMode) {
            AppGlobals.startedFromService = true;
            // Skipped in map-only mode, so no recording service is started there.
            startForegroundService(AppGlobals.serviceIntent);
        }
        LoginManager.getInstance().checkLoggedIn();

        // This runs asynchronously. recaptchaClient stays null until the task succeeds, and stays
        // null if it fails, so code that uses the field has to allow for null.
        Recaptcha.getTasksClient(getApplication(), getPackageName())
                .addOnSuccessListener(client -> recaptchaClient = client);
        bannerView = new AdView(this);
        ((FrameLayout) findViewById(R.id.banner_frame)).addView(bannerView);

        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the shown fragment itself. A map link takes precedence over the default Cells screen.
        if (savedInstanceState == null && !showMapLink(getIntent())) {
            selectMenuItem(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces getIntent() so later reads see the link that reopened the activity.
        setIntent(intent);
        // Unlike onCreate, an intent that is not a link leaves the current screen as it is.
        showMapLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionFlags();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updatePermissionFlags();
    }

    @Override
    protected void onDestroy() {
        // Guards against an older instance being destroyed after a newer one has registered, which
        // would otherwise clear the newer reference.
        if (AppGlobals.mainActivity == this) {
            AppGlobals.mainActivity = null;
        }
        super.onDestroy();
    }

    /** A map link that opened the app goes to the web map. */
    private boolean showMapLink(Intent intent) {
        // Only a VIEW action that carries a data URI counts. Anything else, including a null
        // intent, returns false so the caller can fall back to the default screen.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        showFragment(new app.tower.MapFragment(intent.getData()));
        return true;
    }

    /** The flags the cell list and the debug report read, one for each permission step. */
    private void updatePermissionFlags() {
        // A new list is built on every call, so permissions revoked since the last check drop out.
        AppGlobals.grantedPermissions = new ArrayList();
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                AppGlobals.grantedPermissions.add(permission);
            }
        }
        AppGlobals.hasAllPermissions = AppGlobals.grantedPermissions.size() == requiredPermissions.length;
        // Before API 29 there is no separate background location permission, so it counts as
        // granted; the same holds for notifications before API 33.
        AppGlobals.backgroundLocationGranted = Build.VERSION.SDK_INT < 29
                || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        AppGlobals.notificationPermissionGranted = Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (AppGlobals.cellListAdapter != null) {
            // The rows are redrawn because what they show depends on these flags.
            AppGlobals.cellListAdapter.notifyDataSetChanged();
        }
    }

    /** Opens the screen of a side menu row; the header row passes -1. */
    public void selectMenuItem(int index) {
        if (index < 0) {
            return;
        }
        if (AppGlobals.mapOnlyMode) {
            // Map-only mode remaps every row: index 0 opens the map (1), and every other index,
            // including 1, opens the frequency calculator (9). For example, row 6 (Settings) shows
            // the calculator in this mode.
            index = (index == 0) ? 1 : 9;
        }
        // The drawer closes for every index of 0 or more, including indexes above 11 that match no
        // case and open nothing.
        drawerLayout.closeDrawers();
        switch (index) {
            case 0: showFragment(new CellListFragment()); break;
            case 1: showFragment(new MapFragment()); break;
            case 2: showFragment(new UploadFragment()); break;
            case 3: LoginDialog.getInstance().show(getSupportFragmentManager(), "bottom_sheet"); break;
            case 4: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getBaseUrl() + "www.teldetix.net/help"))); break;
            case 5: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getBaseUrl() + "www.teldetix.net/privacy"))); break;
            case 6: startActivity(new Intent(this, SettingsScreen.class)); break;
            case 7: startActivity(new Intent(this, BlankScreen.class)); break;
            case 8: startActivity(new Intent(this, CarModeActivity.class)); break;
            case 9: showFragment(new FrequencyCalculatorFragment()); break;
            case 10: showFragment(new PremiumFragment()); break;
            case 11: AppUtils.shutdownApp(); break;
        }
    }

    private void showFragment(Fragment fragment) {
        // replace swaps out whatever is in content_frame. No back stack entry is added, so Back
        // does not return to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public ActionBar getActionBarHelper() {
        return getSupportActionBar();
    }

    public void showMessageDialog(final String title, final String message, final boolean error) {
        // Can be called from any thread; the dialog is built on the UI thread and is skipped when
        // the activity is already finishing.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(error ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.text_ok, null)
                    .show();
        });
    }
}
