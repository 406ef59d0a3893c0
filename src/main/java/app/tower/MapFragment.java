/*
 * Hosts the web map in a WebView and connects it to the app's cell and location data. onCreateView
 * picks a start URL: a default, then the URL saved in preferences, then an incoming map link, each
 * overriding the one before. It then adds coordinates or MCC/MNC pairs, sets session cookies,
 * attaches the CMApp JavaScript bridge and loads the page, or reloads the last page URL when
 * onPause has saved state. MapWebViewClient records each finished page URL, retries failed loads
 * and sends links off the map site to an external app. Two Timers run alongside: statusTimer, from
 * onAttach to onDetach, pushes status text and the connected cell to the page, and cacheTimer, one
 * per view, clears the WebView cache.
 */
package app.tower;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.cells.CellRecord;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.BackgroundService;
import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.MainActivity;
import teldetix.net.teldetix.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.recaptcha.RecaptchaAction;

import java.net.CookieHandler;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends Fragment {

    /**
     * Wrapper that onCreateView returns around the inflated layout; it takes focus so that
     * keyListener receives key events.
     */
    private MapFrameLayout container;
    /**
     * Runs clearWebCache every 60 s; each onCreateView replaces it and onDestroyView cancels it.
     */
    private Timer cacheTimer;
    /**
     * Set only by onPause; when it and lastUrl are both non-null, onCreateView reloads lastUrl
     * instead of building a new start URL.
     */
    private Bundle savedState;
    private WebView webView;
    /**
     * The last finished map page URL, which always contains "app=true" once onPageFinished sets
     * it; it is nulled when an incoming map link must take precedence.
     */
    private String lastUrl;
    /**
     * Stays null in map-only mode; while it is null, updateStatus does nothing.
     */
    private TextView statusText = null;
    /**
     * Created in onAttach and cancelled in onDetach; it calls updateStatus every 8 s from a Timer
     * thread.
     */
    private Timer statusTimer;
    /**
     * Set by ShowCaptchaDialog and reset by a 10 s Timer, so at most one CAPTCHA run starts in
     * each 10 s window.
     */
    private boolean captchaPending = false;
    /**
     * Used once by the next onCreateView, which then resets it to null.
     */
    private Uri incomingUri = null;
    private static boolean DEBUG = false;

    public MapFragment() {
        this(null);
    }

    /**
     * A null mapUri leaves incomingUri null, so the map opens from the stored or default URL.
     */
    public MapFragment(Uri mapUri) {

        // Gives the first onCreateView a Timer to cancel before it creates its own.
        cacheTimer = new Timer();
        setHasOptionsMenu(true);

        if(DEBUG) System.out.println("MAP: INIT");

        if(mapUri != null)
        {
            this.incomingUri = mapUri;
        }
    }

    /**
     * Called from statusTimer's background thread, so all view work is posted to the UI thread.
     * Nothing happens until onCreateView has created statusText and the background service exists.
     */
    private void updateStatus()
    {
        if(statusText != null && AppGlobals.backgroundService != null) {
            if(!AppGlobals.mapOnlyMode) {
                AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: title "T" with contentText "2 cells (offline)" gives "T" with
                        // the content on a second line. contentText "Idle" gives "T - Idle", and
                        // an empty contentText gives just "T".
                        String data = AppGlobals.backgroundService.title;
                        if(AppGlobals.backgroundService.contentText.contains("(")) {
                            data += "\n" + AppGlobals.backgroundService.contentText;
                        } else {
                            data += (AppGlobals.backgroundService.contentText.equals("") || AppGlobals.backgroundService.contentText.contains("(")) ? "" : " - " + AppGlobals.backgroundService.contentText;
                        }
                        statusText.setText(data);

                        // Send the first connected cell to the web map
                        Set<Map.Entry<String, CellRecord>> set = AppGlobals.getCellEntries();
                        if (set != null) {
                            // Only the first matching entry, in the set's iteration order, is
                            // sent; the loop then stops.
                            for (Map.Entry<String, CellRecord> entry : set) {
                                CellRecord currentCell = entry.getValue();
                                if (currentCell != null) {
                                    // Cells whose cid is zero, negative or Integer.MAX_VALUE are
                                    // skipped, so only cells with a usable cell id reach the page.
                                    if (currentCell.connected && currentCell.cid > 0 && currentCell.cid != Integer.MAX_VALUE) {
                                        // Calls the page's app_handle_cell function with MCC, MNC,
                                        // LAC, cell id and the network type as a quoted string.
                                        webView.loadUrl("javascript:app_handle_cell(" + currentCell.mcc + "," + currentCell.mnc + "," + currentCell.lac + "," + currentCell.cid + ",'" + currentCell.networkType + "');");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Accepts only HTTPS links whose host is the map site's domain or one of its subdomains and
     * whose path starts with "/map"; scheme and host are compared case-insensitively. An http
     * link, another host, a path such as "/docs", or a URI missing its scheme, host or path
     * returns false.
     */
    private static boolean isMapUri(Uri uri)
    {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (scheme == null || host == null || path == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        if (!scheme.equals("https")) return false;
        if (!host.equals("teldetix.net") && !host.endsWith(".teldetix.net")) return false;
        return path.startsWith("/map");
    }

    /**
     * Runs on the UI thread from cacheTimer. Passing true also drops disk-cached files, and
     * clearing history leaves the WebView with no back stack.
     */
    private void clearWebCache()
    {
        if(this.webView != null) {
            this.webView.clearCache(true);
            this.webView.clearHistory();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main, menu);

        // Registers the fragment's root view for a context menu each time the options menu is
        // built.
        registerForContextMenu(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base Fragment returns null here unless a layout id was given to its constructor, so
        // the layout is normally inflated below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_web_map, container, false);
        }

        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.webmap_framelayout);
        // Without a toolbar, the frame's padding is removed.
        if(AppGlobals.mainActivity.toolbar == null){
            frame.setPadding(0, 0 , 0 , 0);
        }

        this.container = new MapFrameLayout(getActivity());
        this.container.addView(rootView);

        // Default start URL. A stored URL is only used below if it also contains "app=true", and
        // onPageFinished re-adds that parameter when it is missing.
        String url = "https://www.teldetix.net/map?app=true";
        boolean haveView = false;
        // Retain the last URL if coming back, except if coming in with a specific URI
        if (AppGlobals.preferences.getString("last_map_url", null) != null) {
            // A stored URL is used only if, after "map_fixes" is rewritten to "map", it contains
            // both "/map" and "app=true".
            String lastMapUrl = AppGlobals.preferences.getString("last_map_url", null).replaceAll("map_fixes", "map");
            if (lastMapUrl != null && lastMapUrl.contains("/map") && lastMapUrl.contains("app=true")) {
                url = lastMapUrl;
                haveView = true;
            }
        }

        if (incomingUri != null) {
            if(DEBUG) System.out.println("MAP: incomingMapLink " + incomingUri);
            if (isMapUri(incomingUri)) {
                // Example: a link with path /map and query "z=5" becomes
                // "...map?z=5&app=true&restorestate=true"; with no query, "?" starts the added
                // parameters. lastUrl is cleared so the saved-state branch cannot replace this
                // link.
                url = incomingUri.toString() + (incomingUri.getQuery() == null ? "?" : "&") + "app=true&restorestate=true";
                this.lastUrl = null;
                haveView = true;
            }
        }

        this.container.setFocusableInTouchMode(true);
        this.container.requestFocus();
        // Both the container and the WebView get keyListener, so the back key is caught whichever
        // of them has focus.
        this.container.setOnKeyListener( keyListener );

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        Set<Map.Entry<String, CellRecord>> set = AppGlobals.getCellEntries();

        // Add the MCC / MNC of connected cells to the map url
        if(set != null && incomingUri != null)
        {
            // Runs for any incoming URI, whether or not it passed isMapUri. Each connected cell
            // adds its own pair, so two connected cells give two MCC and MNC pairs.
            for(Map.Entry<String, CellRecord> entry : set) {
                CellRecord currentCell = entry.getValue();
                if(currentCell != null) {
                    if(currentCell.connected) {
                        url += "&MCC=" + currentCell.mcc + "&MNC=" + currentCell.mnc;
                    }
                }
            }
        }
        // Cleared here so that a later onCreateView, such as after returning to this fragment,
        // does not apply the same link again.
        this.incomingUri = null;

        // Coordinates are added only when neither a stored nor an incoming URL was accepted above.
        if(!haveView) {
            // If no position data, try to get a position using location service
            if ((AppGlobals.lastLocation == null || !AppGlobals.lastLocation.hasAccuracy())) {
                // A stored fix that has an accuracy is used directly. Otherwise the last known
                // location from the best provider is read, and passing false lets a disabled
                // provider be chosen.
                LocationManager lm = (LocationManager) AppGlobals.appContext.getSystemService(Context.LOCATION_SERVICE);

                String provider;
                Location currentLocation = null;

                Criteria criteria = new Criteria();
                try {
                    provider = lm.getBestProvider(criteria, false);
                    currentLocation = lm.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    // A missing location permission or provider leaves currentLocation null, and
                    // the URL is then loaded without coordinates.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (currentLocation != null) {
                    url += "&latitude=" + currentLocation.getLatitude() + "&longitude=" + currentLocation.getLongitude();
                }
            }else{
                url += "&latitude=" + AppGlobals.lastLocation.getLatitude() + "&longitude=" + AppGlobals.lastLocation.getLongitude();
            }
        }

        // Sets the process-wide java.net cookie handler to the app's shared manager; the WebView
        // itself uses android.webkit.CookieManager below.
        CookieHandler.setDefault( AppGlobals.cookieManager );

        this.webView = (WebView) rootView.findViewById(R.id.mapWebView);
        MapWebViewClient client = new MapWebViewClient();
        this.webView.setWebViewClient(client);
        this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setOnKeyListener( keyListener );
        webView.setWebContentsDebuggingEnabled(false);

        // Appends the app's own identifier to the WebView's default user agent rather than
        // replacing it.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + AppUtils.getUserAgent());

        // Set this to true to enable the web contents debugger
        if(DEBUG) webView.setWebContentsDebuggingEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Both cookies are scoped to ".teldetix.net" so every subdomain gets them, not just
        // "www".
        String hashCookieString = "hash=" + AppUtils.getSessionHash() + "; path=/; domain=.teldetix.net";
        String sessionCookieString = "JSESSIONID=" + AppUtils.getSessionId() + "; path=/; domain=.teldetix.net";

        // All stored WebView cookies are dropped first, so only the cookies set below exist when
        // the page loads.
        cookieManager.removeAllCookie();

        // The hash cookie is set for both hosts, but the session cookie only for the main host.
        cookieManager.setCookie("https://www.teldetix.net", hashCookieString);
        cookieManager.setCookie("https://www.teldetix.net", sessionCookieString);
        cookieManager.setCookie("https://docs.teldetix.net", hashCookieString);

        // Create the JS interface
        if (AppGlobals.webAppInterface == null) {
            // One bridge object is shared through AppGlobals by every WebView this fragment
            // creates, and page scripts reach it under the global name CMApp.
            AppGlobals.webAppInterface = new WebAppInterface(AppGlobals.appContext);
        }

        // Connect interface and URL
        webView.addJavascriptInterface(AppGlobals.webAppInterface, "CMApp");

        // Load a new map, or restore saved state
        if(savedState == null || lastUrl == null) {
            // savedState is non-null only after an onPause, so a first view always loads url.
            // Example: after a pause with lastUrl ".../map?x=1&app=true", the else branch loads
            // ".../map?x=1&app=true&restorestate=true".
            this.webView.loadUrl(url);
        } else {
            String savedUrl = lastUrl + (lastUrl.contains("app=true") ? "" : "&app=true") + "&restorestate=true";
            this.webView.loadUrl(savedUrl);

            if(DEBUG) System.out.println("MAP: load state " + savedUrl);
        }

        // Display a status bar for offline data
        if(!AppGlobals.mapOnlyMode) {
            // The status line is added as a child view of the WebView, and updateStatus fills it
            // in.
            statusText = new TextView(container.getContext());
            statusText.setText("");
            statusText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
            statusText.setGravity(Gravity.CENTER);
            statusText.setBackgroundColor(Color.BLACK);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            statusText.setLayoutParams(l);

            this.webView.addView(statusText);
        }

        // This replaces the Timer made in the constructor or by the previous view, which is
        // cancelled first; the new one is cancelled when the view is destroyed.
        cacheTimer.cancel();
        cacheTimer = new Timer();
        // The first run is immediate (delay 0), then it repeats every 60000 ms. Each run moves to
        // the UI thread because WebView methods must be called there.
        cacheTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Clear the cache periodically
                        clearWebCache();
                    }
                });
            }
        },0, 60000);

        // The wrapper is returned instead of rootView, so the focus and key listener settings
        // apply to what the activity shows.
        return this.container;
    }

    /**
     * Each menu item other than home calls a page function through a javascript: URL, then still
     * returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.menu_changeProvider) {
            // Change provider
            this.webView.loadUrl("javascript:toggleModal('modal_select_provider')");

            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.ChangeMapType) {
            this.webView.loadUrl("javascript:toggleModal('modal_mapsettings_details')");

            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.OpenMapInbrowser) {
            String url = this.webView.getUrl();

            if(url == null) {
                return super.onOptionsItemSelected(item);
            }

            // Removes "app=true" before handing the URL to an external viewer; for example,
            // "/map?app=true&z=5" becomes "/map?&z=5".
            url = url.replace("app=true", "");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.MapFilterbands) {
            this.webView.loadUrl("javascript:toggleModal('modal_filters_details')");

            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.MapFilterTower) {
            this.webView.loadUrl("javascript:toggleModal('modal_searchtools_details')");

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A new Bundle replaces the previous state each pause; its only use is the check in
        // onCreateView, and the restore itself uses lastUrl once a page has finished loading.
        savedState = new Bundle();
        this.webView.saveState(savedState);

        if(DEBUG) System.out.println("MAP: pause: " + lastUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops cache clearing while no view exists; the next onCreateView starts a new Timer.
        cacheTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Ends the status updates started in onAttach, which creates a new Timer on every attach.
        statusTimer.cancel();
        super.onDetach();
    }

    /**
     * Order matters: every open page dialog is hidden before the map CAPTCHA dialog is shown.
     */
    public void resetDialogs() {
        this.webView.loadUrl("javascript:hideAllDialogs()");
        this.webView.loadUrl("javascript:showMapCaptchaDialog()");
    }

    @Override
    public void onAttach(Context context) {
        // Starts before the view exists; updateStatus skips its work until statusText is set.
        statusTimer = new Timer();
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateStatus();
            }
        },  0, 8000); // every 8 seconds

        // Set the title if there is an actionbarhelper
        if(getActivity() != null && ((MainActivity) getActivity()).getActionBarHelper() != null){
            ((MainActivity) getActivity()).getActionBarHelper().setTitle(R.string.text_map);
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this fragment through AppGlobals so other app code can reach it.
        AppGlobals.webMapFragment = this;
    }

    /**
     * Keeps lastUrl and the stored "last_map_url" in step with the page, and decides which
     * navigations stay in the WebView.
     */
    private class MapWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if(DEBUG) System.out.println("MAP: onPageFinished? " + url);

            // Reads the WebView's current URL rather than the url argument. About: pages, such as
            // the blank page loaded on error, never replace lastUrl.
            String shortUrl = webView.getUrl();
            if(webView != null && shortUrl != null && !shortUrl.contains("about:")){
               // "&app=true" is added when the page's URL lacks it.
               lastUrl = shortUrl.contains("app=true") ? shortUrl : shortUrl + "&app=true";
            }

            // Written on every finished page, so the next onCreateView can resume from the last
            // map URL, even after the process restarts.
            AppGlobals.preferences.edit().putString("last_map_url", lastUrl).commit();

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            // Shows a blank page and a toast, then reloads the failing URL after 5000 ms through a
            // Handler on the current thread. A URL that keeps failing is therefore retried every 5
            // s.
            view.loadUrl("about:blank");
            Toast.makeText(AppGlobals.appContext, AppGlobals.appContext.getString(R.string.map_error_loading), Toast.LENGTH_SHORT).show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    view.loadUrl(failingUrl);
                }
            }, 5000);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if(DEBUG) System.out.println("MAP: ERROR? " + errorResponse.getReasonPhrase() + " for request " + request.getUrl());

            if(request.getUrl().toString().contains("docs.teldetix.net")){
            }

        }

        /**
         * The base WebViewClient passes the request URL to the String overload below, which makes
         * the map-link check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(DEBUG) System.out.println("MAP: shouldOverrideUrlLoading? " + request.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(DEBUG) System.out.println("MAP: should override? " + url);

            // Example: a link to another host or to a non-/map path opens in an external app, and
            // returning true keeps the WebView on the map. Map links return false and load in
            // place.
            if(!isMapUri(Uri.parse(url))){
                // We're going to another link, open that URL in the default browser.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    // If no app can open the link, the exception is printed and the link is still
                    // kept out of the WebView.
                    e.printStackTrace();
                }

                return true;
            }else
            if(url.equals("about:blank")){
                return true;
            }
            return false;
        }

    }

    /**
     * Plain FrameLayout used as the fragment's root; its touch override only defers to the
     * superclass.
     */
    private class MapFrameLayout extends FrameLayout {
        public MapFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {

            return super.onInterceptTouchEvent( event );
        }
    }

    /**
     * Every back key event, down or up, is consumed and replaced by an Escape key-down sent to the
     * WebView.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event ) {
            if(DEBUG) System.out.println("Key: " + event.getKeyCode() + " action: " + event.getAction());
            if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                webView.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE ) );
                return true;
            }
            return false;
        }
    };

    // Class to handle the JS interface
    public class WebAppInterface {
        /**
         * Application context passed in by onCreateView and used for toasts. The bridge methods
         * below run on a WebView background thread whenever page scripts call CMApp.
         */
        Context context;

        WebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

            if(DEBUG) System.out.println("CMApp - showToast");
        }

        @JavascriptInterface
        public void enableGeofence() {
            // The preference is written even when no service is running, but the geofence itself
            // is only added when the service exists.
            AppGlobals.preferences.edit().putBoolean("enable_geofencing", true).commit();

            if (AppGlobals.backgroundService != null) {
                AppGlobals.backgroundService.addGeofence();
            }
        }

        @JavascriptInterface
        public boolean isGeofenceEnabled() {
            if(DEBUG) System.out.println("CMApp - isGeofenceEnabled " + AppGlobals.backgroundService.isGeofencingEnabled());

            // Without a background service, the page is told that geofencing is off.
            if(AppGlobals.backgroundService != null ) {
                return AppGlobals.backgroundService.isGeofencingEnabled();
            }
            return false;
        }

        @JavascriptInterface
        public boolean showHexValues() {
            if(DEBUG) System.out.println("CMApp - showHexValues " + AppGlobals.preferences.getBoolean("show_hex_values", false));
            return AppGlobals.preferences.getBoolean("show_hex_values", false);
        }

        @JavascriptInterface
        public boolean useImperial() {
            if(DEBUG) System.out.println("CMApp - getUnitsPreference " + AppGlobals.preferences.getBoolean("use_imperial", false));
            return AppGlobals.preferences.getBoolean("use_imperial", false);
        }

        @JavascriptInterface
        public void disableGeofence() {
            AppGlobals.preferences.edit().putBoolean("enable_geofencing", false).commit();
            // Also clears the app-wide inside-geofence flag before the geofence is removed.
            AppGlobals.insideGeofence = false;

            if(AppGlobals.backgroundService != null) {
                AppGlobals.backgroundService.removeGeofence();
            }
        }

        @JavascriptInterface
        public double getLatitude() {
            if(DEBUG) System.out.println("CMApp - getLatitude");

            if(AppGlobals.lastLocation != null) {
                return AppGlobals.lastLocation.getLatitude();
            }
            // With no fix, the page receives 0, the same value as a real coordinate of 0.
            return 0;
        }

        @JavascriptInterface
        public double getLongitude() {
            if(DEBUG) System.out.println("CMApp - getLongitude");

            if(AppGlobals.lastLocation != null) {
                return AppGlobals.lastLocation.getLongitude();
            }
            return 0;
        }

        @JavascriptInterface
        public double getGeofenceLatitude() {
            // Coordinates are stored as strings, and a missing key reads as 0.0. A non-numeric
            // stored value makes Double.valueOf throw NumberFormatException to the caller.
            return Double.valueOf(AppGlobals.preferences.getString("map_exclude_latitude", "0.0"));
        }

        @JavascriptInterface
        public double getGeofenceLongitude() {
            return Double.valueOf(AppGlobals.preferences.getString("map_exclude_longitude", "0.0"));
        }

        @JavascriptInterface
        public double getGeofenceRadius() {
            // Parsed as a float and then widened, so a stored "200.5" returns 200.5 and a missing
            // key gives 200.
            double radius = Float.valueOf(AppGlobals.preferences.getString("map_exclude_radius", "200"));

            return radius;
        }

        @JavascriptInterface
        public void setGeoFence(double latitude, double longitude, double radius) {

            // Each value is saved with its own commit as text from String.valueOf; for example,
            // radius 200 is stored as "200.0", which getGeofenceRadius reads back.
            AppGlobals.preferences.edit().putString("map_exclude_latitude", String.valueOf(latitude)).commit();
            AppGlobals.preferences.edit().putString("map_exclude_longitude", String.valueOf(longitude)).commit();
            AppGlobals.preferences.edit().putString("map_exclude_radius", String.valueOf(radius)).commit();

            // With a service running, the geofence is rebuilt by removing and re-adding it, which
            // also leaves "enable_geofencing" true. Without a service, only the stored values
            // change.
            if(AppGlobals.backgroundService != null) {
                disableGeofence();
                enableGeofence();
            }
        }

        @JavascriptInterface
        public void ShowCaptchaDialog() throws Exception {

            // A second call within 10 s of the first shows an error dialog and returns without
            // contacting the CAPTCHA client.
            if(captchaPending)
            {
                if(DEBUG) System.out.println("CMApp - ShowCaptchaDialog already running, exiting!");
                AppGlobals.mainActivity.showMessageDialog("Error", "Too many requests, please wait...", false);
                return;
            }

            captchaPending = true;

            // A new Timer for each call clears the flag after 10000 ms whatever the CAPTCHA
            // outcome, including when this call throws below.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(DEBUG) System.out.println("CMApp - Cleared CAPTCHA timer!");
                    captchaPending = false;
                }
            }, 10000L);

            if(DEBUG) System.out.println("CMApp - ShowCaptchaDialog");

            if(AppGlobals.mainActivity != null &&
                    AppGlobals.mainActivity.recaptchaClient != null) {

                if(DEBUG) System.out.println("CMApp - ShowCaptchaDialog 2");

                // Runs the reCAPTCHA client with the custom action "AndroidMapRequest". On success
                // the token is passed on; on failure a retry message is shown.
                AppGlobals.mainActivity.recaptchaClient
                        .executeTask(RecaptchaAction.custom("AndroidMapRequest"))
                        .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String token) {
                                if(DEBUG) System.out.println("CMApp - ShowCaptchaDialog 3");
                                // The token is passed to AppUtils.submitCaptcha.
                                AppUtils.submitCaptcha(token);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if(DEBUG) System.out.println("CMApp - ShowCaptchaDialog 4");

                                AppUtils.showMessage("", "CAPTCHA failure, please try again", true, false );
                            }
                        });
            }
            else{
                // Thrown when the activity or its CAPTCHA client is missing; the pending flag
                // still stays set for the full 10 s.
                throw new Exception("No Captcha client");
            }
        }
    }
}
