/*
 * Builds one HTML string of device and app diagnostics: build and version info, the last location,
 * the first 100 logcat lines, reflective dumps of the standard telephony manager, its cell info
 * and per-subscription managers, vendor telephony managers found by class name, the app's own cell
 * records and field-test readings, preferences, cookies and stored records as JSON.
 * buildDebugReport drives everything and hands each object to dumpObject. dumpObject lists
 * declared fields, calls public methods that take no argument or a single int or float, recurses
 * into service-state results and appends dumpStaticFields. All inputs come from shared AppGlobals
 * state. The telephony, vendor and app-data sections each sit in their own try/catch, so a failing
 * source becomes an error line and the report continues.
 */
package teldetix.net.teldetix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.cells.CellRecord;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.CellSignal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Declared abstract and holding only static members, the class acts as a namespace and cannot be
 * instantiated directly.
 */
public abstract class DebugReport {

    // Tag for logging
    public static final String TAG = "i";

    /**
     * Appends sections in a fixed order to one string and returns it as an HTML fragment. Sections
     * without their own try/catch (field test, settings, cookies, DB) let an exception propagate
     * to the caller and lose the whole report.
     */
    public static final String buildDebugReport() {
        // Stays empty if the package lookup or formatting fails, so the header then shows " - "
        // followed directly by the next value.
        String buildDateString = "";
        // Any exception in this block is swallowed by the empty catch; the only effect is an empty
        // build date in the header.
        try {
            // build date and version number
            PackageInfo pInfo = AppGlobals.appContext.getPackageManager().getPackageInfo(AppGlobals.appContext.getPackageName(), 0);
            String verName = pInfo.versionName;
            int verCode = pInfo.versionCode;
            Date updateDate = new Date(1761542664886L);// build time in milliseconds
            // DateFormat.getInstance() uses the default locale's short date and time style, so the
            // text varies by device locale.
            String updateDateStr = DateFormat.getInstance().format(updateDate);
            // With a versionCode of 42 this yields the formatted timestamp followed by " (42)".
            buildDateString = updateDateStr + " (" + verCode + ")";
        } catch (Exception e) {}

        String res = "";
        res += "<br><br><b>TeldeTix " + AppGlobals.versionName + " - " + buildDateString + " - " + CellRecord.getDeviceFingerprint() + "</b><br><br>";

        res += "<br><br><b>GPS</b><br><br>";
        // Null until some other part of the app has stored a location, in which case only "No GPS"
        // is written.
        Location loc = AppGlobals.lastLocation;
        if (loc == null) {
            res += "No GPS<br />";
        } else {
            try {
                res += "GPS: " + loc.toString() + "<br />";
                // isFromMockProvider reveals whether the fix came from a mock location provider
                // rather than real hardware.
                res += "Mock? " + loc.isFromMockProvider() + "<br />";
                // Both clocks are printed as raw epoch milliseconds so the reader can judge fix
                // age; for example, a GPS time of 1000 and a system time of 6000 means the fix is
                // 5 seconds old.
                long gpsTime = loc.getTime();
                long nowTime = System.currentTimeMillis();
                res += "GPS time: " + gpsTime + "<br />";
                res += "System time: " + nowTime + "<br />";
            } catch(Exception ex) {
                res += "GPS Exception: " + ex.toString() + "<br />";
            }
        }
        res += "Has all permissions: " + AppGlobals.hasAllPermissions + "<br />";
        // Reports only whether the backgroundService reference is set, not whether the service is
        // actually running.
        res += "Background service?: " + (AppGlobals.backgroundService != null) + "<br />";

        // Logcat report
        res += "<br><br><b>logcat Output</b><br><br>";
        res += "<pre>";
        String line = "";
        int num = 0;
        // Caps the logcat excerpt so the report stays bounded however large the log buffer is.
        int maxLines = 100;
        Process process = null;
        try {
            // Get logcat lines
            String[] cmd = { "logcat", "-d" };
            // "-d" makes logcat dump the current buffer and exit instead of streaming, so readLine
            // eventually returns null and the loop can end before the cap.
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // readLine runs before the count test, so once 100 lines are stored, one more line is
            // read and discarded before the loop stops.
            while ((line = reader.readLine()) != null && num < maxLines) {
                res += line + "\n";
                num++;
            }
        } catch (IOException ex) {
            // Only IOException is caught here; the failure goes to the system log and the pre
            // block is left empty.
            Log.e(TAG, "getLog failed", ex);
        } finally {
            // Ends logcat and closes its streams
            if (process != null) process.destroy();
        }
        res += "</pre>";

        res += "<br><br><b>Standard Android RIL</b><br><br>";

        // An exception anywhere in this block, including a null returned by getCellLocation or
        // getAllCellInfo, jumps to the catch at its end. The later cell and subscription listings
        // are then skipped and a stack trace is written in their place.
        try {
            // Old API
            TelephonyManager manager = (TelephonyManager) AppGlobals.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // dumpObject invokes every public no-argument, int or float method on the manager, so
            // this single call produces most of this section.
            res += dumpObject(manager.getClass(), manager);

            res += "<br><br><b>Android RIL Old CellID API</b><br><br>";
            res += dumpObject(manager.getCellLocation().getClass(), manager.getCellLocation());

            // Each SIM listener and its signalStrength are checked separately, so a listener that
            // has not yet received a signal still gets its own dump.
            if (AppGlobals.firstSimListener != null) {
                res += "<br><br><b>Android RIL1 Old CellID API</b><br><br>";
                res += dumpObject(AppGlobals.firstSimListener.getClass(), AppGlobals.firstSimListener);
            }
            if (AppGlobals.firstSimListener != null && AppGlobals.firstSimListener.signalStrength != null) {
                res += "<br><br><b>Android RIL Old CellID API Signal</b><br><br>";
                res += dumpObject(AppGlobals.firstSimListener.signalStrength.getClass(), AppGlobals.firstSimListener.signalStrength);
            }
            if (AppGlobals.secondSimListener != null) {
                res += "<br><br><b>Android RIL2 Old CellID API</b><br><br>";
                res += dumpObject(AppGlobals.secondSimListener.getClass(), AppGlobals.secondSimListener);
            }
            if (AppGlobals.secondSimListener != null && AppGlobals.secondSimListener.signalStrength != null) {
                res += "<br><br><b>Android RIL2 Old CellID API Signal</b><br><br>";
                res += dumpObject(AppGlobals.secondSimListener.signalStrength.getClass(), AppGlobals.secondSimListener.signalStrength);
            }
            // New API
            res += "<br><br><b>New CellID API</b><br><br>";
            // Cells are numbered from 0 in the order the platform returns them.
            List<CellInfo> cellInfos = manager.getAllCellInfo();
            int k = 0;
            for (CellInfo cellInfo : cellInfos) {
                res += "<b>Cell " + (k++) + "</b><br>";
                // Each known subtype is dumped as identity and then signal. An unrecognised
                // CellInfo subtype gets only its "Cell n" header and the "---" separator.
                if (cellInfo instanceof CellInfoGsm) {
                    res += "<b>Identity:</b><br>";
                    res += dumpObject(((CellInfoGsm) cellInfo).getCellIdentity().getClass(), ((CellInfoGsm) cellInfo).getCellIdentity());
                    res += "<b>Signal:</b><br>";
                    res += dumpObject(((CellInfoGsm) cellInfo).getCellSignalStrength().getClass(), ((CellInfoGsm) cellInfo).getCellSignalStrength());
                } else if (cellInfo instanceof CellInfoWcdma) {
                    res += "<b>Identity:</b><br>";
                    res += dumpObject(((CellInfoWcdma) cellInfo).getCellIdentity().getClass(), ((CellInfoWcdma) cellInfo).getCellIdentity());
                    res += "<b>Signal:</b><br>";
                    res += dumpObject(((CellInfoWcdma) cellInfo).getCellSignalStrength().getClass(), ((CellInfoWcdma) cellInfo).getCellSignalStrength());
                } else if (cellInfo instanceof CellInfoLte) {
                    res += "<b>Identity:</b><br>";
                    res += dumpObject(((CellInfoLte) cellInfo).getCellIdentity().getClass(), ((CellInfoLte) cellInfo).getCellIdentity());
                    res += "<b>Signal:</b><br>";
                    res += dumpObject(((CellInfoLte) cellInfo).getCellSignalStrength().getClass(), ((CellInfoLte) cellInfo).getCellSignalStrength());
                    // getBands exists only from API level 30, hence the version guard.
                    if (Build.VERSION.SDK_INT >= 30) {
                        res += "<b>Bands:</b><br>";
                        res += Arrays.toString(((CellInfoLte) cellInfo).getCellIdentity().getBands());
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    res += "<b>Identity:</b><br>";
                    res += dumpObject(((CellInfoCdma) cellInfo).getCellIdentity().getClass(), ((CellInfoCdma) cellInfo).getCellIdentity());
                    res += "<b>Signal:</b><br>";
                    res += dumpObject(((CellInfoCdma) cellInfo).getCellSignalStrength().getClass(), ((CellInfoCdma) cellInfo).getCellSignalStrength());
                } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr) {
                    res += "<b>Identity:</b><br>";
                    res += dumpObject(((CellInfoNr) cellInfo).getCellIdentity().getClass(), ((CellInfoNr) cellInfo).getCellIdentity());
                    res += "<b>Signal:</b><br>";
                    res += dumpObject(((CellInfoNr) cellInfo).getCellSignalStrength().getClass(), ((CellInfoNr) cellInfo).getCellSignalStrength());
                }
                res += "---<br>";
            }
            // Returns an empty string on devices whose brand does not match the check inside
            // describeSamsungQuality.
            res += describeSamsungQuality(manager);

            res += "<br><br><b>Android RIL Subscription API</b><br><br>";
            SubscriptionManager sManager = (SubscriptionManager) AppGlobals.appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            res += "<b>Subscriptions:</b><br>";
            List<SubscriptionInfo> subsInfoList = sManager.getActiveSubscriptionInfoList();
            for (int s = 0; s < subsInfoList.size(); s++) {
                res += "<b>Subscriptions " + s + "</b><br>";
                // createForSubscriptionId returns a manager bound to that subscription, so each
                // dump reflects one active SIM rather than the default.
                TelephonyManager subManager = manager.createForSubscriptionId(subsInfoList.get(s).getSubscriptionId());
                res += describeSamsungQuality(subManager);
                res += dumpObject(subManager.getClass(), subManager);
                res += "---<br>";
            }
        } catch (Exception ex) {
            res += "<i>Error occured reading... " + Log.getStackTraceString(ex) + "</i><br><br>";
            ex.printStackTrace();
        }

        res += "<br><br><b>Qualcomm Android RIL</b><br><br>";
        try {
            // Fetches a system service by the name "phone_msim". If none exists, getSystemService
            // returns null and getClass throws, which the catch turns into an error line.
            Object telephonyManagerQualcomm = AppGlobals.appContext.getSystemService("phone_msim");
            res += dumpObject(telephonyManagerQualcomm.getClass(), telephonyManagerQualcomm);
        } catch (Exception ex) {
            res += "<i>Error occured reading... " + Log.getStackTraceString(ex) + "</i><br><br>";
            ex.printStackTrace();
        }

        res += "<br><br><b>Huawei Android RIL</b><br><br>";
        try {
            // The vendor class is loaded by name, so Class.forName throws ClassNotFoundException
            // on devices without it. Because getDefault is static, invoke ignores the receiver
            // argument.
            Class htm = Class.forName("com.huawei.telephony.HuaweiTelephonyManager");
            Method getDefaultMethod = htm.getDeclaredMethod("getDefault");
            Object telephonyManagerHWI = getDefaultMethod.invoke(htm);
            res += dumpObject(telephonyManagerHWI.getClass(), telephonyManagerHWI);
        } catch (Exception ex) {
            res += "<i>Error occured reading... " + Log.getStackTraceString(ex) + "</i><br><br>";
            ex.printStackTrace();
        }

        res += "<br><br><b>MediaTek Android RIL</b><br><br>";
        try {
            // The same by-name lookup as the previous section, applied to another vendor class.
            Class htm = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            Method getDefaultMethod = htm.getDeclaredMethod("getDefault");
            Object telephonyManagerMTK = getDefaultMethod.invoke(htm);
            res += dumpObject(telephonyManagerMTK.getClass(), telephonyManagerMTK);
        } catch (Exception ex) {
            res += "<i>Error occured reading... " + Log.getStackTraceString(ex) + "</i><br><br>";
            ex.printStackTrace();
        }

        res += "<br><br><b>HTC Android RIL</b><br><br>";
        try {
            // The same pattern again; a missing class or getDefault method just produces this
            // section's error line.
            Class htm = Class.forName("com.htc.service.HtcTelephonyManager");
            Method getDefaultMethod = htm.getDeclaredMethod("getDefault");
            Object telephonyManagerHTC = getDefaultMethod.invoke(htm);
            res += dumpObject(telephonyManagerHTC.getClass(), telephonyManagerHTC);
        } catch (Exception ex) {
            res += "<i>Error occured reading... " + Log.getStackTraceString(ex) + "</i><br><br>";
            ex.printStackTrace();
        }


        res += "<br><br><b>TeldeTix Data</b><br><br>";
        try {
            // firstSimListener is not null-checked here; without it the exception is caught and
            // this section shows only an error line.
            for (CellRecord rec : AppGlobals.firstSimListener.getRegisteredCells())
                res += dumpObject(rec.getClass(), rec);
            // A null seenMncs omits the MNC line. With entries "01" and "02" the output reads "2
            // MNCs detected: 01,02," with a trailing comma.
            if (AppGlobals.firstSimListener.seenMncs != null) {
                res += "<br>" + AppGlobals.firstSimListener.seenMncs.size() + " MNCs detected: ";
                for (String s : AppGlobals.firstSimListener.seenMncs)
                    res += s + ",";
                res += "<br>";
            }
        } catch (Exception ex) {
            res += "<i>Error occured reading... " + Log.getStackTraceString(ex) + "</i><br><br>";
            ex.printStackTrace();
        }

        if (AppGlobals.firstSimListener != null && AppGlobals.firstSimListener.ftmReader != null) {
            res += "<br><br><b>TeldeTix Field Test Data</b><br><br>";
            // Each entry of the reader's cellValues map becomes one "key = value" line, in
            // whatever order that map iterates.
            Iterator it = AppGlobals.firstSimListener.ftmReader.cellValues.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry pairs = (Map.Entry)it.next();
                res += "<br>" + pairs.getKey() + " = " + pairs.getValue();
            }
        }
        if (AppGlobals.firstSimListener != null && AppGlobals.firstSimListener.qualcommReader != null) {
            res += "<br><br><b>TeldeTix Field Test Data (QCOM)</b><br><br>";
            // Each collected sample is written using its own toString.
            for (CellSignal cellSignal: AppGlobals.firstSimListener.qualcommReader.samples) {
                res += "<br>" + cellSignal.toString();
            }
        }

