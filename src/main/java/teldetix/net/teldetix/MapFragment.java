/*
 * Shows cell towers for the selected network (MCC, MNC, radio type) on a Google map and registers
 * itself as the map's marker, click, drag and location listener. refreshMap picks one of two
 * sources. When logged in outside map-only mode, a CalculatedMapTask reads towers for the visible
 * area from the local cell store. Otherwise loadTowers fetches them from the server, and a URL
 * tile overlay draws server tiles. Both sources fill the same ClusterManager through
 * addTowerMarker and towerList, and drawSelectedTower then links the registered cell's tower to
 * the device position. The map, the provider, the visible corners and the preferences are shared
 * through AppGlobals, and refreshMap does nothing until onMapReady has stored the map and run
 * setupMap.
 */
package teldetix.net.teldetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import app.cells.CellRecord;
import app.cells.CellSite;
import app.tower.TowerInfoSheet;
import com.google.gson.internal.LinkedTreeMap;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.heatmaps.Gradient;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class MapFragment extends SupportMapFragment implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener, OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationChangeListener {

  /**
   * Seeds the band label set with "Unknown" so the filter dialog offers it before any server
   * response arrives; loadTowers rebuilds the set the same way.
   */
  public MapFragment() {
    setHasOptionsMenu(true);
    bandLabels = new HashSet<>();
    bandLabels.add("Unknown");
  }

  /**
   * Info bar under the map. onCreateView creates it only outside map-only mode, and updateInfoText
   * writes it on the UI thread.
   */
  private TextView infoText = null;

  // AsyncTasks
  private CalculatedMapTask calcTask;
  /**
   * Reads calculated towers off the UI thread and draws them in onPostExecute on the UI thread.
   * The two halves pass data only through the outer calculatedTowers field, not through a return
   * value.
   */
  private class CalculatedMapTask extends AsyncTask<Integer, Void, Void>  {

    /**
     * Copied from the execute arguments, which setupCalculatedMap takes from AppGlobals at launch,
     * so a provider change after launch does not reach this run.
     */
    private int mcc;
    private int mnc;

    @Override
    protected Void doInBackground(Integer ... args) {
      // With display_towers off, calculatedTowers is left as it was, so onPostExecute still clears
      // the map and redraws the previous list.
      if(!AppGlobals.preferences.getBoolean("display_towers", true)) return null;
      // Calculated towers are not used in map-only mode; there the task returns without touching
      // calculatedTowers, so onPostExecute redraws whatever list it held before.
      if(AppGlobals.googleMap == null || AppGlobals.mapOnlyMode)
        return null;

      Log.d(TAG, "Creating calculated map MCC " + AppGlobals.selectedMcc + " MNC " + AppGlobals.selectedMnc);
      try {
        mcc = args[0];
        mnc = args[1];
        // Corner indexes match the server query in loadTowers: index 2 serves as the north-east
        // corner and index 0 as the south-west corner, each stored as {latitude, longitude}.
        double[][] bounds = AppGlobals.visibleCorners;
        // Fetch the towers inside the visible area
          calculatedTowers = AppGlobals.cellDataStore.findSitesInArea(
                  mcc, mnc, AppGlobals.selectedNetworkType,
                  bounds[2][0],
                  bounds[2][1],
                  bounds[0][0],
                  bounds[0][1]);
      } catch (Exception e) {
        e.printStackTrace();
        // No stale towers are drawn for a failed query
        calculatedTowers = null;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      // Now, if we have towers, show them...
      if (AppGlobals.googleMap == null) return;

      // Every run clears the cluster items first, so the map shows only this run's result; a null
      // result leaves the map with no towers.
      clearTowers(); // Removes all towers from map.
      towerList = new ArrayList<>();

      if (calculatedTowers == null) {
        Log.d(TAG, "Its null...");
        return;
      }

      // A position joins the heat points only if every JSON field above was written, because the
      // add is the last step of the try block; the marker is added either way.
      List<LatLng> heatPoints = new ArrayList<>();
      for (CellSite tower : calculatedTowers) {
        String baseString = AppGlobals.showHexValues ? AppUtils.toHex8(tower.siteId) : Integer.toString(tower.siteId);

        JSONObject jobject = new JSONObject();
        try {
          jobject.put("base", Integer.toString(tower.siteId));
          jobject.put("system", tower.rat);
          jobject.put("visible", tower.visible ? 1 : 0);
          jobject.put("LAC", Integer.toString(tower.lac));
          jobject.put("latitude", tower.position.latitude);
          jobject.put("longitude", tower.position.longitude);
          jobject.put("firstseendate", tower.firstSeen);
          jobject.put("lastseendate", tower.lastSeen);

          heatPoints.add(tower.position);
        } catch (Exception e) {
          // Do nothing.
        }

        addTowerMarker(baseString, jobject.toString(), tower.position, tower);
      }

      // Heat Map Test.
      int[] colors = {
              Color.rgb(255, 0, 0), // red
              Color.rgb(102, 225, 0) // green
      };
      // Start points must ascend and there must be one per colour: red sits at 20% of the peak
      // intensity and green at full intensity.
      float[] startPoints = {
              0.2f, 1f
      };
      Gradient gradient = new Gradient(colors, startPoints);
      try {
        // The radius is in pixels. The old heat overlay is removed only after the provider builds,
        // so if building throws, the previous heat layer stays on the map.
        HeatmapTileProvider heatProvider = new HeatmapTileProvider.Builder()
                .data(heatPoints)
                .radius(50)
                .gradient(gradient)
                .build();
        if (heatOverlay != null) heatOverlay.remove();
        heatOverlay = AppGlobals.googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(heatProvider));
      } catch(Exception e) {
      }

      // Added items appear only after cluster(). drawSelectedTower runs after towerList is rebuilt
      // so that the connecting line uses the new towers.
      clusterManager.cluster();
      drawSelectedTower();
    }

  }

  /**
   * Request code that onActivityResult matches against the place autocomplete result.
   */
  int placeRequestCode = 1;

  // Calculated towers;
  private long lastCalculatedMillis = 0;
  /**
   * Written by the background half of CalculatedMapTask and read by its UI half; null stands for a
   * failed or absent query and produces an empty map.
   */
  private ArrayList<CellSite> calculatedTowers = null;

  // Various
  private long lastRequestMillis = 0;
  /**
   * Timestamp for the 15-second camera-follow limit in canUpdateLocation.
   */
  private long lastLocationUpdateMillis = 0;
  /**
   * Timestamp for the request throttle in loadTowers.
   */
  private long lastTowerRequestMillis = 0;

  /**
   * Stays true until the first location fix moves the camera. While true, shouldRefreshMap always
   * passes, onCameraMove does not force refreshes, and onMyLocationChange moves the camera
   * whatever userMoving says.
   */
  private boolean firstFix = true;

  /**
   * Previous camera target, used by onCameraMove to measure how far the view has panned.
   */
  private CameraPosition lastCameraPosition = null;
  /**
   * Previous zoom; onCameraMove counts a drop below this value as a zoom-out that reloads towers.
   */
  private float lastZoom = 0;

  /**
   * Also forms the tutorial sequence id in showTutorial.
   */
  static String TAG = "MapFragment";

  // Map overlays
  private TileOverlay towerOverlay;
  /**
   * OSM tile layer, present only while the "Open Street Maps" type is selected.
   */
  private TileOverlay osmOverlay;
  /**
   * Heat layer from the calculated path, replaced after each successful build.
   */
  private TileOverlay heatOverlay;

  // Selected map type
  private String mapType = "Map";

  // Coverage polygons drawn on the map
  private ArrayList<Polygon> coveragePolygons = null;

  /**
   * Created in onAttach and cancelled in onDetach.
   */
  private Timer refreshTimer;

  // Map clustering
  private ClusterManager clusterManager;

  /**
   * Mirror of the cluster items that drawSelectedTower searches, so every place that clears the
   * cluster also resets this list.
   */
  private ArrayList<CellSite> towerList = new ArrayList<>();

  /**
   * Line from the matched tower to the device, removed before each redraw.
   */
  private Polyline towerPolyline = null;
  /**
   * CDMA marker from the previous drawSelectedTower call, kept so it can be removed from both the
   * cluster and towerList.
   */
  private CellSite cdmaTower = null;

  /**
   * Draws each single tower as a custom bitmap label. The constructor reads clusterManager and the
   * global map, so it may only be created once both exist, as setupMap does.
   */
  private class TowerClusterRenderer extends DefaultClusterRenderer {

    public TowerClusterRenderer() {
      super(AppGlobals.appContext, AppGlobals.googleMap, clusterManager);
    }

    @Override
    public void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
      // Every item this fragment adds to the cluster manager is a CellSite, so the cast holds.
      drawMarker((CellSite) item, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
      // With map_should_cluster off, every group is drawn as single markers; otherwise the
      // library's default size rule decides.
      if(!AppGlobals.preferences.getBoolean("map_should_cluster", true))
        return false;

      return super.shouldRenderAsCluster(cluster);
    }

    // We use the drawMarker method for site-specific label rendering.
    protected void drawMarker(CellSite site, MarkerOptions markerOptions) {
      // Resources are unavailable once the fragment is detached, so in that case the marker
      // options are left unset.
      if(!MapFragment.this.isAdded()) return;
      boolean darkMode = AppGlobals.preferences.getBoolean("map_dark_mode", true);

      Bitmap bitmap;
      // Default shape;
      int fontHeight = MapFragment.this.getResources().getDimensionPixelSize(R.dimen.myFontSize);
      // For example, a font height of 30 px gives a circle diameter of 36 px, which is also the
      // text size set below.
      int circleDiameter = fontHeight + 6;

      Paint paint = new Paint();
      paint.setARGB(255, 255, 255, 255);
      paint.setAntiAlias(true);
      paint.setTextSize(circleDiameter);
      Typeface typeMedium = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
      paint.setTypeface(typeMedium);

      if(darkMode)
        paint.setColor(Color.WHITE);
      else
        paint.setColor(Color.BLACK);

      // Measure the label text.
      Rect rect = new Rect();
      paint.getTextBounds(site.title, 0, site.title.length(), rect);

      // Width is the text width plus three diameters: one diameter for the left margin and circle,
      // one for the gap, and one right pad. With fontHeight 30 and text 40 px wide, the bitmap is
      // 148 by 44.
      bitmap = Bitmap.createBitmap(rect.width() + circleDiameter * 3, fontHeight + 14, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint circlePaint = new Paint();
      circlePaint.setAntiAlias(true);
      circlePaint.setColor(Color.RED);
      // Integer division places the red dot at x = 36, y = 18 with radius 18 for diameter 36; the
      // green centre drawn for visible sites has radius 12.
      canvas.drawCircle(circleDiameter, circleDiameter / 2, circleDiameter / 2, circlePaint);

      if(site.visible) {
        circlePaint.setColor(Color.GREEN);
        canvas.drawCircle(circleDiameter, circleDiameter / 2, (circleDiameter / 3), circlePaint);
      }

      Paint backgroundPaint = new Paint();
      backgroundPaint.setARGB(100, 255, 255, 255);
      backgroundPaint.setAntiAlias(true);
      // The translucent label backing spans from x = 2 diameters to one diameter before the right
      // edge, and is drawn only in light mode where black text needs it.
      RectF backgroundRect = new RectF(circleDiameter * 2, 0, bitmap.getWidth() - circleDiameter, bitmap.getHeight());

      if(!darkMode)
        canvas.drawRect(backgroundRect, backgroundPaint);

      // Text starts after the dot and gap; its baseline is at y = one diameter, so the text sits
      // level with the dot.
      canvas.drawText(site.title, circleDiameter * 2, circleDiameter, paint);

      // onMarkerClick and onMarkerDragEnd parse the snippet back into a CellSite, so it must carry
      // what that constructor reads. The anchor puts the dot, not the label, on the tower
      // position.
      markerOptions
          .position(site.getPosition())
          .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
          .anchor(0.1f, 0.33f)
          .title(site.title)
          .snippet(site.getSnippet());

      // Dragging, which leads to a move proposal in onMarkerDragEnd, is offered only to accounts
      // with more than 2000 points.
      if(LoginManager.getInstance().points > 2000)
        markerOptions.draggable(true);
    }
  }

  /**
   * Builds server tile URLs for one fixed provider and band; the map requests a URL for each x, y
   * and zoom it needs.
   */
  private class TowerTileProvider extends UrlTileProvider {
    int mnc;
    int mcc;
    String rat;
    int band;
    private String baseUrl = AppUtils.getBaseUrl() + "api.teldetix.net/v6/getTile?";

    /**
     * The width and height are the tile size in pixels; updateTileOverlays passes 256 by 256.
     */
    public TowerTileProvider(int w, int h, int mcc, int mnc, String rat, int band) {
      super(w, h);
      this.mnc = mnc;
      this.mcc = mcc;
      this.rat = rat;
      this.band = band;
    }

    @Override
    public java.net.URL getTileUrl(int x, int y, int z) {
      try {
        // The band parameter comes from AppGlobals.selectedBand at construction, so a new provider
        // must be built for a band change to reach the tiles.
        return new java.net.URL(baseUrl + "MCC=" + mcc + "&MNC=" + mnc + "&RAT=" + rat + "&z=" + z + "&x=" + x + "&y=" + y + "&band=" + band);
      } catch (MalformedURLException melformedURL) {
        melformedURL.printStackTrace();
        return null;
      }
    }
  }

  /**
   * Applies provider, band, position and zoom from a link into the AppGlobals state. fromDeepLink
   * then keeps setupMap and onMyLocationChange from moving the camera elsewhere.
   */
  public void handleDeepLink(Uri data) {
    fromDeepLink = true;
    userMoving = false;
    // MCC and MNC are required: a missing parameter makes Integer.parseInt throw
    // NumberFormatException.
    AppGlobals.selectedMcc = Integer.parseInt(data.getQueryParameter("MCC"));
    AppGlobals.selectedMnc = Integer.parseInt(data.getQueryParameter("MNC"));
    AppGlobals.selectedNetworkType = data.getQueryParameter("type");
    String bands = data.getQueryParameter("showBand");
    // A band given here is read only when a new tower tile provider is built.
    if(bands != null)
      AppGlobals.selectedBand = Integer.parseInt(bands);
    String lat = data.getQueryParameter("latitude");
    Double latNow = null;
    if(lat != null)
      latNow = Double.parseDouble(lat);
    String lng = data.getQueryParameter("longitude");
    Double lngNow = null;
    if(lng != null)
      lngNow = Double.parseDouble(lng);
    // The position is taken only when both coordinates are present; otherwise any earlier
    // currentLatLng stays.
    if(latNow != null && lngNow != null)
      AppGlobals.currentLatLng = new LatLng(latNow, lngNow);
    String zoom = data.getQueryParameter("zoom");
    if(zoom != null)
      AppGlobals.defaultZoom = Integer.parseInt(zoom);

    // Refresh the map 2 seconds later, once it has had time to get ready
    if(AppGlobals.currentLatLng != null) {
      // Runs on the calling thread's looper; the refresh is forced so the 5-second throttle cannot
      // drop it.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          refreshMap(true, false);
        }
      }, 2000);
    }
  }

  /**
   * Throttles refreshes to one per 5 seconds, except that it always passes before the first fix.
   * For example, with the last request at t = 10000 ms, a call at 14000 returns false, while a
   * call at 15001 returns true and restamps.
   */
  private boolean shouldRefreshMap() {
    if(System.currentTimeMillis() > lastRequestMillis + 5000 || firstFix) {
      lastRequestMillis = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Keeps the cluster manager and towerList in step; the null check covers calls made before
   * setupMap.
   */
  private void clearTowers() {
    if(clusterManager != null)
      clusterManager.clearItems();
    towerList = new ArrayList<>();
  }

  /**
   * Removals are posted to the UI thread because the coverage callback may call this. The list
   * itself is not emptied here; loadTowerCoverage replaces it right after.
   */
  private void clearCoverage() {
    // clear any coverage polygons drawn on the map
    if(coveragePolygons != null && coveragePolygons.size() > 0) {
      for (final Polygon polygon : coveragePolygons) {
        AppGlobals.mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            polygon.remove();
          }
        });
      }
    }
  }

  /**
   * forceRefresh skips the 5-second throttle, and refreshTileProviders rebuilds the base map type
   * and tile overlays. The map style is reapplied on every call, even when the throttle then skips
   * the tower reload.
   */
  public void refreshMap(boolean forceRefresh, boolean refreshTileProviders) {

    if(AppGlobals.googleMap == null) return;

    if(AppGlobals.preferences.getBoolean("map_dark_mode", true)) {
      // Dark mode support;
      AppGlobals.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(AppGlobals.appContext, R.raw.dark_mode_map_style));
    } else {
      // Standard behavior mode support;
      AppGlobals.googleMap.setMapStyle(null);
    }

    if(forceRefresh || shouldRefreshMap()) {
      // The visible corners are captured here before either path runs; both the calculated-map
      // task and loadTowers read AppGlobals.visibleCorners rather than taking bounds as arguments.
      AppGlobals.visibleCorners = AppUtils.getVisibleRegionCorners(AppGlobals.googleMap);

      // Logged in and outside map-only mode, towers come from the local data store; every other
      // combination fetches from the server and uses the server tile overlay.
      if(AppGlobals.loggedIn && !AppGlobals.mapOnlyMode) {
        // show locally calculated towers instead of the tower tile overlay
        setupCalculatedMap(forceRefresh);
        if(refreshTileProviders) updateTileOverlays(true);
      } else {
        // retrieve towers from the server and use the tower tile overlay
        loadTowers(AppGlobals.selectedMcc, AppGlobals.selectedMnc, AppGlobals.selectedNetworkType);
        if(refreshTileProviders) updateTileOverlays(false);
      }

      // Redrawn so the exclusion circle survives style and overlay changes.
      if(AppGlobals.preferences.getBoolean("enable_geofencing", false))
        updateExclusionCircle();
    }
  }

  /**
   * Each value is committed through its own editor. The camera target is stored as strings, which
   * lets setupMap detect a missing saved position through the "BAD" default.
   */
  private void savePrefs() {
    SharedPreferences prefs = AppGlobals.preferences;
    if(prefs == null) return;
    // Saves the provider from ChangeProviderDialog's static fields, which onCreate loaded from
    // these same keys.
    prefs.edit().putInt("selectedMCC", ChangeProviderDialog.mcc).commit();
    prefs.edit().putInt("selectedMNC", ChangeProviderDialog.mnc).commit();
    prefs.edit().putString("selectedNET", ChangeProviderDialog.networkType).commit();
    if(AppGlobals.googleMap != null) {
      prefs.edit().putString("mapLat", String.valueOf(AppGlobals.googleMap.getCameraPosition().target.latitude)).commit();
      prefs.edit().putString("mapLng", String.valueOf(AppGlobals.googleMap.getCameraPosition().target.longitude)).commit();
      prefs.edit().putFloat("mapZoom", AppGlobals.googleMap.getCameraPosition().zoom).commit();
    }
  }

  /**
   * Allows at most one calculated reload per 10 seconds, forced or not. For example, with the last
   * run at 100 s, a call at 108 s logs and returns, and a call at 110 s starts a new task.
   */
  public void setupCalculatedMap(boolean showTowers) {
    if(((System.currentTimeMillis() - lastCalculatedMillis) / 1000d) < 10) { // 10 seconds between refresh
      Log.d(TAG, "Wait 10 secs...");
      return;
    }
    lastCalculatedMillis = System.currentTimeMillis();
    Log.d(TAG, "setupCalculatedMap(" + true + ")");
    // A running task is cancelled before the new one starts; an older task that has already
    // finished can still draw its own result.
    if(calcTask != null && calcTask.getStatus() == AsyncTask.Status.RUNNING) {
      Log.d(TAG, "Interrupting calculations");
      calcTask.cancel(true);
    }
    calcTask = new CalculatedMapTask();
    calcTask.execute(AppGlobals.selectedMcc, AppGlobals.selectedMnc, 1);
  }

  /**
   * Creates the cluster manager and renderer, hooks map listeners, centres the camera and selects
   * a provider, then refreshes. It must run before any tower path, because they all use
   * clusterManager.
   */
  private void setupMap(boolean refresh) {

    // Stamping the time makes shouldRefreshMap refuse non-forced refreshes for the next 5 seconds.
    lastRequestMillis = System.currentTimeMillis();

    // Setup clustering.
    clusterManager = new ClusterManager(AppGlobals.appContext, AppGlobals.googleMap);
    // When the camera settles, the cluster manager re-clusters markers for the new zoom.
    AppGlobals.googleMap.setOnCameraIdleListener(clusterManager);
    // The fragment replaces this hook a few lines down; the map keeps a single marker-click
    // listener, so taps reach onMarkerClick.
    AppGlobals.googleMap.setOnMarkerClickListener(clusterManager);
    clusterManager.setRenderer(new TowerClusterRenderer());

    // Initial map state setup;
    if(AppGlobals.googleMap != null) {
      // Hook the marker events to this fragment
      AppGlobals.googleMap.setOnMarkerClickListener(this);
      AppGlobals.googleMap.setOnMyLocationChangeListener(this);
      AppGlobals.googleMap.setOnMapClickListener(this);
      // A long press moves the geofence exclusion centre, but only when geofencing is enabled.
      AppGlobals.googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
          if (!AppGlobals.preferences.getBoolean("enable_geofencing", false)) {
            AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error),
                    AppGlobals.appContext.getString(R.string.geofencing_not_enabled), true, true);
            return;
          }
          // Stored as strings because updateExclusionCircle reads these keys with getString.
          AppGlobals.preferences.edit().putString("map_exclude_latitude", String.valueOf(latLng.latitude)).commit();
          AppGlobals.preferences.edit().putString("map_exclude_longitude", String.valueOf(latLng.longitude)).commit();
          updateExclusionCircle();
          // The geofence is removed and added again so the background service picks up the new
          // centre.
          if (AppGlobals.backgroundService != null) {
            AppGlobals.backgroundService.removeGeofence();
            AppGlobals.backgroundService.addGeofence();
          }
          AppUtils.showMessage("Info", AppGlobals.appContext.getString(R.string.geofencing_excluding), true, true);
        }
      });

      // Hook map interactions to this fragment
      AppGlobals.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
          // Every camera move redraws the selected-tower line and refreshes the global visible
          // corners that both tower paths read.
          CameraPosition cameraPosition = AppGlobals.googleMap.getCameraPosition();

          // Redraw the selected tower marker line
          drawSelectedTower();
          AppGlobals.visibleCorners = AppUtils.getVisibleRegionCorners(AppGlobals.googleMap);

          if (getUserVisibleHint()) {
            // A zoom-out counts as a change: with lastZoom 12 and a new zoom of 11, zoomChange is
            // true, while zooming in from 11 to 12 counts only if the target also moved.
            boolean zoomChange = (lastZoom > cameraPosition.zoom);
            lastZoom = cameraPosition.zoom;

            if (lastCameraPosition != null && !zoomChange) {
              float[] distance = new float[1];
              Location.distanceBetween(
                      lastCameraPosition.target.latitude,
                      lastCameraPosition.target.longitude,
                      cameraPosition.target.latitude,
                      cameraPosition.target.longitude,
                      distance
              );

              // A pan of more than 10 metres reloads towers.
              if (distance[0] > 10) {
                zoomChange = true;
              }
            }

            lastCameraPosition = cameraPosition;

            // After the first fix, every visible camera move forces a refresh; the throttles in
            // loadTowers and setupCalculatedMap limit the real work.
            if (getUserVisibleHint() && !firstFix) {
              zoomChange = true;
            }

            if (zoomChange) {
              refreshMap(true, false);
            }
          }
        }
      });

      // If we have permission, display the Location Blue dot.
      try {
        // Throws SecurityException without a location permission; the map then simply shows no
        // blue dot.
        AppGlobals.googleMap.setMyLocationEnabled(true);
      } catch (SecurityException secExcept) {
        secExcept.printStackTrace();
      }

      AppGlobals.googleMap.getUiSettings().setCompassEnabled(true);
      AppGlobals.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
      AppGlobals.googleMap.getUiSettings().setZoomControlsEnabled(true);

      // Map padding (cheap margin padding for map UI controls)
      AppGlobals.googleMap.setPadding(0, 100, 0, 100);

      // Info window taps do nothing.
      AppGlobals.googleMap.setOnInfoWindowClickListener(new NoOpMarkerListener());

      // Center the map on the saved position, or on the last known location
      if(AppGlobals.preferences != null && !AppGlobals.preferences.getString("mapLng", "BAD").equals("BAD")) {
        // A saved position wins over the device location. For example, mapLat "52.5", mapLng
        // "13.4" and mapZoom 11 centre there at zoom 11.
        double mapLat = Double.valueOf(AppGlobals.preferences.getString("mapLat", "0.0"));
        double mapLng = Double.valueOf(AppGlobals.preferences.getString("mapLng", "0.0"));
        float mapZoom = AppGlobals.preferences.getFloat("mapZoom", 7f);
        LatLng ll = new LatLng(mapLat, mapLng);
        // A deep link overrides the saved view with its own position and zoom.
        if(!fromDeepLink)
          AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, mapZoom));
        else {
          if(AppGlobals.currentLatLng != null)
            AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AppGlobals.currentLatLng, AppGlobals.defaultZoom));
        }
      } else {
        // With no saved position, falls back to the last known location from the best enabled
        // provider, accepting any accuracy.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);

        LocationManager lm = AppGlobals.locationManager;
        Location location = null;

        if (lm != null) {
          // getBestProvider can return null when no provider is enabled; getLastKnownLocation then
          // throws, the catch absorbs it, and the camera stays put.
          String provider = lm.getBestProvider(criteria, true);

          try {
            location = lm.getLastKnownLocation(provider);
          } catch (Exception e) {
            e.printStackTrace();
          }

          if (location != null && !fromDeepLink) {
            LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
            AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLng(coordinate));
          }

          if (fromDeepLink) {
            // Center the map on the desired
            if (AppGlobals.currentLatLng != null)
              AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AppGlobals.currentLatLng, AppGlobals.defaultZoom));
          }
        }
      }

      // onMapReady passes refresh = true, which skips this branch and makes the provider be
      // derived again from the registered cell.
      if(!refresh && AppGlobals.selectedMcc != 0 && AppGlobals.selectedMcc != -1) {
        // Refresh the map with the current provider.
        refreshMap(refresh, true);
        return;
      }

      // Select the provider of the first registered cell.
      if(AppGlobals.firstSimListener != null && !fromDeepLink) {
        // With no registered cell, setup ends here without a refresh; onResume and camera moves
        // refresh later.
        if(AppGlobals.firstSimListener.getRegisteredCells() == null || AppGlobals.firstSimListener.getRegisteredCells().size() == 0)
          return;

        CellRecord first = (CellRecord) AppGlobals.firstSimListener.getRegisteredCells().get(0);
        if(first == null)
          return;

        // Integer.MAX_VALUE, -1 and 0 are treated as an unknown MCC, in which case the provider
        // saved in preferences is used instead.
        if(first.mcc != Integer.MAX_VALUE && first.mcc != -1 && first.mcc != 0) {
          AppGlobals.selectedMcc = first.mcc;
          AppGlobals.selectedMnc = first.mnc;
          AppGlobals.selectedNetworkType = first.networkType;
        } else {
          if(AppGlobals.preferences != null) {
            AppGlobals.selectedMcc = AppGlobals.preferences.getInt("selectedMCC", 0);
            AppGlobals.selectedMnc = AppGlobals.preferences.getInt("selectedMNC", 0);
            AppGlobals.selectedNetworkType = AppGlobals.preferences.getString("selectedNET", "UMTS");
          }
        }
      }

      refreshMap(refresh, true);

    }
  }

  /**
   * Called from the timer thread, so the text is built and set inside a runnable on the UI thread.
   */
  private void updateInfoText() {
    if(infoText == null) return;
    if(AppGlobals.backgroundService != null && !AppGlobals.mapOnlyMode) {
      AppGlobals.mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          String text;
          String title = AppGlobals.backgroundService.title;
          // For example, title "LTE" with content "Cell 12 (strong)" gives two lines, while
          // content "Band 3" gives "LTE - Band 3" and empty content gives just "LTE".
          if(AppGlobals.backgroundService.contentText.contains("(")) {
            text = title + "\n" + AppGlobals.backgroundService.contentText;
          } else {
            text = title + (AppGlobals.backgroundService.contentText.equals("") == false &&
              !AppGlobals.backgroundService.contentText.contains("(") ? (" - " + AppGlobals.backgroundService.contentText) : "");
          }
          // Show the distance to the selected tower.
          if(distanceToTower > 0) {
            // For example, 1234.6 m shows as "(1235m)", or with use_imperial as 1234.6 × 3.28084 ≈
            // 4050.6, shown as "(4051ft)".
            if(!AppGlobals.preferences.getBoolean("use_imperial", false))
              text += " (" + Math.round(distanceToTower) + "m)";
            else
              text += " (" + Math.round(distanceToTower * 3.28084f) + "ft)";
          }
          if(AppGlobals.selectedOperatorName != null)
            text += "\n" + AppGlobals.appContext.getString(R.string.map_text_selectedprovider) + ": " + AppGlobals.selectedOperatorName;
          infoText.setText(text);
        }
      });
    }
  }

  // Tile overlays
  private void updateTileOverlays(boolean refreshTowers) {
    // Both overlays are removed first, so each call leaves at most one of each.
    if(towerOverlay != null) {
      towerOverlay.remove();
    }
    if(osmOverlay != null) {
      osmOverlay.remove();
    }

    // The names compared here must match mapTypeNames exactly; an unmatched name leaves the map
    // type unchanged.
    if(mapType.equals("Map")) {
      AppGlobals.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    } else if(mapType.equals("Satellite")) {
      AppGlobals.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    } else if(mapType.equals("Terrain")) {
      AppGlobals.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    } else if(mapType.equals("Hybrid")) {
      AppGlobals.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    if(mapType.equals("Open Street Maps")) {
      // MAP_TYPE_NONE hides the Google base map so only OSM tiles show.
      AppGlobals.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

      UrlTileProvider provider = new UrlTileProvider(256, 256) {
        @Override
        public URL getTileUrl(int x, int y, int z) {
          URL url = null;
          try {
            // OSM uses the zoom/x/y.png tile path order.
            url = new URL("https://tile.openstreetmap.org/" + z + "/" + x + "/" + y + ".png");
          } catch (MalformedURLException ex) {
            return null;
          }
          try {
            URLConnection u = url.openConnection();
            u.setRequestProperty("User-Agent", AppUtils.getUserAgent());
          } catch (IOException ex) {
            ex.printStackTrace();
          }
          return url;
        }
      };
      TileOverlayOptions tileOverlay = new TileOverlayOptions();
      tileOverlay.tileProvider(provider);
      osmOverlay = AppGlobals.googleMap.addTileOverlay(tileOverlay);
    }

    // Only the server path (refreshTowers false) gets a new tower tile overlay; the calculated
    // path ends with none because the old one was removed above.
    if (!refreshTowers) {
      // Add the tower tile overlay
        towerOverlay = AppGlobals.googleMap.addTileOverlay(
                new TileOverlayOptions().tileProvider(new TowerTileProvider(256, 256, AppGlobals.selectedMcc, AppGlobals.selectedMnc, AppGlobals.selectedNetworkType, AppGlobals.selectedBand)));
    }
  }

  /**
   * The latest server tower request, kept so a newer call can cancel it.
   */
  private JsonObjectRequest towerRequest = null;
  /**
   * Band names seen in the last server response, offered by FilterDialogFragment.
   */
  private HashSet<String> bandLabels = null;
  /**
   * Band numbers picked in the filter dialog, with 0 standing for "Unknown"; null means no band
   * filter. Within this class, only loadTowers reads it.
   */
  public ArrayList<Integer> selectedBands = null;

  /**
   * Set by handleDeepLink; it stops setupMap and onMyLocationChange from moving the camera away
   * from the linked position.
   */
  public boolean fromDeepLink = false;

  /**
   * True after the my-location button is tapped and false after any map touch; it decides whether
   * location changes move the camera.
   */
  private boolean userMoving = false;

  /**
   * Loads the towers in the visible area from the server.
   * @param mcc
   * @param mnc
   * @param network
   */
  private void loadTowers(final int mcc, final int mnc, String network) {
    // Requests are spaced at least 500 ms apart, or 7 s while the camera follows the user. For
    // example, with the last request at t = 1000 ms and userMoving false, a call at 1400 returns
    // while one at 1501 proceeds.
    int minInterval = userMoving ? 7000 : 500;
    if(System.currentTimeMillis() <= lastTowerRequestMillis + minInterval)
      return;
    lastTowerRequestMillis = System.currentTimeMillis();

    if(!AppGlobals.preferences.getBoolean("display_towers", true))
      return;

    // Uses the corners last stored by refreshMap or onCameraMove, not the bounds at response time.
    double[][] bounds = AppGlobals.visibleCorners;
    String urlToLoad = AppUtils.getBaseUrl()
            + "api.teldetix.net/v6/getTowers?MCC="
            + mcc
            + "&MNC="
            + mnc
            + "&RAT="
            + network
            + "&boundsNELatitude="
            + bounds[2][0]
            + "&boundsNELongitude="
            + bounds[2][1]
            + "&boundsSWLatitude="
            + bounds[0][0]
            + "&boundsSWLongitude="
            + bounds[0][1];

    // Only the latest request matters
    if(towerRequest != null)
      towerRequest.cancel();

    // Volley delivers both listeners on the main thread, so the map and cluster can be changed
    // directly.
    towerRequest = new JsonObjectRequest(Request.Method.GET, urlToLoad, null,
            new Response.Listener<JSONObject>() {
              public void onResponse(JSONObject response) {
                if (AppGlobals.googleMap == null)
                  return;

                // The map is emptied before the status is checked, so a non-OK response leaves no
                // towers.
                clearTowers();
                towerList = new ArrayList<>();
                // Band labels are rebuilt from this response alone, so the filter dialog lists
                // only bands in the current area.
                bandLabels = new HashSet<>();
                bandLabels.add("Unknown");

                try {
                  Gson gson = new Gson();
                  JSONResponse res = gson.fromJson(response.toString(), JSONResponse.class);
                  if (!res.statusCode.equals(JSONResponse.StatusCode.OKAY))
                    return;

                  // Gson parses untyped JSON into lists and LinkedTreeMap objects, with every
                  // number as a Double.
                  ArrayList jsonSites = (ArrayList) res.responseJSON;
                  if (jsonSites == null || AppGlobals.googleMap == null)
                    return;

                  int shownTowers = 0;
                  for (int i = 0; i < jsonSites.size(); i++) {
                    try {
                      LinkedTreeMap jsonSite = (LinkedTreeMap) jsonSites.get(i);
                      // Entries without a site ID, or whose ID equals "0", are skipped.
                      if (!jsonSite.containsKey("siteID") || jsonSite.get("siteID").equals("0"))
                        continue;
                      // A null selectedNetworkType or the value "ANY" lets every RAT through;
                      // otherwise the RAT must match exactly.
                      if (AppGlobals.selectedNetworkType != null && !AppGlobals.selectedNetworkType.equals(jsonSite.get("RAT"))
                              && !AppGlobals.selectedNetworkType.equals("ANY"))
                        continue;
                      // Sites flagged not visible are shown only when show_low_accuracy is on.
                      if (!(AppGlobals.preferences != null && AppGlobals.preferences.getBoolean("show_low_accuracy", false))
                              && !(Boolean) jsonSite.get("visible"))
                        continue;

                      CellSite site = new CellSite(mcc, mnc, gson.toJson(jsonSite));
                      // Labels are gathered before the band filter, so bands of hidden sites still
                      // appear in the dialog.
                      for (Object band : site.bandNumbers) {
                        int bandNumber = (Integer) band;
                        bandLabels.add("Band " + bandNumber);
                      }

                      // Hide towers that have none of the selected bands
                      boolean filtered = false;
                      // A site passes if it has any selected band. A non-null empty selection
                      // hides every site.
                      if (selectedBands != null) {
                        filtered = true;
                        for (Integer band : selectedBands) {
                          if (site.bandNumbers.contains(band))
                            filtered = false;
                        }
                      }
                      if (filtered)
                        continue;

                      // shownTowers counts every site that passes the filters, but only the first
                      // 100 get markers; later ones still contribute band labels.
                      if (shownTowers++ < 100) {
                        String siteName = AppGlobals.showHexValues ? AppUtils.toHex8(site.siteId) : Integer.toString(site.siteId);
                        // Cast to Double because Gson stores every JSON number as a Double.
                        double lat = (Double) jsonSite.get("latitude");
                        double lng = (Double) jsonSite.get("longitude");
                        addTowerMarker(siteName, jsonSite.toString(), new LatLng(lat, lng), site);
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                      e.printStackTrace();
                    }
                  }

                  // Draws the collected items and redraws the selected-tower line from the new
                  // list.
                  clusterManager.cluster();
                  drawSelectedTower();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }, new Response.ErrorListener() {
      // Errors, including those from cancelled requests reported by Volley, are shown to the user.
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        AppUtils.showMessage("Error", "Error downloading towers: " + error.toString(), false, true);
      }
    });
    AppGlobals.requestQueue.add(towerRequest);
  }

  /**
   * Installed in setupMap so info window taps have no effect.
   */
  public class NoOpMarkerListener implements GoogleMap.OnInfoWindowClickListener {

    @Override
    public void onInfoWindowClick(Marker marker) {
    }
  }

  /**
   * Returns true at most once per 15 seconds and restamps when it does.
   */
  private boolean canUpdateLocation() {
    // Allow at most one camera update from location changes every 15 seconds.
    if(System.currentTimeMillis() > lastLocationUpdateMillis + 15000) {
      lastLocationUpdateMillis = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Stores the map globally before setupMap, because setupMap and every callback read it from
   * AppGlobals.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {

    // Fail-safe for map Errors
    if(googleMap == null)
      return;

    // The map reference is global; other classes and every callback in this fragment read it from
    // AppGlobals.
    AppGlobals.googleMap = googleMap;

    // Lets onMarkerDragEnd receive the drop of a draggable tower marker.
    googleMap.setOnMarkerDragListener(this);

    // refresh = true makes setupMap derive the provider from the registered cell before
    // refreshing.
    setupMap(true);

    if(AppGlobals.preferences.getBoolean("enable_geofencing", false))
      updateExclusionCircle();

    AppGlobals.googleMap.setOnMyLocationButtonClickListener(this);
  }

  /**
   * Bottom sheet for the last tapped tower.
   */
  private TowerInfoSheet towerSheet = null;

  /**
   * Fetches coverage polygons for one site and draws them over the map, replacing the previous
   * set.
   */
  public void loadTowerCoverage(CellSite site) {
    String urlToLoad = AppUtils.getBaseUrl()
            + "api.teldetix.net/v6/getTowerCoverage?MCC="
            + site.mcc
            + "&MNC="
            + site.mnc
            + "&Region="
            + site.lac
            + "&Site="
            + site.siteId
            + "&RAT="
            + site.rat;
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlToLoad, null,
            new Response.Listener<JSONObject>() {
              public void onResponse(JSONObject response) {
                try {
                  JSONResponse res = (new Gson()).fromJson(response.toString(), JSONResponse.class);
                  if (!res.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
                    if (res.statusCode.equals(JSONResponse.StatusCode.NEED_RECAPTCHA)) {
                      AppUtils.onRecaptchaNeeded();
                    }
                    return;
                  }
                  // The response maps each key to a list of [latitude, longitude] pairs, each list
                  // forming one polygon.
                  final LinkedTreeMap coverage = (LinkedTreeMap)res.responseJSON;

                  clearCoverage();

                  // new coverage data loaded, create new coverage polygons array
                  coveragePolygons = new ArrayList<>();

                  for(Map.Entry entry : (Set<Map.Entry>) coverage.entrySet()) {
                    final PolygonOptions polygon = new PolygonOptions();
                    // Each pair is read as index 0 = latitude, index 1 = longitude.
                    for(ArrayList<Double> coords : (ArrayList<ArrayList<Double>>)entry.getValue()) {
                      polygon.add(new LatLng(coords.get(0), coords.get(1)));
                    }
                    polygon.strokeWidth(5f);

                    // Polygons are added on the UI thread, so coveragePolygons fills up after this
                    // loop ends.
                    AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          Polygon newPolygon = AppGlobals.googleMap.addPolygon(polygon);

                          newPolygon.setZIndex(99f);

                          // random translucent fill color
                          Random rnd = new Random();
                          // Alpha 70 of 255 gives about 27% opacity, so overlapping polygons stay
                          // readable.
                          newPolygon.setFillColor(Color.argb(70, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));

                          coveragePolygons.add(newPolygon);

                        } catch(Exception e) {
                          e.printStackTrace();
                        }
                      }
                    });
                  }

                } catch (Exception e) {
                  e.printStackTrace();
                  AppUtils.showMessage("Error", "Error downloading coverage, reason: " + e.toString(), false, true);
                }
              }
            }, new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        AppUtils.showMessage("Error", AppGlobals.appContext.getString(R.string.text_network_error) + error.getMessage(), false, true);
      }
    });
    AppGlobals.requestQueue.add(request);
  }

  @Override
  public boolean onMarkerClick(final Marker marker) {

    // The site is rebuilt from the marker snippet and tagged with the globally selected MCC and
    // MNC.
    CellSite site = new CellSite(AppGlobals.selectedMcc, AppGlobals.selectedMnc, marker.getSnippet());

    // A marker whose snippet holds no RAT returns false, which lets the map apply its default
    // marker-click behaviour.
    if(site.rat == null) {
      return false;
    }

    // Add a modal popup which includes information about the tower
    towerSheet = new TowerInfoSheet();
    towerSheet.setTower(site);
    towerSheet.show(getActivity().getSupportFragmentManager(), "bottom sheet");

    // Coverage is fetched only for logged-out users.
    if(!AppGlobals.loggedIn) loadTowerCoverage(site);

    return true;
  }

  @Override
  public void onMarkerDragEnd(final Marker marker) {
    // Asks for confirmation before proposing the new position; declining sends nothing, and the
    // code does not move the marker back.
    new AlertDialog.Builder(AppGlobals.nativeMapFragment.getContext())
            .setMessage(R.string.activity_map_confirm_tower_move)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Retrieve the arguments and execute the Override
                CellSite site = new CellSite(AppGlobals.selectedMcc, AppGlobals.selectedMnc, marker.getSnippet());
                // Sends the dropped marker position as the site's proposed coordinates.
                AppUtils.sendOverrideData(site.mcc, site.mnc, site.lac, null, site.siteId, site.rat, marker.getPosition().latitude, marker.getPosition().longitude);
              }}).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_info).show();
  }

  /**
   * Metres from the device to the matched tower, set by drawSelectedTower and shown by
   * updateInfoText; 0 hides the distance.
   */
  private double distanceToTower = 0;

  /**
   * Adds the site to the cluster and to towerList; markers appear after the caller's cluster(). A
   * detached fragment skips it, because the renderer needs resources.
   */
  public void addTowerMarker(String siteName, String markerData, LatLng coordinate, CellSite site) {
    if(!isAdded()) return;

    clusterManager.addItem(site);
    towerList.add(site);
  }

  /**
   * Draws a line from the tower serving the registered cell to the device position and records the
   * distance, then places a CDMA marker if the cell reports one.
   */
  public void drawSelectedTower() {
    if(AppGlobals.mapOnlyMode)
      return;

    CellRecord selected = null;
    if(AppGlobals.firstSimListener != null && AppGlobals.firstSimListener.getRegisteredCells() != null
            && AppGlobals.firstSimListener.getRegisteredCells().size() != 0) {
        try {
          for (int i = 0; i < AppGlobals.firstSimListener.getRegisteredCells().size(); i++) {
            CellRecord r = (CellRecord) AppGlobals.firstSimListener.getRegisteredCells().get(i);
            if (r == null) continue;

            // Cells match on MNC and network type; if several match, the last one in the list
            // wins.
            if (AppGlobals.selectedMnc == r.mnc && r.networkType.equals(AppGlobals.selectedNetworkType)) {
              selected = r;
            }
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
    }
    else
      return;

    if(selected == null) {
      return;
    }

    if(towerPolyline != null)
      towerPolyline.remove();

    // Refresh tower polylines.
    try {
      distanceToTower = 0d;
      for(CellSite tower : towerList) {
        // A line needs a known device location and a tower that matches the cell with the same
        // RAT.
        if(AppGlobals.lastLocation != null && AppUtils.matchesCell(tower, selected) && tower.rat != null && selected.networkType != null) {
          if(tower.rat.equals(selected.networkType)) {
            LatLng latLng = new LatLng(AppGlobals.lastLocation.getLatitude(), AppGlobals.lastLocation.getLongitude());
            towerPolyline = AppGlobals.googleMap.addPolyline(new PolylineOptions()
                    .add(tower.position)
                    .add(latLng)
                    .zIndex(5f)
                    .width(5)
            );
            towerPolyline.setZIndex(99f);
            if(AppGlobals.preferences.getBoolean("map_dark_mode", true))
              towerPolyline.setColor(Color.WHITE);
            // computeDistanceBetween returns metres along the sphere.
            distanceToTower = SphericalUtil.computeDistanceBetween(latLng, tower.getPosition());
          }
        }
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    // Show the CDMA tower location if the cell reports one.
    if(selected.getExtras() != null && selected.getExtras().containsKey("CDMALat") && selected.getExtras().containsKey("CDMALong")) {
      try {
        double lat = Double.valueOf((String)selected.getExtras().get("CDMALat"));
        double lng = Double.valueOf((String)selected.getExtras().get("CDMALong"));
        // The marker of the previous call is replaced, so each fix leaves one CDMA marker
        if (cdmaTower != null) {
          clusterManager.removeItem(cdmaTower);
          towerList.remove(cdmaTower);
        }
        // The marker gets the selected cell's identity so it clusters and renders like any other
        // site.
        cdmaTower = new CellSite(new LatLng(lat, lng), "CDMA Tower location", null, selected.mcc, selected.mnc, selected.lac, (int) selected.cid, "CDMA", true);
        addTowerMarker("CDMA Tower location", null, new LatLng(lat, lng), cdmaTower);
        // Re-clusters at once because this runs outside the tower loaders.
        clusterManager.cluster();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    // Towers are cleared when display is off, because both loaders then return without touching
    // the map.
    super.onResume();
    if(AppGlobals.googleMap == null)
      return;
    if(!AppGlobals.preferences.getBoolean("display_towers", true))
      clearTowers();
    refreshMap(true, false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Persists provider and camera on every save, pause and destroy, so setupMap can restore them.
    savePrefs();
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    savePrefs();
    super.onPause();
  }

  @Override
  public void onMyLocationChange(Location location) {
    drawSelectedTower();
    if(!canUpdateLocation()) return;
    // Reads as (preferences present and userMoving) or firstFix, so the first fix always moves the
    // camera.
    if(AppGlobals.preferences != null && userMoving || firstFix) {
      if(AppGlobals.googleMap != null && !fromDeepLink) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        AppGlobals.googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        if(firstFix) {
          // The first fix also zooms to 15 and clears firstFix; with a deep link neither happens,
          // so firstFix stays true.
          AppGlobals.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
          firstFix = false;
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    savePrefs();
    super.onDestroy();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.text_map);
    } catch(Exception ex) {

    }

    // Update info text every 5 seconds.
    refreshTimer = new Timer();
    // The timer ticks every 5 seconds from the moment of attach; updateInfoText does nothing until
    // the info text view exists, outside map-only mode.
    refreshTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        updateInfoText();
      }
    }, 0, 5000);
  }

  @Override
  public void onDetach() {
    // Stops the timer so updateInfoText no longer runs once the fragment is detached.
    refreshTimer.cancel();
    super.onDetach();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.activity_main, menu);
    // Registers the fragment's view for a context menu.
    registerForContextMenu(getView());
  }

  /**
   * Makes location changes move the camera again; returning false keeps the map's own recentring.
   */
  @Override
  public boolean onMyLocationButtonClick() {
    userMoving = true;
    return false;
  }

  @Override
  public void onMarkerDragStart(Marker marker) {
  }

  @Override
  public void onMarkerDrag(Marker marker) {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
    setHasOptionsMenu(true);

    AppGlobals.nativeMapFragment = this;
    getMapAsync(this);

    if(AppGlobals.preferences != null) {
      mapType = AppGlobals.preferences.getString("MapType", "Map");
    }
    if(AppGlobals.preferences != null) {
      // -1 marks that no provider has been saved yet, which in map-only mode opens the provider
      // picker.
      ChangeProviderDialog.mcc = AppGlobals.preferences.getInt("selectedMCC", -1);
      ChangeProviderDialog.mnc = AppGlobals.preferences.getInt("selectedMNC", -1);
      ChangeProviderDialog.networkType = AppGlobals.preferences.getString("selectedNET", "UMTS");
    }

    // Prompt the user for a provider to set the preferences
    if(AppGlobals.mapOnlyMode && ChangeProviderDialog.mcc == -1)
      showProviderPicker();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == placeRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        Place place = PlaceAutocomplete.getPlace(AppGlobals.appContext, data);
        if(place != null) {
          AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 15f));
        }
      } else if (resultCode == 2) {
        PlaceAutocomplete.getStatus(AppGlobals.appContext, data);
      }
    }
  }

  @Override
  public void onMapClick(LatLng location) {
    String reverseUrl = AppUtils.getBaseUrl() + "api.teldetix.net/v6/getCountryFromLatLng?latitude=" + location.latitude + "&longitude=" + location.longitude;

    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, reverseUrl, null, new Response.Listener<JSONObject>() {
      public void onResponse(JSONObject response) {
        Gson gson;
        try {
          gson = new Gson();
          JSONResponse res = gson.fromJson(response.toString(), JSONResponse.class);
          if (!res.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
            if (res.statusCode.equals(JSONResponse.StatusCode.NEED_RECAPTCHA)) {
              AppUtils.onRecaptchaNeeded();
            }
            return;
          }
          // Set the country;
          LinkedTreeMap countryResponse = (LinkedTreeMap)res.responseJSON;
          if (countryResponse.size() > 0) {
            // Gson gives the ID as a Double; rounding turns, for example, 262.0 into 262, which is
            // then compared with the MCC.
            int countryID = (int) Math.round((double) countryResponse.get("CountryID"));

            if (AppGlobals.selectedMcc != countryID) {
              // Open the changeProvider;

              ChangeProviderDialog.mcc = countryID;

              // Set country provider.
              showProviderPicker();
            }
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.text_network_error) + error.getMessage(), false, true);
      }
    });
    AppGlobals.requestQueue.add(request);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The home button goes straight to the superclass.
      return super.onOptionsItemSelected(item);
    }
    if (item.getItemId() == R.id.menu_changeProvider) {
      showProviderPicker();
    } else if (item.getItemId() == R.id.ChangeMapType) {
      // Shows Map type dialog;
      showMapTypeDialog();
    } else  if (item.getItemId() == R.id.OpenMapInbrowser) {
      openInBrowser();
    } else if (item.getItemId() == R.id.MapFilterbands) {
      showFilterDialog();
    } else if (item.getItemId() == R.id.MapFilterTower) {
      showSearchDialog();
    }
    return super.onOptionsItemSelected(item);
  }

  private void showProviderPicker() {
    // The picker is shown in the activity's fragment manager.
    new ChangeProviderDialog().show(getActivity().getSupportFragmentManager(), "bottom sheet");
  }

  private void showSearchDialog() {
    // Opens a popup to enter a site
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    alert.setTitle(R.string.menu_text_search);
    alert.setMessage(R.string.filter_tower_description);

    // Set an EditText view to get user input
    final EditText input = new EditText(getActivity());
    input.setSingleLine();
    input.setHint(R.string.filter_tower_hint);
    alert.setView(input);

    alert.setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // The entered text is sent unchanged as the site ID for the selected provider.
        String value = input.getText().toString();
        // search for tower
        MapFragment.this.searchSite(AppGlobals.selectedMcc, AppGlobals.selectedMnc, AppGlobals.selectedNetworkType, value);
      }
    });

    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
      }
    });

    alert.show();
  }

  private void showFilterDialog() {
    // Shown through the parent fragment manager.
    DialogFragment newFragment = FilterDialogFragment.newInstance(R.string.menu_text_filters);
    newFragment.show(getParentFragmentManager(), "dialog");
  }

  /**
   * Static so it can be recreated by the framework; it reaches the map fragment through
   * AppGlobals.nativeMapFragment.
   */
  public static class FilterDialogFragment extends DialogFragment {

    ArrayList selectedFilters;

    public static FilterDialogFragment newInstance(int title) {
      FilterDialogFragment frag = new FilterDialogFragment();

      Bundle args = new Bundle();
      args.putInt("title", title);
      frag.setArguments(args);

      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction

      final CharSequence[] items;

      // Sort bandLabels Alphabetically
      List<String> labels = new ArrayList(AppGlobals.nativeMapFragment.bandLabels);
      // Sorted as strings, for example "Band 1", "Band 20", "Band 3", "Unknown", so an item's
      // index refers to this sorted order.
      Collections.sort(labels);

      items = labels.toArray(new CharSequence[labels.size()]);

      // init/clear selections
      selectedFilters = new ArrayList<>();

      // No items start checked, so each opening of the dialog builds a fresh selection.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.menu_text_filters)
          .setMultiChoiceItems(items, null,
              new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                  // Checked item indexes are stored; removal casts to Integer so the value is
                  // removed rather than the element at that position.
                  if (isChecked) {
                    // If the user checked the item, add it to the selected items
                    selectedFilters.add(which);
                  } else if (selectedFilters.contains(which)) {
                    // Else, if the item is already in the array, remove it
                    selectedFilters.remove((Integer)which);
                  }
                }
              })
              // Set the action buttons
              .setPositiveButton(R.string.text_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // User clicked OK, so save the selectedFilters results
                  ArrayList<Integer> values = new ArrayList<>();
                  for (Object filter : selectedFilters) {
                    int i = (Integer)filter;
                    // Indexes beyond the items are skipped.
                    if(i >= items.length) continue;
                    // parse string as int
                    String name = items[i].toString();
                    try {
                      // "Unknown" becomes band 0, and "Band 20" becomes 20 from the text after the
                      // first space.
                      Integer value = 0;
                      if(!name.equals("Unknown"))
                        value = Integer.valueOf(name.substring(name.indexOf(" ") + 1));
                      values.add(value);
                    } catch (Exception ex) {
                      ex.printStackTrace();
                    }
                  }
                  // Resets the global band to 0 and rebuilds the tile overlays with the new
                  // filter.
                  AppGlobals.nativeMapFragment.selectedBands = new ArrayList<>(values);
                  AppGlobals.selectedBand = 0;
                  AppGlobals.nativeMapFragment.refreshMap(true, true);
                }
              })
              .setNegativeButton(R.string.text_clear, new DialogInterface.OnClickListener() {
                // Clear removes the filter entirely, so all bands show again.
                public void onClick(DialogInterface dialog, int id) {
                  // User clicked Clear, so remove any active filters
                  AppGlobals.nativeMapFragment.selectedBands = null;
                  AppGlobals.selectedBand = 0;
                  AppGlobals.nativeMapFragment.refreshMap(true, true);
                }
              });

      // Create the AlertDialog object and return it
      return builder.create();
    }
  }

  /**
   * Persists the picked type under "MapType" and rebuilds the overlays.
   */
  private void showMapTypeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.select_map_type)
            .setItems(mapTypeNames, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The chosen name must match one of the names checked in updateTileOverlays.
                if (which != -1 && mapTypeNames[which] != null) {
                  mapType = String.valueOf(mapTypeNames[which]);

                  // onCreate reads this key back on the next start.
                  AppGlobals.preferences.edit().putString("MapType", mapType).commit();

                  refreshMap(true, true);
                }
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Opens the web map at the current camera with the same provider.
   */
  public void openInBrowser() {
    String url = AppUtils.getBaseUrl()
            + "www.teldetix.net/map?MCC="
            + AppGlobals.selectedMcc
            + "&MNC="
            + AppGlobals.selectedMnc
            + "&type="
            + AppGlobals.selectedNetworkType
            + "&latitude="
            + AppGlobals.googleMap.getCameraPosition().target.latitude
            + "&longitude="
            + AppGlobals.googleMap.getCameraPosition().target.longitude
            + "&zoom="
            + AppGlobals.googleMap.getCameraPosition().zoom;

    // For example, [3, 20] becomes "3,20".
    if(selectedBands != null) {
      // we need a comma-separated list of integers instead of square brackets wrapping the set
      url += "&bands=" + selectedBands.toString().replace("[", "").replace("]", "").replace(" ", "");
    }

    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /**
   * Order sets the dialog order; the strings must equal those compared in updateTileOverlays.
   */
  final CharSequence[] mapTypeNames = {
          "Map",
          "Satellite",
          "Terrain",
          "Hybrid",
          "Open Street Maps"
  };

  /**
   * Root view returned by onCreateView, wrapping the map view.
   */
  private MapTouchLayout touchLayout;

  /**
   * Sees every touch before the map does, so any touch stops the camera from following location.
   */
  private class MapTouchLayout extends FrameLayout {
    public MapTouchLayout(Context context) {
      super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

      // touching the map stops the camera from following location updates
      userMoving = false;

      // The event is not consumed, so the map still receives it.
      return super.onInterceptTouchEvent(ev);
    }
  }

  /**
   * Builds a one-step tutorial pointing at the change-provider menu item.
   */
  private void showTutorial() {
    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(AppGlobals.mainActivity, "TUTORIAL_" + TAG);

    ShowcaseConfig config = new ShowcaseConfig();
    config.setDelay(1000L);
    sequence.setConfig(config);

    // If the menu item view is not found, the sequence starts with no items.
    if(getActivity().findViewById(R.id.menu_changeProvider) != null)
      sequence.addSequenceItem(new MaterialShowcaseView.Builder(AppGlobals.mainActivity)
            .setTarget(getActivity().findViewById(R.id.menu_changeProvider))
            .setDismissText(AppGlobals.appContext.getString(R.string.text_ok))
            .setContentText(AppGlobals.appContext.getString(R.string.tutorial_change_provider))
            .setDismissOnTouch(true)
            .build());

    sequence.start();

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final MapFragment instance = this;

    new Handler().postDelayed(new Runnable() {
      public void run() {
        try {
          instance.showTutorial();
        } catch(Exception ex) {
          ex.printStackTrace();
        }

      }
    }, 1000);
  }

  /**
   * Wraps the map view in MapTouchLayout and, outside map-only mode, adds the info bar to the
   * map's frame.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Create the Google Map
    FrameLayout v = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
    // The wrapper is the returned root view, so its touch hook sees all map input.
    touchLayout = new MapTouchLayout(this.getActivity());
    touchLayout.addView(v);
    // The info bar exists only outside map-only mode, so updateInfoText's null check also guards
    // map-only mode.
    if(AppGlobals.mapOnlyMode == false) {
      infoText = new TextView(container.getContext());
      infoText.setText("");
      infoText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
      infoText.setGravity(Gravity.CENTER);
      infoText.setBackgroundColor(Color.BLACK);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
      infoText.setLayoutParams(params);
      v.addView(infoText);
    }

    return touchLayout;
  }

  private Circle exclusionCircle;

  /**
   * Replaces the previous exclusion circle with one built from the stored centre and radius.
   */
  private void updateExclusionCircle() {
    // show a geofence exclusion circle on the map
    if(exclusionCircle != null)
      exclusionCircle.remove();

    // With no stored centre the circle sits at 0,0; the radius is in metres and defaults to 300.
    double lat = Double.valueOf(AppGlobals.preferences.getString("map_exclude_latitude", "0.0"));
    double lng = Double.valueOf(AppGlobals.preferences.getString("map_exclude_longitude", "0.0"));
    float radius = Float.valueOf(AppGlobals.preferences.getString("map_exclude_radius", "300"));

    CircleOptions circleOptions = new CircleOptions();
    circleOptions
        .strokeWidth(3.0f)
        .strokeColor(0xffff00ff)
        .center(new LatLng(lat, lng))
        .radius(radius);

    // Needs the global map, so it must run after onMapReady.
    exclusionCircle = AppGlobals.googleMap.addCircle(circleOptions);
  }

  /**
   * Looks up a site by ID for the given provider and moves the camera to the first match.
   */
  public void searchSite(final int MCC, final int MNC, final String RAT, String SiteID) {
    // The site ID is URL-encoded because it comes from free text.
    String urlToLoad = AppUtils.getBaseUrl()
        + "api.teldetix.net/v6/getSite?MCC="
        + MCC
        + "&MNC="
        + MNC
        + "&Site="
        + Uri.encode(SiteID)
        + "&RAT="
        + RAT;
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlToLoad, null,
        new Response.Listener<JSONObject>() {
          public void onResponse(JSONObject response) {
            try {
              JSONResponse res = (new Gson()).fromJson(response.toString(), JSONResponse.class);
              if (!res.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
                if (res.statusCode.equals(JSONResponse.StatusCode.NEED_RECAPTCHA)) {
                  AppUtils.onRecaptchaNeeded();
                }
                return;
              }
              List<LinkedTreeMap> jsonSites = (ArrayList<LinkedTreeMap>)res.responseJSON;

              // An empty result shows a "not found" message.
              if (jsonSites.size() <= 0) {
                AppUtils.showMessage("Error", getString(R.string.menu_text_tower_not_found), false, true);
                return;
              }
              LinkedTreeMap jsonSite = (LinkedTreeMap)jsonSites.get(0);
              double lat = (double)jsonSite.get("latitude");
              double lng = (double)jsonSite.get("longitude");
              // A coordinate equal to zero is treated as an unknown position, and the camera stays
              // put.
              if (lat != 0d && lng != 0d) {
                LatLng latLng = new LatLng(lat, lng);
                AppGlobals.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.text_network_error) + error.getMessage(), false, true);
      }
    });
    AppGlobals.requestQueue.add(request);

  }

}
