/*
 * Keeps process-wide mutable state in public static fields that the activity, the background
 * service, the map views and the cell list all read and write. initialize(context) sets up the
 * shared handles: application context, default preferences, telephony and location managers, the
 * cell database, a cookie store used by every HttpURLConnection, and a started Volley queue.
 * Fields such as appContext, preferences and requestQueue stay null until it runs. The cell cache
 * is a map installed through setCellCache. A second map keeps a timestamp per key, and cacheCell
 * and removeCell update both maps together. The only thread-safe structures are the
 * ConcurrentHashMaps.
 */
package teldetix.net.teldetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.cells.AdapterNotifyingMap;
import app.cells.CellDatabase;
import app.cells.CellRecord;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.CdmaDatabase;
import app.tower.MapFragment;
import com.google.android.gms.maps.GoogleMap;

public abstract class AppGlobals {
    // App settings
    public static boolean backgroundEnabled = true;
    public static boolean inCall = false;
    public static boolean soundEnabled = false;
    public static boolean suppressErrors = false;
    public static boolean isMediaTekDualSim = false;
    public static boolean isQualcommDualSim = false;
    public static boolean isSamsungDualSim = false;
    public static boolean startedFromService = false;
    public static boolean notificationPermissionGranted = false;
    public static boolean uploadAllowed = false;
    public static boolean locationStale = false;
    public static boolean isHuaweiDualSim = false;
    public static boolean isAndroidDualSim = false;
    public static boolean autoRefresh = true;
    public static boolean hasAllPermissions = false;
    public static boolean backgroundLocationGranted = true;
    public static boolean recordingEnabled = true;
    public static boolean hideUnknownCells  = false;
    public static boolean hideCellsWithoutFrequency  = false;
    public static boolean recordCellsWithFrequencyOnly  = false;
    public static boolean showHexValues = false;
    public static boolean insideGeofence  = false;
    public static CdmaDatabase cdmaDatabase = null;
    public static boolean onUnmeteredNetwork  = false;

    //Request interaction
    public static RequestQueue requestQueue = null;

    //Map params
    public static LatLng currentLatLng = null;
    public static Integer defaultZoom = 15;

    public static float maxFixAccuracy = 25f;
    public static Object huaweiTelephonyManager;
    public static MainActivity mainActivity;
    public static Intent serviceIntent;
    public static Context appContext; //global context
    public static Location lastLocation = null;

    public static String versionName = "";
    public static BackgroundService backgroundService;

    public static SimStateListener firstSimListener;
    public static SimStateListener secondSimListener;
    public static TelephonyManager telephonyManager;
    public static TelephonyManager telephonyManagerAlt;

    public static LocationManager locationManager;
    public static MyBroadcastReceiver broadcastReceiver;
    public static CookieManager cookieManager;
    public static SharedPreferences preferences;
    public static boolean logFileOpen = false;
    public static PrintWriter logWriter;
    public static File logFile;
    public static boolean serviceEnabled = true;
    public static CellDatabase cellDataStore;
    public static String satelliteCount;
    public static boolean mapOnlyMode;

    public static CellInfoAdapter cellListAdapter;
    public static GoogleMap googleMap;
    public static double[][] visibleCorners;
    public static boolean dataAvailable = true;
    public static int selectedMcc;
    public static int selectedMnc;
    public static ArrayList grantedPermissions = new ArrayList();
    public static HashMap providerNames = new HashMap();
    public static MapFragment.WebAppInterface webAppInterface;
    public static MapFragment webMapFragment;
    /**
     * Null until setCellCache installs a map, so cacheCell and removeCell throw
     * NullPointerException if called first, and getCellEntries returns null.
     */
    private static ConcurrentHashMap cellCache;
    /**
     * Maps each cell key to the time it was first cached. Unlike cellCache it is created eagerly,
     * so it exists before any map is installed.
     */
    private static ConcurrentHashMap cellTimestamps = new ConcurrentHashMap();
    /**
     * Created in initialize; each call to initialize replaces it with a new empty map.
     */
    public static ConcurrentHashMap displayedCells;
    public static Object mediaTekTelephonyManager;
    public static int selectedBand;
    public static teldetix.net.teldetix.MapFragment nativeMapFragment;
    public static String selectedNetworkType;
    public static String selectedOperatorName;
    public static boolean loggedIn;

    /**
     * Stores a record under its cell key, replacing the one stored before, so the cache always holds
     * the latest reading with its time and location.
     */
    public static void cacheCell(CellRecord record) {
        // Replaces any earlier record under the same key. ConcurrentHashMap rejects null keys and
        // values, so getCellKey() must not return null.
        cellCache.put(record.getCellKey(), record);

        // The timestamp is written only when the key has none, so it keeps the time of the first
        // caching until removeCell clears it.
        if (!cellTimestamps.containsKey(record.getCellKey())) {
            cellTimestamps.put(record.getCellKey(), new Timestamp(System.currentTimeMillis()));
        }
    }

    /**
     * Removes the key from both maps, so a later cacheCell for the same key records a new
     * first-seen time.
     */
    public static void removeCell(Integer cid) {
        cellCache.remove(cid);
        cellTimestamps.remove(cid);
    }

    /**
     * Returns the map's live entry set, so later puts and removes show through it rather than
     * being copied.
     */
    public static Set getCellEntries() {
        if (cellCache == null) return null;
        return (Set)cellCache.entrySet();
    }

    /**
     * The given map becomes the cache itself, so the caller's object and getCellMap share every
     * change.
     */
    public static void setCellCache(AdapterNotifyingMap cellCache) {
        AppGlobals.cellCache = cellCache;
    }

    /**
     * Returns the installed map directly, not a copy; null before setCellCache.
     */
    public static Map getCellMap() {
        return cellCache;
    }

    // GLOBAL INITIALIZATION
    public static void initialize(Context context) {
        // Set global context
        appContext = context;

        // Default shared preferences of the application
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A fresh map on every initialize, so anything held in the previous one is dropped.
        displayedCells = new ConcurrentHashMap();

        serviceIntent = new Intent(appContext, BackgroundService.class);

        // Telephony manager
        telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Built with the application context stored just above.
        cellDataStore = new CellDatabase(appContext);

        // The http.agent system property sets the default User-Agent header that HttpURLConnection
        // sends, which includes Volley's HurlStack requests.
        System.setProperty("http.agent", AppUtils.getUserAgent());
        
        // Cookies are kept in our own cookie store and accepted from every site
        System.setProperty("http.agent", AppUtils.getUserAgent());
        // ACCEPT_ALL stores cookies from any host. The store is backed by the context's shared
        // preferences, so cookies outlive the process.
        cookieManager = new CookieManager(
            new SharedPrefsCookieStore(context),
            CookiePolicy.ACCEPT_ALL);
        // Installing it as the default CookieHandler makes every HttpURLConnection in the process,
        // including HurlStack, send and save cookies through this manager.
        CookieHandler.setDefault(cookieManager);


        // Cache configuration
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 10 * 1024 * 1024);
        // Volley's disk cache in the app cache directory is capped at 10 * 1024 * 1024 =
        // 10,485,760 bytes. Requests are sent through HttpURLConnection via HurlStack.
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // A queue built directly does no work until start() runs its dispatcher threads.
        requestQueue = new RequestQueue(cache, network);

        // Must be called for volley to work
        requestQueue.start();

        // Location service handle
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    }
}