        res += "<br><br><b>TeldeTix Settings</b><br><br>";
        // Lists every stored preference key with its value, printed via string concatenation.
        Map<String, ?> prefs = AppGlobals.preferences.getAll();
        for (Map.Entry<String,?> entry : prefs.entrySet()) {
            res += entry.getKey() + ":" + entry.getValue() + "<br>";
        }

        res += "<br><br><b>TeldeTix cookies (file)</b><br><br>";
        // Reads the "CookiePrefsFile" preferences with mode 0, which is Context.MODE_PRIVATE, and
        // lists its raw entries.
        Map<String, ?> cookies = AppGlobals.appContext.getSharedPreferences("CookiePrefsFile", 0).getAll();
        for (Map.Entry<String,?> entry : cookies.entrySet()) {
            res += entry.getKey() + ":" + entry.getValue() + "<br>";
        }

        res += "<br><br><b>TeldeTix cookies (memory)</b><br><br>";
        // Lists the cookies held in memory by the app's CookieManager. Each line shows the cookie
        // text, path, domain and port list, separated by colons.
        List<HttpCookie> cookies2 = AppGlobals.cookieManager.getCookieStore().getCookies();
        for (int i = 0; i < cookies2.size(); i++) {
            HttpCookie cookie = cookies2.get(i);
            res += cookie.toString() + ":" + cookie.getPath() + ":" + cookie.getDomain() + ":" + cookie.getPortlist() + "<br>";
        }

