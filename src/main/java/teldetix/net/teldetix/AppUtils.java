/*
 * Static helpers for the app: they format and classify cell ids, bands and signal values, call the
 * remote API, tint icons, show messages and shut the app down. Each network helper builds a query
 * URL from getBaseUrl plus a host path and parameters, queues a Volley JsonObjectRequest on
 * AppGlobals.requestQueue, parses the reply with Gson into JSONResponse and branches on its status
 * code. fetchEstimatedBand shares bandCache and lastBandRequestTime and writes its results into a
 * CellRecord through applyBandInfo, while submitCaptcha is gated by captchaPending. Many helpers
 * read AppGlobals, so fields such as mainActivity, appContext, requestQueue and cookieManager must
 * be set before the helpers that use them run.
 */
package teldetix.net.teldetix;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.cells.CellRecord;
import app.cells.CellSite;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UploadManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.VisibleRegion;

import androidx.core.app.ActivityCompat;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import com.google.gson.internal.LinkedTreeMap;

/**
 * Declared abstract and holding only static members and nested types, so callers use it through
 * the class name and never create an instance.
 */
public abstract class AppUtils {

    /**
     * Maps a full getEstimatedBand request URL to the BandInfo parsed from a successful reply.
     * Because the URL already encodes MCC, MNC, RAT, region, site and sector, equal cells share
     * one entry and a repeat lookup needs no request.
     */
    static HashMap bandCache = new HashMap();
    /**
     * Set to true by isPlayServicesAvailable when the availability check returns a non-success
     * code. It stays false when the check throws.
     */
    static boolean gmsUnavailable;
    /**
     * Wall-clock milliseconds of the last getEstimatedBand request sent, used to space uncached
     * requests at least five seconds apart.
     */
    static long lastBandRequestTime = 0;
    /**
     * True while a CAPTCHA submission is in flight. Both of its Volley listeners clear it, so it
     * blocks only overlapping submissions.
     */
    static boolean captchaPending = false;

