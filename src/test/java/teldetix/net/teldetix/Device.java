package teldetix.net.teldetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

/** The phone's part under Robolectric: permissions, radio, GPS and the passing of time. */
public final class Device {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Kept so reset can destroy the service a previous launch started.
     */
    private static ServiceController<BackgroundService> service;

    /** A fresh start of the app's process: its globals as they are before anything ran. */
    public static void reset() throws Exception {
        if (service != null) service.destroy();
        service = null;
        AppGlobals.appContext = null;
        AppGlobals.mainActivity = null;
        AppGlobals.backgroundService = null;
        AppGlobals.cellListAdapter = null;
        AppGlobals.firstSimListener = null;
        AppGlobals.secondSimListener = null;
        AppGlobals.lastLocation = null;
        AppGlobals.backgroundEnabled = true;
        AppGlobals.insideGeofence = false;
        AppGlobals.setCellCache(null);
        // Clears the private static field "instance", so the next getInstance builds a new object.
        // Renaming that field breaks this.
        for (Class<?> singleton : new Class<?>[]{LoginManager.class, UploadManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // As on a phone where this app is not the chosen mock location app
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** Launches the app as a user would and starts the service it asks for, as the system does. */
    public static ActivityController<MainActivity> launch() {
        // setup() runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app()).getNextStartedService();
        // Only the first service start request is honoured, with flags 0 and start id 1.
        if (started != null) service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        return controller;
    }

    /**
     * Delivers an explicit broadcast to its manifest receiver, as the system does. (Robolectric
     * would also hand it to receivers of the same class registered at run time.)
     */
    public static void deliver(Intent intent) throws Exception {
        // The intent must name a component. The receiver class needs a public no-argument
        // constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        receiver.onReceive(app(), intent);
    }

    public static void deliver(PendingIntent intent) throws Exception {
        deliver(shadowOf(intent).getSavedIntent());
    }

    /** The cells the radio reports, on the network of the first one. */
    public static void reportCells(String networkOperator, CellInfo... cells) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Network and SIM operator get the same value.
        shadowOf(telephony).setNetworkOperator(networkOperator);
        shadowOf(telephony).setSimOperator(networkOperator);
        // Both the cell info callback and getAllCellInfo return the same cells.
        shadowOf(telephony).setCallbackCellInfos(Arrays.asList(cells));
        shadowOf(telephony).setAllCellInfo(Arrays.asList(cells));
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static CellInfo lteCell(boolean registered, String mcc, String mnc, int ci, int pci, int tac, int earfcn, int rsrp) {
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(registered)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci)
                        .setPci(pci).setTac(tac).setEarfcn(earfcn).setLongOperatorName("Telekom").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10)
                        .setRssi(-70).setRssnr(20).build())
                .build();
    }

    /** A fresh GPS fix: accurate, moving and not from a mock provider. */
    public static Location reportLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Accuracy 5 m and speed 10 m/s. Time and elapsed-realtime stamps are taken now, so the
        // fix is current.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setSpeed(10);
        fix.setAltitude(120);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        return fix;
    }

    /**
     * Lets the app run for a while: the main looper's clock and the real clock of the app's timer
     * threads move on together.
     */
    public static void run(long millis) throws InterruptedException {
        // Advances in 50 ms steps, so a time that is not a multiple of 50 is rounded up. Example:
        // run(120) advances 150 ms. run(0) only runs what is already due.
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets timer threads that use the wall clock keep pace with the looper
            // clock.
            Thread.sleep(50);
        }
        // Runs the tasks that are due now without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs an action that ends the app's process, and gives the status the process exits with. */
    public static int exitCode(Action action) throws Exception {
        // Stays -1 if the action never calls exit.
        int[] status = {-1};
        // checkPermission allows everything, including removing this manager in finally. Newer
        // JDKs refuse this call unless the JVM was started with the security manager allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                // The code is recorded before the throw, so it is kept even if the app catches the
                // exception itself.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the exit
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    private Device() {
    }
}