        res += "<br><br><b>TeldeTix DB data</b><br><br>";
        res += "<pre>";
        if (AppGlobals.cellDataStore != null) {
            // Passes 500 and false to loadRecords and writes each returned record's JSON on its
            // own line. When the store is null, the pre block stays empty.
            List<CellRecord> results = AppGlobals.cellDataStore.loadRecords(500, false);
            for (CellRecord cacheItem2 : results) {
                res += cacheItem2.toJson() + "<br>";
            }
        }
        res += "</pre>";

        return res;
    }

    /**
     * Dump fields and methods from arbitrary class and object dynamically.
     *
     * @param c class whose members are listed
     * @param o instance the members are read from
     * @return HTML dump, or null if either argument is null
     */
    public static final String dumpObject(Class c, Object o) {
        // Callers append the result with +=, so a null return shows up as the literal text "null"
        // in the report.
        if (c == null || o == null) return null;
        String res = "";

        res += c.getSimpleName() + "<br><br>";

        // start list of fields
        res += "<b><u>Fields</u></b><br><br>";

        // getDeclaredFields covers only fields declared by c itself, both private and static, and
        // none inherited. setAccessible lets private ones be read.
        Field[] fields = c.getDeclaredFields();
        for (Field f: fields) {
            f.setAccessible(true);
            res += f.getName() + " (" + f.getType() + ") = ";
            try {
                // A field whose value is null makes toString throw; the catch then prints "null"
                // and logs the failure. The same happens when access is refused.
                res += f.get(o).toString();
            } catch (Exception e) {
                res += "null";
                Log.e(TAG, "Could not get Field `" + f.getName() + "`.", e);
            }
            res += "<br>";
        }

        // start list of methods
        res += "<b><u>Methods</u></b><br><br>";

        // getMethods returns public methods, including inherited ones such as those from Object.
        // Calls like wait() or notify() throw because no monitor is held, and end up printed as
        // "null".
        Method[] ms = c.getMethods();
        for (Method m: ms) {
            m.setAccessible(true);
            // Methods with these two names are skipped entirely and never invoked.
            if (m.getName().equals("getMipErrorCode")) continue;
            if (m.getName().equals("getNeighboringCellInfo")) continue;
            // Try different SIMs
            if (m.getName().equals("getServiceStateForSubscriber")) {
                for (int k = 0; k < 2; k++) {
                    try {
                        res += "<br /><br /><b>getServiceStateForSubscriber SIM #" + k + "</b><br />";
                        Object result = m.invoke(o, new Integer(k));
                        res += dumpObject(result.getClass(), result);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
            // The returned service state gets a nested dump first; the method is then listed again
            // by the generic code that follows.
            if (m.getName().equals("getServiceState")) {
                try {
                    res += "<br /><br /><b>getServiceState</b><br />";
                    Object result = m.invoke(o);
                    res += dumpObject(result.getClass(), result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Class[] params = m.getParameterTypes();
            String paramStr = "";
            for (int k = 0; k < params.length; k++) {
                paramStr += params[k] + " ";
            }
            // Class.toString of a primitive type is just its name, so a single int parameter
            // compares equal to "int".
            boolean intParams = (params.length == 1 && params[0].toString().equals("int"));
            boolean floatParams = (params.length == 1 && params[0].toString().equals("float"));
            if (intParams || floatParams) res += "<b>Below may be dual SIM, passing SIM #2</b><br>";
            // For a method foo taking one int, this prints "int foo(int =1) = ", with the trailing
            // space coming from paramStr.
            res += m.getReturnType() + " " + m.getName() + "(" + paramStr + (intParams || floatParams ? "=1" : "") + ") = ";
            try {
                // Single int or float methods are called with 1 and then 0, each under its own
                // label. A non-null result is printed from a second call with the same argument.
                if (intParams) {
                    Object result0 = m.invoke(o, new Integer(1));
                    res += "<br>1: ";
                    res += (result0 == null ? "null" : m.invoke(o, new Integer(1)).toString());
                    res += "<br>0: ";
                    Object result1 = m.invoke(o, new Integer(0));
                    res += (result1 == null ? "null" : m.invoke(o, new Integer(0)).toString());
                } else if (floatParams) {
                    Object result0 = m.invoke(o, new Float(1.0f));
                    res += "<br>1: ";
                    res += (result0 == null ? "null" : m.invoke(o, new Float(1.0f)).toString());
                    Object result1 = m.invoke(o, new Float(0.0f));
                    res += "<br>0: ";
                    res += (result1 == null ? "null" : m.invoke(o, new Float(0.0f)).toString());
                } else {
                    // Methods with two or more parameters also reach this branch; the no-argument
                    // invoke throws IllegalArgumentException, so they are printed as "null".
                    Object result0 = m.invoke(o);
                    res += (result0 == null ? "null" : m.invoke(o).toString());
                }

            } catch (Exception e) {
                res += "null";
                Log.e(TAG, "Could not get Method `" + m.getName() + "`.", e);
            }
            res += "<br>";
        }

        // Append the "Static Fields" section
        res += dumpStaticFields(c, o);

        return res;
    }

    /**
     * Dump all declared fields under a "Static Fields" heading.
     *
     * @param c class whose declared fields are listed
     * @param o instance the fields are read from
     * @return HTML dump, or null if either argument is null
     */
    public static final String dumpStaticFields(Class c, Object o) {
        if (c == null || o == null) return null;
        String res = "";

        res += c.getSimpleName() + "<br><br>";

        // start list of fields
        res += "<b><u>Static Fields</u></b><br><br>";

        // Produces the same per-field lines as the field list in dumpObject for the same class and
        // object, under its own heading and class name.
        Field[] fields = c.getDeclaredFields();
        for (Field f: fields) {
            f.setAccessible(true);
            res += f.getName() + " (" + f.getType() + ") = ";
            try {
                res += f.get(o).toString();
            } catch (Exception e) {
                res += "null";
                Log.e(TAG, "Could not get Field `" + f.getName() + "`.", e);
            }
            res += "<br>";
        }

        return res;
    }

    /**
     * Samsung telephony debugging
     *
     * @param manager telephony manager to query
     * @return HTML section, empty on non-Samsung devices
     */
    static private String describeSamsungQuality(TelephonyManager manager) {
        String res = "";
        // Brand matching is case-insensitive through toLowerCase. Any other brand returns an empty
        // string, with no separator either.
        if (!Build.BRAND.toLowerCase().equals("samsung")) {
            return res;
        }
        try {
            // Runs getprop through AppUtils.execCommand to read one system property, whose value
            // is printed unchanged.
            res += "Signals: " + AppUtils.execCommand("getprop" + " " + "ril.signal.param0") + "<br />";
            // getDeclaredMethod searches only the manager's own class. When the method is absent,
            // NoSuchMethodException goes to the catch and the quality dump is skipped.
            Method semGetNetworkQualityInfoMethod = manager.getClass().getDeclaredMethod("SemGetNetworkQualityInfo");
            if (semGetNetworkQualityInfoMethod != null) {
                res += "<br><br><b>Samsung API API</b><br><br>";
                Object result = semGetNetworkQualityInfoMethod.invoke(manager);
                res += dumpObject(result.getClass(), result);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Appended for every matching brand, even after an exception, so the section always ends
        // with a separator.
        res += "---<br>";
        return res;
    }

}