    /**
     * True when earfcn falls inside any of nine inclusive ranges. For example 9700 is inside the
     * first range and gives true, while 9800 lies between the first two ranges and gives false.
     * The ranges 69466–70315 and 70316–70365 touch, so together they cover 69466–70365 without a
     * gap.
     */
    public static boolean isUnlicensedEarfcn(int earfcn) {
        if ((earfcn >= 9660 && earfcn <= 9769) || (earfcn >= 9920 && earfcn <= 10359)
                || (earfcn >= 67336 && earfcn <= 67535) || (earfcn >= 67836 && earfcn <= 68335)
                || (earfcn >= 69466  && earfcn <= 70315) || (earfcn >= 70316  && earfcn <= 70365)
                || (earfcn >= 255144 && earfcn <= 255644) || (earfcn >= 260894 && earfcn <= 262143)
                || (earfcn >= 46790 && earfcn <= 54539)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // getRunningServices is deprecated, hence the suppression. The match compares fully
        // qualified class names, so a service of another class with the same simple name does not
        // count.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    public static void applyBandInfo(CellRecord record, BandInfo bandInfo) {
        // A band number or width of 0 or -1 counts as unset and writes nothing, so a default
        // BandInfo leaves the record untouched. An asterisk is appended when the matching
        // Estimated flag is false, e.g. band 66 with bandNumberEstimated false becomes "66*" under
        // both ESTIMATED_BAND and INFO_BAND_NUMBER.
        if (bandInfo.bandNumber != 0 && bandInfo.bandNumber != -1) {
            record.putExtra("ESTIMATED_BAND", (bandInfo.bandNumber) + (bandInfo.bandNumberEstimated ? "" : "*"));
            record.putExtra("INFO_BAND_NUMBER", (bandInfo.bandNumber) + (bandInfo.bandNumberEstimated ? "" : "*"));
        }
        if (bandInfo.bandWidth != 0 && bandInfo.bandWidth != -1) {
            record.putExtra("ESTIMATED_BANDWIDTH", (bandInfo.bandWidth) + (bandInfo.bandWidthEstimated ? "" : "*"));
        }

    }

    /**
     * Starts the web map bridge's CAPTCHA flow, which hands the client's token to submitCaptcha.
     */
    public static void onRecaptchaNeeded() {
        // Any exception from the bridge call, including a NullPointerException while
        // webAppInterface is still null, is printed and swallowed, so the caller's response
        // handler continues normally.
        try {
            AppGlobals.webAppInterface.ShowCaptchaDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties two separate stores: the java.net cookie store that getSessionHash and getSessionId
     * read, and the WebView cookie jar. flush writes the WebView removal to persistent storage at
     * once instead of at some later point.
     */
    public static void clearCookies() {
        CookieManager cookieManager = AppGlobals.cookieManager;
        if (cookieManager != null && cookieManager.getCookieStore() != null) {
            AppGlobals.cookieManager.getCookieStore().removeAll();
        }
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        android.webkit.CookieManager.getInstance().flush();
    }

    /**
     * Runs the command without a shell and returns only the first line of its standard output. The
     * result is null when the process prints nothing, and "" when starting or reading throws an
     * IOException. The process is destroyed after that first line, so later output is discarded.
     */
    public static String execCommand(String command) {
        String output = "";
        try {
            Process proc = Runtime.getRuntime().exec(command);

            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            output = reader.readLine();

            proc.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return output;
    }

    public static void updateGpsIcon(ImageView gpsButton) {
        // Red GPS-off icon when the GPS provider is disabled. Otherwise a fix counts as good when
        // it has an accuracy below AppGlobals.maxFixAccuracy, and a good fix shows green when
        // isFreshFix accepts it and red when it does not. With no fix or a poor fix the icon is
        // yellow.
        if (!isGpsEnabled(AppGlobals.appContext))
            AppUtils.setTintedIcon(R.drawable.ic_gps_off_white_24dp, gpsButton, Color.RED);
        else if (AppGlobals.lastLocation != null && AppGlobals.lastLocation.hasAccuracy() && AppGlobals.lastLocation.getAccuracy() < AppGlobals.maxFixAccuracy) {
            if (!BackgroundService.isFreshFix(AppGlobals.lastLocation))
                AppUtils.setTintedIcon(R.drawable.ic_gps_fixed_white_24dp, gpsButton, Color.RED);
            else
                AppUtils.setTintedIcon(R.drawable.ic_gps_fixed_white_24dp, gpsButton, Color.GREEN);
        } else
            AppUtils.setTintedIcon(R.drawable.ic_gps_fixed_white_24dp, gpsButton, Color.YELLOW);
    }

    public static void showAboutDialog(Context context) {
        // The about text always starts with the version. The appended license text is skipped if a
        // NoClassDefFoundError escapes the try block, and the dialog is shown either way.
        String aboutStr = "SignalAtlas " + AppGlobals.versionName + "\nwww.signalatlas.example\n\nAll data provided from a remote server source is copyright SignalAtlas";

        try {
            String licenses = "";
            licenses += "\n\n";
            licenses += "MaterialShowcaseView\n\n";
            licenses += "Copyright 2015 Alex Sample\n\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                    "you may not use this file except in compliance with the License.\n" +
                    "You may obtain a copy of the License at\n\n" +
                    "   http://www.apache.org/licenses/LICENSE-2.0\n\n" +
                    "Unless required by applicable law or agreed to in writing, software\n" +
                    "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                    "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                    "See the License for the specific language governing permissions and\n" +
                    "limitations under the License.";

            licenses += "\n\n";
            licenses += "Volley\n\n";
            licenses += "Copyright (C) 2011 The Android Open Source Project\n\n" +
                    "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                    "you may not use this file except in compliance with the License.\n" +
                    "You may obtain a copy of the License at\n\n" +
                    "     http://www.apache.org/licenses/LICENSE-2.0\n\n" +
                    "Unless required by applicable law or agreed to in writing, software\n" +
                    "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                    "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                    "See the License for the specific language governing permissions and\n" +
                    "limitations under the License.";

            licenses += "For Google Play Services licenses, visit Settings > Google > Open Source on any device running Google Play services";

            if (licenses != null)
                aboutStr += "\n\n\n" + licenses;
        } catch (NoClassDefFoundError e) {
            // the dialog is still shown, just without the license texts
        }

        new AlertDialog.Builder(context)
            .setTitle(R.string.preferences_about)
            .setMessage(aboutStr)
            .setPositiveButton(R.string.text_ok, null)
            .show();
    }

    public static void showMessage(final String title, final String message, final boolean error, boolean blocking) {
        // A blocking message is dropped entirely while AppGlobals.suppressErrors is set, while a
        // non-blocking message ignores that flag.
        if (blocking && AppGlobals.suppressErrors) return;
        if (AppGlobals.mainActivity != null) {
            // showMessageDialog is posted through runOnUiThread, so this method can be called from
            // background threads and from Volley callbacks.
            AppGlobals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppGlobals.mainActivity.showMessageDialog(title, message, error);
                }
            });
        } else if (AppGlobals.appContext != null) {
            // Without an activity, only the message goes to a short toast: the title and the error
            // flag are dropped. With neither an activity nor a context, nothing is shown.
            Toast.makeText(AppGlobals.appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void submitCaptcha(String id) {
        // The flag is set before the request is queued, so a second call made before either
        // listener runs returns at once without sending.
        if (captchaPending) return;
        captchaPending = true;
        // getBaseUrl supplies only the scheme, and id is appended to the code query parameter
        // exactly as given.
        String url = getBaseUrl() + "api.teldetix.net/v6/recaptcha?channel=android&code=" + id;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
            new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response) {
                    captchaPending = false;
                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        JSONResponse jsonResponse = gson.fromJson(response.toString(), JSONResponse.class);

                        // A status other than OKAY shows a failure message and, when the web map
                        // fragment exists, calls resetDialogs on it. A parse failure or a missing
                        // status lands in the catch below and reports the exception text instead.
                        if (jsonResponse.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
                            showMessage("Info", "CAPTCHA Successful", false, false);
                        } else {
                            showMessage("Info", "CAPTCHA Failed", false, false);
                            if (AppGlobals.webMapFragment != null)
                                AppGlobals.webMapFragment.resetDialogs();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage("Error", "CAPTCHA failed, reason: " + e.toString(), false, false);
                    }
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only the pending flag is cleared here; a transport error shows no message to
                    // the user.
                    captchaPending = false;
                }
            });
        AppGlobals.requestQueue.add(postRequest);
        
    }

    /**
     * Sends no cell id, so the request carries the Site parameter, together with -1.0 for both
     * coordinates.
     */
    public static void sendOverrideUnknownLocation(Integer MCC, Integer MNC, Integer Region, Integer SiteID, String RAT) {
        sendOverrideData(MCC, MNC, Region, null, SiteID, RAT, -1d, -1d);
    }

    /**
     * Like sendOverrideUnknownLocation, but with 0.0 for both coordinates.
     */
    public static void sendOverrideZeroLocation(Integer mcc, Integer mnc, Integer region, Integer siteId, String rat) {
        sendOverrideData(mcc, mnc, region, null, siteId, rat, 0d, 0d);
    }

    /**
     * Values are concatenated with their string forms. For example MCC 310, MNC 260, region 5, no
     * cell id, site 100, RAT "LTE" and coordinates -1.0 give the query
     * "MCC=310&MNC=260&Region=5&Site=100&RAT=LTE&Latitude=-1.0&Longitude=-1.0".
     */
    public static void sendOverrideData(Integer mcc, Integer mnc, Integer region, Integer cellId, Integer siteId, String rat, Double latitude, Double longitude) {
        String url = AppUtils.getBaseUrl() + "api.teldetix.net/v6/overrideData?" +
                "MCC=" + mcc +
                "&MNC=" + mnc +
                "&Region=" + region;
                // CellID and Site are mutually exclusive: a non-null cellId wins and siteId is
                // then left out of the URL.
                if (cellId != null)
                    url += "&CellID=" + cellId;
                else
                    url += "&Site=" + siteId;
                url +=
                "&RAT=" + (rat) +
                "&Latitude=" + latitude +
                "&Longitude=" + longitude +
                "";

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        JSONResponse jsonResponse = gson.fromJson(response.toString(), JSONResponse.class);
                        // Four outcomes: OKAY shows the ok string, ERROR shows the error string
                        // with the reply's data, NEED_RECAPTCHA starts the CAPTCHA flow, and any
                        // other status shows the failed string.
                        if (jsonResponse.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
                            AppUtils.showMessage(null, AppGlobals.appContext.getString(R.string.text_ok), true, false);
                        } else if (jsonResponse.statusCode.equals(JSONResponse.StatusCode.ERROR)) {
                            AppUtils.showMessage(null, AppGlobals.appContext.getString(R.string.text_error) + ":" + jsonResponse.getResponseData(), true, false);
                        } else if (jsonResponse.statusCode.equals(JSONResponse.StatusCode.NEED_RECAPTCHA)) {
                            // NEED_RECAPTCHA starts the CAPTCHA flow instead of a message.
                            AppUtils.onRecaptchaNeeded();
                        } else {
                            AppUtils.showMessage(null, AppGlobals.appContext.getString(R.string.text_failed), false, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showMessage(null, AppGlobals.appContext.getString(R.string.text_error) + ":" + e.getMessage(), true, false);
                    }
                    
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures such as timeouts or HTTP errors arrive here, not in
                    // onResponse, and show the error string with the Volley message.
                    AppUtils.showMessage(null, AppGlobals.appContext.getString(R.string.text_error) + ":" + error.getMessage(), true, false);
                }
            });
        AppGlobals.requestQueue.add(postRequest);
    }

    public static boolean isPlayServicesAvailable() {
        try {
            // 0 is ConnectionResult.SUCCESS. Any other code marks gmsUnavailable and falls through
            // to return false.
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppGlobals.appContext) == 0)
                return true;
            if (!gmsUnavailable)
                gmsUnavailable = true;
        } catch (ExceptionInInitializerError | Exception | NoClassDefFoundError e) {
        }
        return false;
    }

    /**
     * Compresses the whole input as a single gzip member held in memory. An IOException from write
     * propagates to the caller.
     */
    public static byte[] gzipCompress(byte[] input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(input);
        } finally {
            // close finishes the deflater and writes the gzip trailer into bos. Reading bos before
            // close would give incomplete output, which is why toByteArray comes after the finally
            // block. An exception from close itself is ignored.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException ignore) {
                }
            }
        }
        return bos.toByteArray();
    }

    public static long[] splitCellId(long id, int bits, int netBits) {
        // Splits a cell id into the node part (top netBits of a bits-wide id) and the local part
        // (the remaining low bits). For example, LTE (28, 20) shifts by 8 and masks with 0xFF, so
        // 25600513 gives [100002, 1]. NR (36, 24) shifts by 12 and masks with 4095, so 4096005
        // gives [1000, 5]. Both parts are longs, so a 32-bit node id stays positive.
        return new long[]{id >> (bits - netBits), id & ((1L << (bits - netBits)) - 1)};
    }

    // the number of bits holding the gNB id depends on the operator
    public static String formatNodeId(long cellId, String rat, int mcc, int mnc) {
        // For NR the split width comes from the MCC and MNC pair. Listed pairs use node widths of
        // 22, 24, 26, 27, 28 or 32 bits; any other pair with MCC 302 uses 22, and everything else
        // defaults to 24. The generic MCC 302 test sits after the exact pairs, so it catches only
        // what they miss.
        if ("NR".equals(rat)) {
            long[] parts;
            if (mcc == 310 && mnc == 260) {
                parts = splitCellId(cellId, 36, 24);
            } else if (mcc == 311 && mnc == 480) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 313 && mnc == 340) {
                parts = splitCellId(cellId, 36, 32);
            } else if (mcc == 310 && mnc == 410 || mcc == 313 && mnc == 100) {
                parts = splitCellId(cellId, 36, 26);
            } else if (mcc == 208 && mnc == 1) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 204 && mnc == 16) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 208 && mnc == 15) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 208 && mnc == 10) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 208 && mnc == 20) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 214 && mnc == 3) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 214 && mnc == 7) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 228 && mnc == 3) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 262 && mnc == 1) {
                parts = splitCellId(cellId, 36, 28);
            } else if (mcc == 262 && mnc == 2) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 262 && mnc == 3) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 248 && mnc == 1) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 248 && mnc == 2) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 244 && mnc == 5) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 244 && mnc == 36) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 234 && mnc == 10) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 234 && mnc == 15) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 234 && mnc == 20) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 234 && mnc == 30) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 244 && (mnc == 12 || mnc == 91)) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 247 && mnc == 1) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 250 && mnc == 1) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 268 && mnc == 1) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 268 && mnc == 3) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 268 && mnc == 6) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 505 && mnc == 1) {
                parts = splitCellId(cellId, 36, 28);
            } else if (mcc == 520 && mnc == 3) {
                parts = splitCellId(cellId, 36, 22);
            } else if (mcc == 724 && mnc == 10) {
                parts = splitCellId(cellId, 36, 26);
            } else if (mcc == 724 && mnc == 11) {
                parts = splitCellId(cellId, 36, 26);
            } else if (mcc == 724 && mnc == 5) {
                parts = splitCellId(cellId, 36, 27);
            } else if (mcc == 724 && mnc == 6) {
                parts = splitCellId(cellId, 36, 26);
            } else if (mcc == 724 && mnc == 23) {
                parts = splitCellId(cellId, 36, 26);
            } else if (mcc == 724 && mnc == 3) {
                parts = splitCellId(cellId, 36, 28);
            } else if (mcc == 724 && mnc == 2) {
                parts = splitCellId(cellId, 36, 27);
            } else if (mcc == 724 && mnc == 77) {
                parts = splitCellId(cellId, 36, 27);
            } else if (mcc == 724 && mnc == 4) {
                parts = splitCellId(cellId, 36, 27);
            } else if (mcc == 302) {
                // With 22 node bits the local part takes the low 14 bits. For example cellId
                // 16384007 (1000 × 16384 + 7) with MCC 302 formats as "gNB 1000:7".
                parts = splitCellId(cellId, 36, 22);
            } else {
                parts = splitCellId(cellId, 36, 24);
            }
            return "gNB " + parts[0] + ":" + parts[1];
        }
        if ("LTE".equals(rat)) {
            // LTE always uses a 28-bit id with a 20-bit node part, whatever the operator. For
            // example 1280003 (5000 × 256 + 3) formats as "eNB 5000:3".
            long[] parts = splitCellId(cellId, 28, 20);
            return "eNB " + parts[0] + ":" + parts[1];
        }
        // Any RAT other than "NR" or "LTE", including null, yields null.
        return null;
    }

    public static void fetchEstimatedBand(final CellRecord record, int mcc, int mnc, String rat, long cellId, int region) {
        // Only LTE cells are looked up. rat must not be null, since equals is called on it.
        if (!rat.equals("LTE")) return;
        // The id is narrowed to int before splitting. For example 1280003 gives SiteID 5000
        // (1280003 >> 8) and Sector 3 (1280003 & 0xFF).
        int cellId_int = (int) cellId;
        String url = AppUtils.getBaseUrl() + "api.teldetix.net/v6/getEstimatedBand?" +
                "MCC=" + mcc +
                "&MNC=" + mnc +
                "&RAT=" + rat +
                "&Region=" + region +
                "&SiteID=" + ((cellId_int) >> 8) +
                "&Sector=" + (cellId_int & 0xFF);

        // A cached answer is applied at once and skips the time gate, so only uncached cells are
        // throttled.
        if (bandCache.containsKey(url)) {
            applyBandInfo(record, (BandInfo) bandCache.get(url));
            return;
        }

        // Integer division truncates to whole seconds: 4999 ms since the last request gives 4 and
        // the call is dropped, while 5000 ms gives 5 and the request goes out. A dropped call
        // sends nothing and caches nothing, so a later call for the same cell tries again.
        if (((System.currentTimeMillis() - lastBandRequestTime) / 1000) < 5) {
            System.err.println("requests too close!");
            return;
        }
        // The timestamp is recorded before sending, so a failed or slow request still holds the
        // five-second gate.
        lastBandRequestTime = System.currentTimeMillis();

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            JSONResponse jsonResponse = gson.fromJson(response.toString(), JSONResponse.class);
                            if (jsonResponse.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
                                // Gson maps untyped JSON objects to LinkedTreeMap and JSON numbers
                                // to Double, hence the Double cast followed by intValue. A missing
                                // key leaves the field at 0, which applyBandInfo treats as unset.
                                LinkedTreeMap json = (LinkedTreeMap) jsonResponse.responseJSON;
                                BandInfo bandInfo = new BandInfo();

                                if (json.containsKey("bandNumber")) bandInfo.bandNumber = ((Double) json.get("bandNumber")).intValue();
                                // Both flags are set to false for every server answer, so
                                // applyBandInfo marks every server-supplied value with an
                                // asterisk.
                                bandInfo.bandNumberEstimated = false;
                                if (json.containsKey("bandWidth")) bandInfo.bandWidth = ((Double) json.get("bandWidth")).intValue();
                                bandInfo.bandWidthEstimated = false;

                                // Only OKAY replies are cached. Other statuses, parse exceptions
                                // and transport errors leave no entry, so the cell is asked for
                                // again on a later call.
                                bandCache.put(url, bandInfo);

                                // The record is updated asynchronously, after fetchEstimatedBand
                                // has already returned.
                                applyBandInfo(record, bandInfo);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        AppGlobals.requestQueue.add(postRequest);
    }

    /**
     * Maps a record extra key to its display label. The map is frozen after the static block, and
     * getFieldDescription returns the key itself for keys missing here.
     */
    private static final Map descriptions;
    static {
        Map aMap = new HashMap();
        aMap.put("LTE_RSRP", "LTE Reference Signal Received Power");
        aMap.put("LTE_RSRQ", "LTE Reference Signal Received Quality");
        aMap.put("LTE_SNR", "LTE Signal to Noise Ratio");
        aMap.put("LTE_CQI", "LTE Channel Quality Indicator");
		aMap.put("LTE_CQI_IDX", "LTE CQI Index");
        aMap.put("LTE_TA_CALCULATED", "LTE Timing Advance");
        aMap.put("LTE_SS", "LTE Receive Signal Strength");
        aMap.put("LTE_CI", "LTE Cell Identity");
        aMap.put("LTE_TAC", "Tracking Area Code");
        aMap.put("LTE_PCI", "LTE Physical Cell Identity");
        aMap.put("LTE_DL_BW", "Downlink Bandwidth");
        aMap.put("LTE_BAND", "LTE Band");
        aMap.put("LTE_CGI", "LTE Cell Global Identity");
        aMap.put("LTE_NID1", "LTE Physical Layer Cell Identity Group");
        aMap.put("LTE_NID2", "LTE Physical Layer Identity");
        aMap.put("LTE_MIMO", "LTE MIMO");
        aMap.put("LTE_CA_ADD_EARFCN", "LTE CA EARFCN");
        aMap.put("LTE_CA_ADD_BW", "LTE CA Bandwidth");
        aMap.put("LTE_CA_ADD_PCI", "LTE CA PCI");
        aMap.put("LTE_CA_ADD2_EARFCN", "LTE CA 2 EARFCN");
        aMap.put("LTE_CA_ADD2_BW", "LTE CA 2 Bandwidth");
        aMap.put("LTE_CA_ADD2_PCI", "LTE CA 2 PCI");
        aMap.put("LTE_DC", "5G Dual Connectivity");
		aMap.put("LTE_AGGREGATION_ROLE", "Aggregation Role");
        aMap.put("NR_ENDC_CONNECTED", "5G ENDC Connected");
        aMap.put("NR_STATUS", "5G Status");
        aMap.put("NR_AVAILABLE", "5G Available (SIB2 ULI)");
        aMap.put("NR_ENDC_AVAILABLE", "5G ENDC Available (SIB2 plmn-InfoList-r15)");
        aMap.put("NR_BEARER_STATUS", "5G Bearer Status");
        aMap.put("NR_DCNR_STATUS", "5G DCNR Status");
        aMap.put("NR_DCNR_RESTRICTED", "5G DCNR Restricted (EPS feature)");
        aMap.put("NR_UPPER_LAYER_INDICATOR", "5G Available Indicator");
        aMap.put("NR_STATUS", "5G Status");
        aMap.put("NR_STATE", "5G State");
        aMap.put("NR_SS_RSRP", "NR SS RSRP");
        aMap.put("NR_SS_RSRQ", "NR SS RSRQ");
        aMap.put("NR_SS_SINR", "NR SS SINR");
        aMap.put("NR_SSB_RSRP", "NR SSB RSRP");
        aMap.put("NR_SSB_RSRQ", "NR SSB RSRQ");
        aMap.put("NR_SSB_SINR", "NR SSB SINR");
        aMap.put("NR_CSI_RSRP", "NR CSI RSRP");
        aMap.put("NR_CSI_RSRQ", "NR CSI RSRQ");
        aMap.put("NR_CSI_SINR", "NR CSI SINR");
        aMap.put("NR_PCI", "NR PCI");
        aMap.put("NR_NCI", "NR NCI");
        aMap.put("NR_FREQUENCY_RANGE", "NR Frequency Range");
        aMap.put("RIL_REPORTED_BAND", "RIL Reported Band");
        aMap.put("RIL_REPORTED_BANDWIDTHS", "RIL Reported Bandwidths");
        aMap.put("RIL_NTN_AVAILABLE", "NTN (satellite) Available");
        aMap.put("EVDO_ECIO", "EVDO Ec/Io");
        aMap.put("EVDO_SNR", "EVDO Signal to Noise Ratio");
        aMap.put("CDMA_ECIO", "CDMA Ec/Io");
        aMap.put("CDMA_RSSI", "CDMA Receive Signal Strength");
        aMap.put("EVDO_RSSI", "EVDO Receive Signal Strength");
        aMap.put("UMTS_PSC", "UMTS Primary Scrambling Code");
        aMap.put("UMTS_BER", "UMTS Bit Error Rate");
        aMap.put("UMTS_ECIO", "UMTS Ec/Io");
        aMap.put("UMTS_BAND", "UMTS Band");
        aMap.put("UMTS_CI", "UMTS Cell Identity");
        aMap.put("UMTS_RNCID", "UMTS RNC-ID");
        aMap.put("UMTS_RSCP", "UMTS  Received Signal Code Power");
        aMap.put("GSM_BER", "GSM Bit Error Rate");
        aMap.put("GSM_BSIC", "GSM BSIC");
        aMap.put("GSM_TA", "GSM Timing Advance");
		aMap.put("ril_timestamp", "Data Source Delay");
		aMap.put("ril_timestamp_type", "Data Source");
		aMap.put("ARFCN", "(EA/UA/A)RFCN");
		aMap.put("BID", "BID");
		aMap.put("NID", "NID");
		aMap.put("SID", "SID");
		aMap.put("CDMALat", "Tower Latitude");
		aMap.put("CDMALong", "Tower Longitude");
		aMap.put("CDMABand", "Band Class");
		aMap.put("RADIO_COUNT", "Radios");
		aMap.put("ESTIMATED_BAND", "Band");
		aMap.put("ESTIMATED_BANDWIDTH", "Bandwidth");
		aMap.put("ASU", "ASU");
        aMap.put("INFO_DOWNLINK_FREQUENCY", "RX Frequency");
        aMap.put("INFO_UPLINK_FREQUENCY", "TX Frequency");
        aMap.put("INFO_BAND_NAME", "Band Name");
        aMap.put("INFO_BAND_NUMBER", "Band Number");
        aMap.put("INFO_BAND_DUPLEXING", "Duplexing");
        aMap.put("INFO_MODULATION_ENCODING", "Modulation Encoding");
        aMap.put("CURRENT_SPEED_DOWNLINK_MBPS", "Downlink Throughput");
        aMap.put("CURRENT_SPEED_UPLINK_MBPS", "Uplink Throughput");
        descriptions = Collections.unmodifiableMap(aMap);
    }

    /**
     * Maps a record extra key to the unit shown next to its value, with "" for unitless fields.
     * Its key set differs from descriptions in both directions, e.g. GSM_BAND has a unit entry but
     * no label, and LTE_CGI has a label but no unit entry.
     */
    private static final Map units;
    static {
        Map aMap = new HashMap();
        aMap.put("LTE_RSRP", "dBm");
        aMap.put("LTE_RSRQ", "dB");
        aMap.put("LTE_SNR", "dB");
        aMap.put("LTE_CQI", "");
		aMap.put("LTE_CQI_IDX", "");
        aMap.put("LTE_TA_CALCULATED", "m");
        aMap.put("LTE_SS", "dBm");
        aMap.put("LTE_CI", "");
        aMap.put("LTE_TAC", "");
        aMap.put("LTE_PCI", "");
        aMap.put("LTE_DL_BW", "MHz");
        aMap.put("LTE_BAND", "");
        aMap.put("LTE_NID1", "");
        aMap.put("LTE_NID2", "");
        aMap.put("LTE_MIMO", "");
		aMap.put("LTE_AGGREGATION_ROLE", "");
        aMap.put("LTE_CA_ADD_EARFCN", "");
        aMap.put("LTE_CA_ADD_BW", "MHz");
        aMap.put("LTE_CA_ADD_PCI", "");
        aMap.put("LTE_CA_ADD2_EARFCN", "");
        aMap.put("LTE_CA_ADD2_BW", "MHz");
        aMap.put("LTE_CA_ADD2_PCI", "");
        aMap.put("LTE_DC", "");
        aMap.put("NR_ENDC_CONNECTED", "");
        aMap.put("NR_STATUS", "");
        aMap.put("NR_STATE", "");
        aMap.put("NR_AVAILABLE", "");
        aMap.put("NR_ENDC_AVAILABLE", "");
        aMap.put("NR_BEARER_STATUS", "");
        aMap.put("NR_DCNR_STATUS", "");
        aMap.put("NR_DCNR_RESTRICTED", "");
        aMap.put("NR_UPPER_LAYER_INDICATOR", "");
        aMap.put("NR_STATUS", "");
        aMap.put("NR_SS_RSRP", "dBm");
        aMap.put("NR_SS_RSRQ", "dB");
        aMap.put("NR_SS_SINR", "dB");
        aMap.put("NR_SSB_RSRP", "dBm");
        aMap.put("NR_SSB_RSRQ", "dB");
        aMap.put("NR_SSB_SINR", "dB");
        aMap.put("NR_CSI_RSRP", "dBm");
        aMap.put("NR_CSI_RSRQ", "dB");
        aMap.put("NR_CSI_SINR", "dB");
        aMap.put("NR_PCI", "");
        aMap.put("NR_NCI", "");
        aMap.put("NR_FREQUENCY_RANGE", "");
        aMap.put("RIL_REPORTED_BAND", "");
        aMap.put("RIL_REPORTED_BANDWIDTHS", "MHz");
        aMap.put("RIL_NTN_AVAILABLE", "");
        aMap.put("EVDO_ECIO", "dB");
        aMap.put("EVDO_SNR", "dB");
        aMap.put("CDMA_ECIO", "dB");
        aMap.put("CDMA_RSSI", "dBm");
        aMap.put("EVDO_RSSI", "dBm");
        aMap.put("UMTS_PSC", "");
        aMap.put("UMTS_ECIO", "");
        aMap.put("UMTS_BER", "");
        aMap.put("UMTS_BAND", "");
        aMap.put("UMTS_CI", "");
        aMap.put("UMTS_RSCP", "dBm");
        aMap.put("GSM_BER", "");
        aMap.put("GSM_BSIC", "");
        aMap.put("GSM_BAND", "");
        aMap.put("GSM_TA", "m");
        aMap.put("ril_timestamp", "s");
        aMap.put("ril_timestamp_type", "");
		aMap.put("ARFCN", "");
		aMap.put("BID", "");
		aMap.put("NID", "");
		aMap.put("SID", "");
		aMap.put("CDMALat", "");
		aMap.put("CDMALong", "");
		aMap.put("CDMABand", "");
		aMap.put("RADIO_COUNT", "");
		aMap.put("ESTIMATED_BAND", "");
		aMap.put("ESTIMATED_BANDWIDTH", "MHz");
		aMap.put("ASU", "");
        aMap.put("INFO_DOWNLINK_FREQUENCY", "MHz");
        aMap.put("INFO_UPLINK_FREQUENCY", "MHz");
        aMap.put("INFO_BAND_NAME", "");
        aMap.put("INFO_BAND_NUMBER", "");
        aMap.put("INFO_BAND_DUPLEXING", "");
        aMap.put("INFO_MODULATION_ENCODING", "");
        aMap.put("CURRENT_SPEED_DOWNLINK_MBPS", "Mbps");
        aMap.put("CURRENT_SPEED_UPLINK_MBPS", "Mbps");
        units = Collections.unmodifiableMap(aMap);
    }

    public static String getFieldUnit(String key) {
        // A key without a unit entry has no unit.
        return units.containsKey(key) ? (String) units.get(key) : "";
    }

    /**
     * Unknown keys come back unchanged, e.g. "GSM_BAND" is shown as "GSM_BAND" because only the
     * units map lists it.
     */
    public static String getFieldDescription(String key) {
        return descriptions.containsKey(key) ? (String) descriptions.get(key) : key;
    }

    public static double roundTo(double value, int places) {
        // Negative places are rejected. new BigDecimal(double) uses the exact binary value, so
        // half-up rounding applies to that value, e.g. roundTo(1.5, 0) = 2.0.
        if (places < 0) throw new IllegalArgumentException();

        // The literal 2.675 is stored as slightly less than 2.675, so roundTo(2.675, 2) gives 2.67
        // rather than 2.68.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static void requestPermission(String permission) {
        // Uses request code 1 for every permission. The result goes to the main activity's
        // onRequestPermissionsResult, and mainActivity must not be null.
        AppGlobals.mainActivity.requestPermissions(new String[]{permission}, 1);
    }

    /**
     * Returns the last index whose item contains searchString as a substring, since the loop never
     * breaks. With no match it returns 0, which cannot be told apart from a match at index 0.
     * Every item must be a String for the cast to succeed.
     */
    public static int findSpinnerPosition(Spinner spinner, String searchString) {
        int position = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((String) spinner.getItemAtPosition(i)).contains(searchString)) {
                position = i;
            }
        }
        return position;
    }

    /**
     * Shutdown order: the request queue is stopped and cleared first so no callbacks fire during
     * teardown. Upload and record settings are then persisted while the service still exists.
     * Readers and recording are stopped next, and the service is stopped only when not in
     * map-only mode.
     * Finally, activities are finished and the process exits.
     */
    public static void shutdownApp() {
        if (AppGlobals.requestQueue != null)
            try {
                AppGlobals.requestQueue.stop();
                // The filter accepts every request, so all queued and in-flight requests are
                // cancelled and their listeners are not called.
                AppGlobals.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (AppGlobals.backgroundService != null && AppGlobals.backgroundService.notificationManager != null) {
            AppGlobals.backgroundService.notificationManager.cancelAll();
        }

        if (AppGlobals.backgroundService != null) {
            AppGlobals.backgroundService.removeGeofence();
            // commit writes synchronously, unlike apply, so both flags are stored before
            // System.exit ends the process below.
            AppGlobals.preferences.edit().putBoolean("upload_enabled", AppGlobals.backgroundService.isUploadEnabled()).commit();
            AppGlobals.preferences.edit().putBoolean("should_record_data", AppGlobals.backgroundEnabled).commit();
        }

        // Detaching observers keeps upload progress from calling back into components that are
        // being torn down.
        if (UploadManager.getInstance() != null)
            UploadManager.getInstance().deleteObservers();

        if (AppGlobals.cellDataStore != null) {
            AppGlobals.cellDataStore.cancelPurge();
        }

        if (AppGlobals.firstSimListener != null && AppGlobals.firstSimListener.ftmReader != null) {
            AppGlobals.firstSimListener.ftmReader.stop();
        }

        if (AppGlobals.firstSimListener != null && AppGlobals.firstSimListener.qualcommReader != null) {
            AppGlobals.firstSimListener.qualcommReader.stopReader();
        }

        if (AppGlobals.backgroundService != null) {
            AppGlobals.backgroundService.stopRecording();
        }

        // In map-only mode the background service is left alone, so only the activities are
        // finished and the process exits.
        if (AppGlobals.appContext != null && !AppGlobals.mapOnlyMode) {
            try {
                AppGlobals.appContext.stopService(AppGlobals.serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppGlobals.mainActivity != null)
            ActivityCompat.finishAffinity(AppGlobals.mainActivity);

        // Ends the whole process, including any threads the earlier steps did not stop.
        System.exit(0);
    }

    public static void setTintedIcon(int drawableId, ImageView actionBarIcon, int color) {
		// Only the exact standard RED, YELLOW and GREEN constants are swapped for darker shades;
		// any other colour is used as given. SRC_ATOP tints only the drawable's non-transparent
		// pixels, and mainActivity must be set to load the resource.
		if (color == Color.RED) color = Color.parseColor("#990000");
		if (color == Color.YELLOW) color = Color.parseColor("#808000");
		if (color == Color.GREEN) color = Color.parseColor("#008000");
        
        Drawable d = AppGlobals.mainActivity.getResources().getDrawable(drawableId);
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        
        actionBarIcon.setImageDrawable(d);
    }

    public static Drawable getTintedDrawable(int drawableId, int color) {
        // Applies the same colour remapping as setTintedIcon, but returns the tinted drawable
        // instead of setting it on a view.
        if (color == Color.RED) color = Color.parseColor("#990000");
        if (color == Color.YELLOW) color = Color.parseColor("#808000");
        if (color == Color.GREEN) color = Color.parseColor("#008000");

        Drawable d = AppGlobals.mainActivity.getResources().getDrawable(drawableId);
        d.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    /**
     * Pads to at least eight upper-case hex digits, e.g. 255 gives "000000FF". A negative int
     * prints its 32-bit two's-complement form, e.g. -1 gives "FFFFFFFF".
     */
    public static String toHex8(int x) {
        return String.format("%08X", x).toUpperCase();
    }

    /**
     * Same formatting for long: values up to 0xFFFFFFFF give eight digits, larger ones more, and
     * -1L gives sixteen F digits.
     */
    public static String toHex8Long(long x) {
        return String.format("%08X", x).toUpperCase();
    }

    /**
     * Strip leading zeros, keeping at least one character
     */
    public static String stripLeadingZeros(String input) {
        // For example "0042" becomes "42" and "000" becomes "0". A one-character or empty string
        // is returned unchanged.
        while (input.length() > 1 && input.indexOf("0") == 0) {
            input = input.substring(1);
        }
        return input;
    }

    public static String currentDateTime() {
        Calendar cCal = Calendar.getInstance();
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern,
        // so the output layout varies with the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat();
        return sdf.format(cCal.getTime());
    }

    public static String formatDate(long time) {
        Date date = new Date(time);

        Resources res = AppGlobals.appContext.getResources();
        Configuration config = res.getConfiguration();
        Locale usersLocale = config.getLocales().get(0);
        // The skeleton names only the fields (year, month, day). getBestDateTimePattern reorders
        // them and picks separators for the user's first locale, so the dots are not kept
        // literally.
        String dateTimePattern = DateFormat.getBestDateTimePattern(usersLocale, "yyyy.MM.dd");
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(dateTimePattern, usersLocale);

        return simpleDateFormat.format(date);
    }

    // corners in ring order: near left, near right, far right, far left
    public static double[][] getVisibleRegionCorners(GoogleMap mapView) {
        VisibleRegion visibleRegion = mapView.getProjection().getVisibleRegion();

        // Only columns 0 (latitude) and 1 (longitude) of each row are filled; columns 2 and 3 keep
        // their default 0.0.
        double[][] points = new double[4][4];
        points[0][0] = visibleRegion.nearLeft.latitude;
        points[0][1] = visibleRegion.nearLeft.longitude;
        points[1][0] = visibleRegion.nearRight.latitude;
        points[1][1] = visibleRegion.nearRight.longitude;
        points[2][0] = visibleRegion.farRight.latitude;
        points[2][1] = visibleRegion.farRight.longitude;
        points[3][0] = visibleRegion.farLeft.latitude;
        points[3][1] = visibleRegion.farLeft.longitude;

        return points;
    }
    
    public static String getSessionHash() {
        // Returns the value of the first cookie named "hash" in the java.net store, or null when
        // there is none, e.g. right after clearCookies. AppGlobals.cookieManager must not be null.
        List<HttpCookie> cookies = AppGlobals.cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("hash"))
                return cookie.getValue();
        }
        
        return null;
    }
    
    public static String getSessionId() {
        // Same lookup as getSessionHash, but for the JSESSIONID cookie.
        List<HttpCookie> cookies = AppGlobals.cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("JSESSIONID"))
                return cookie.getValue();
        }
        
        return null;
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        // The suffix is added only when the marker is not already present, so repeated calls never
        // stack it.
        if (agent.contains("SA Android"))
            return agent;
        return agent + " SA Android/" + AppGlobals.versionName;
    }

    public static boolean isValidDbm(int rsrp) {
        // Inclusive range -145 to -35 dBm, e.g. -140 is valid and -30 is not.
        return rsrp <= -35 && rsrp >= -145;
    }

    public static boolean matchesCell(CellSite tower, CellRecord cr) {
        if (tower == null || cr == null) return false;
        // MCC and MNC must match for every RAT before the per-RAT site test runs.
        if (tower.mcc != cr.mcc || tower.mnc != cr.mnc) return false;
        if (tower.rat.equals("GSM") || tower.rat.equals("UMTS")) {
            // For GSM and UMTS the LACs must be equal, and the decimal form of the low 16 bits of
            // the cell id must have at least three digits and contain the site id as a substring.
            // For example cid 12345 with siteId 234 matches because "12345" contains "234".
            return tower.lac == cr.lac && Integer.toString((int) cr.cid & 0xffff).length() > 2 && Integer.toString((int) cr.cid & 0xffff).contains(Integer.toString(tower.siteId));
        } else if (tower.rat.equals("LTE")) {
            // For LTE the site is the cell id shifted right by 8 and the LAC is not compared, e.g.
            // cid 1280003 matches siteId 5000.
            return Integer.toString((int) cr.cid >> 8).equals(Integer.toString(tower.siteId));
        } else if (tower.rat.equals("NR") && cr.mcc == 310 && cr.mnc == 260) {
            // NR matches only for MCC 310, MNC 260, using a 12-bit local part; NR for any other
            // network, and every other RAT, returns false.
            return Long.toString(cr.cid >> 12).equals(Integer.toString(tower.siteId));
        }

        return false;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }    
    
    public static boolean isOnline(Context context) {
        // A null argument falls back to the app context. With no context at all the method assumes
        // the device is online and returns true.
        if (context == null) context = AppGlobals.appContext;
        if (context == null) return true;
        
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    
    /**
     * Looks only at the mobile network type, so a device on Wi-Fi alone returns false. Any
     * exception during the lookup returns true.
     */
    public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (ni != null && ni.isAvailable())
				return true;
			return false;
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return true;
    }

	public static boolean isNumeric(String myString) {
		try {
			// Double.parseDouble trims surrounding whitespace and also accepts forms such as
			// "1e3", "NaN" and "Infinity", so all of these count as numeric.
			Double.parseDouble(myString);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

    public static int getSignalIcon(String radioType, int signalLevel, boolean supported) {
        if (radioType.equals(RadioType.UMTS.toString()) || radioType.equals(RadioType.GSM.toString())
                || radioType.equals(RadioType.UNKNOWN.toString())) {
            // -1, 0 and Integer.MAX_VALUE are treated as no reading. For example a GSM value of
            // -100 is not below -110 or -103 but is below -97, so it gets the medium icon. The
            // supported flag picks the first drawable of each pair, otherwise the black variant.
            if (signalLevel == -1 || signalLevel == 0 || signalLevel == Integer.MAX_VALUE)
                return supported ? R.drawable.signal_level_none : R.drawable.signal_level_none_black;
            else if (signalLevel < -110)
                return supported ? R.drawable.signal_level_low : R.drawable.signal_level_low_black;
            else if (signalLevel < -103)
                return supported ? R.drawable.signal_level_decent : R.drawable.signal_level_decent_black;
            else if (signalLevel < -97)
                return supported ? R.drawable.signal_level_medium : R.drawable.signal_level_medium_black;
            else// (signalLevel >= -97)
                return supported ? R.drawable.signal_level_high : R.drawable.signal_level_high_black;
        } else if (radioType.equals(RadioType.LTE.toString()) || radioType.equals("NR")) {
            // LTE and NR use wider bands and also treat anything below -140 as no signal. For
            // example -110 is not below -115 but is below -105, so it gets the decent icon. The
            // literal "NR" is compared because RadioType.NR5G's string form is "NR5G".
            if (signalLevel == -1 || signalLevel == 0 || signalLevel == Integer.MAX_VALUE || signalLevel < -140)
                return supported ? R.drawable.signal_level_none : R.drawable.signal_level_none_black;
            else if (signalLevel < -115)
                return supported ? R.drawable.signal_level_low : R.drawable.signal_level_low_black;
            else if (signalLevel < -105)
                return supported ? R.drawable.signal_level_decent : R.drawable.signal_level_decent_black;
            else if (signalLevel < -95)
                return supported ? R.drawable.signal_level_medium : R.drawable.signal_level_medium_black;
            else// (signalLevel >= -95)
                return supported ? R.drawable.signal_level_high : R.drawable.signal_level_high_black;
        } else if (radioType.equals("CDMA")) {
            // CDMA uses its own thresholds, with anything below -120 treated as no signal.
            if (signalLevel == -1 || signalLevel == 0 || signalLevel == Integer.MAX_VALUE || signalLevel < -120)
                return supported ? R.drawable.signal_level_none : R.drawable.signal_level_none_black;
            else if (signalLevel < -105)
                return supported ? R.drawable.signal_level_low : R.drawable.signal_level_low_black;
            else if (signalLevel < -90)
                return supported ? R.drawable.signal_level_decent : R.drawable.signal_level_decent_black;
            else if (signalLevel < -75)
                return supported ? R.drawable.signal_level_medium : R.drawable.signal_level_medium_black;
            else// (signalLevel >= -75)
                return supported ? R.drawable.signal_level_high : R.drawable.signal_level_high_black;
        } else {
            // Any other radio type, such as iDEN or NR5G passed as a string, always gets the
            // no-signal icon.
            return supported ? R.drawable.signal_level_none : R.drawable.signal_level_none_black;
        }
    }

    public static boolean hasPermission(String permission) {
        return AppGlobals.appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getBaseUrl() {
        // Returns only the scheme. Callers append the host and path, so this one value decides the
        // protocol for every API URL built in this class.
        return "https://";
    }

    public static SimStateListener.OperatorInfo parseOperatorNumeric(String key) {
        SimStateListener.OperatorInfo info = null;

        if (key != null && key.length() > 0) {
            try {
                // The first three characters become the MCC, and the rest become the MNC with
                // leading zeros removed while keeping at least one digit. For example "310260"
                // gives 310 and 260, and "20801" gives 208 and 1. A non-numeric part, or a key of
                // exactly three characters (empty MNC), leaves info null.
                info = new SimStateListener.OperatorInfo(Integer.parseInt(key.substring(0, 3)), Integer.parseInt(key.substring(3).replaceFirst("^0+(?!$)", "")), null);
            } catch(NumberFormatException nfe) {
            }
        }

        return info;
    }

    public static String getInstallerInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        String installer = "Unknown";
        try {
            // API 30 and later read the installer from getInstallSourceInfo; older releases use
            // the deprecated getInstallerPackageName. A failure, such as an unknown package, is
            // printed and keeps the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(packageName);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The result is always "installer|package", with "Unknown" when no installer was found,
        // e.g. "Unknown|" followed by packageName for a sideloaded build.
        installer = (installer != null ? installer : "Unknown") + "|" + packageName;

        return installer;
    }

    public static View findNavigationButton(Toolbar toolbar){
        for(int i=0;i<toolbar.getChildCount();i++){
            if(toolbar.getChildAt(i) instanceof ImageButton){
                // The navigation button is recognised by its drawable's direct superclass being
                // DrawerArrowDrawable. Returns null when no child matches.
                if(((ImageButton)toolbar.getChildAt(i)).getDrawable().getClass().getSuperclass().equals(DrawerArrowDrawable.class)){
                    return toolbar.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Each constant carries a fixed integer id from 0 to 6, returned by getIntValue. getSignalIcon
     * compares radio type strings against these constants' names.
     */
    public enum RadioType {
        UNKNOWN(0),
        GSM(1),
        UMTS(2),
        CDMA(3),
        LTE(4),
        iDEN(5),
        NR5G(6);

        private final int id;
        RadioType(int id) { this.id = id; }
        public int getIntValue() { return id; }
    }

    /**
     * Mutable result of one band lookup. Zero in bandNumber or bandWidth means not known, and
     * applyBandInfo skips such fields.
     */
    static
    public class BandInfo {
        int bandNumber = 0;
        boolean bandNumberEstimated = false;
        int bandWidth = 0;
        boolean bandWidthEstimated = false;
    }
}
