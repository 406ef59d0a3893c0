/*
 * Turns telephony callbacks for one SIM slot into CellRecord objects handed to
 * AppGlobals.cacheCell. With "newcellapi_enabled" on (the default), signal callbacks and
 * refreshCellInfo feed onCellInfoChanged. For each CellInfo it derives operator codes, area code,
 * cell id, dBm, a type family and a subtype. It also fills a string-keyed extras map from getters,
 * reflection on hidden members, regex parsing of toString text and log readers. With the
 * preference off, onSignalStrengthsChanged and onCellLocationChanged build records from
 * CellLocation, neighbouring cells and the stored lastDbm and extras. Dual-SIM data comes from
 * reflective calls chosen by AppGlobals vendor flags.
 */
package teldetix.net.teldetix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.PhysicalChannelConfig;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import app.cells.CellRecord;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.CellSignal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SimStateListener extends PhoneStateListener {
    /**
     * Last SignalStrength passed to onSignalStrengthsChanged. getSignalExtras reads it and returns
     * an empty map while it is still null, which is the case until the first signal callback
     * arrives.
     */
    public SignalStrength signalStrength;
    /**
     * Created in the constructor only when the "read_logcat_ftm" preference is true. While it is
     * null, getSamsungExtras and getSonyExtras both return empty maps, so reader-based extras
     * simply do not appear on records.
     */
    public CellInfoCollector ftmReader = null;
    /**
     * Created only when "read_logcat_ftm_qualcomm" is true. getQualcommExtras matches its samples
     * to cached LTE records and does nothing while this reader is null.
     */
    public RsrpLogReader qualcommReader = null;

    /**
     * When set with an MCC and MNC that both differ from Integer.MAX_VALUE, getOperatorInfo and
     * getSimOperatorInfo return it straight away instead of querying the telephony manager.
     */
    public OperatorInfo cachedOperatorInfo = null;
    /**
     * When it holds "LTE", "UMTS" or "GSM", getNetworkType returns a matching TelephonyManager
     * code without any lookup. Null or any other string falls through to the live, possibly
     * reflective, query.
     */
    public String cachedNetworkType = null;
    /**
     * Network type codes with no public TelephonyManager constant used here. networkTypeToString
     * names them and networkTypeToFamily groups them: the first two join the UMTS family and
     * lteAdvancedType joins LTE.
     */
    private static int dcHspaPlusType = 30;
    private static int tdScdmaType = 17;
    private static int lteAdvancedType = 19;
    /**
     * Set from the service state's mIsUsingCarrierAggregation field while a registered cell goes
     * through the service-state scan. Each record build reads it as
     * "_internal_is_carrier_aggregation" and clears it before that scan runs. So a value set while
     * one cell is processed lands on the next record built, here or in onCellLocationChanged.
     */
    boolean carrierAggregation = false;
    /**
     * Static switch for the verbose Log.d output and for the debug-only extras such as "NSA
     * Decision #1" and "connectedCount". While it is false, none of those keys is stored.
     */
    private static boolean debug = false;
    // Per-radio storage
    private int simSlot = 0;
    /**
     * Manager supplied by the caller. Per-slot lookups and reflective calls go through it, and it
     * is the target whenever a vendor flag does not select another manager object.
     */
    TelephonyManager telephony;
    /**
     * lastMcc and lastMnc hold the codes of the last registered cell whose MCC was in
     * 1..Integer.MAX_VALUE-1. NR records with missing codes borrow them. lastDbm is the
     * legacy-path signal set by onSignalStrengthsChanged and reused by onCellLocationChanged for
     * the serving record.
     */
    private int lastMnc = 0, lastMcc = 0, lastDbm;
    /**
     * Legacy-path extras. onSignalStrengthsChanged replaces the whole map. onCellLocationChanged
     * adds location fields and reader extras to it and passes it to the serving CellRecord.
     */
    private Map extras = new HashMap<>();

    /**
     * Obtained from the application context in the constructor, separately from telephony.
     * onCellInfoChanged uses it to collect the MNCs of all visible cells before building records.
     */
    TelephonyManager phoneManager;
    /**
     * MNCs, as decimal strings, from visible GSM, LTE and WCDMA cells. Two or more entries count
     * as ambiguous. That blanks MCC/MNC on NR records and skips the service-state MCC/MNC matching
     * in onCellInfoChanged.
     */
    public HashSet<String> seenMncs = new HashSet();
    /**
     * Wall-clock time in milliseconds of the last clear of seenMncs. It only moves when a clear
     * actually happens.
     */
    long lastMncClearTime = System.currentTimeMillis();

    /**
     * Order matters here: refreshCellInfo runs before the log readers are created and before
     * phoneManager is assigned. The first synchronous pass through onCellInfoChanged therefore
     * finds phoneManager null and skips the MNC scan. Reader-based extras are empty on the records
     * it builds.
     */
    public SimStateListener(int sim, TelephonyManager mgr) {
        simSlot = sim;
        telephony = mgr;

        refreshCellInfo();
        enableDualSimLocationUpdates();

        if (AppGlobals.preferences.getBoolean("read_logcat_ftm", false))
            ftmReader = new CellInfoCollector();
        if (AppGlobals.preferences.getBoolean("read_logcat_ftm_qualcomm", false))
            qualcommReader = new RsrpLogReader();

        initialize();

        Context context = AppGlobals.appContext;
        phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Converts a GSM-style ASU level to dBm as 2*asu - 113. For example 15 gives -83, 0 gives -113
     * and 31 gives -51. Callers also pass raw values that are not ASU, such as 99, which comes out
     * as 85.
     */
    public static int asuToDbm(int asu) {
        return (asu * 2) - 113;
    }

    // Extras collection goes here
    private Map getSignalExtras() {
        // Builds signal-level extras from the last SignalStrength, according to the slot's current
        // RIL network type rather than any particular cell. GPRS/EDGE get the GSM bit error rate,
        // LTE or IWLAN get reflective LTE readings, and the UMTS family gets the private mRscp
        // field. Each reflective lookup has its own try block, so a missing member only drops its
        // key. onCellInfoChanged merges the result into the first registered cell's extras.
        int networkType = getNetworkType(simSlot);
        Map cachedExtras = new HashMap();

        // Extract extra data from SS
        if (signalStrength != null) {
            SignalStrength ss = signalStrength;
            // The family is only consulted for the UMTS branch. GSM and LTE are matched on raw
            // codes, so code 19, which networkTypeToString names "LTE-A", matches none of the
            // three branches.
            String networkFamily = networkTypeToFamily(networkType);

            if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                cachedExtras.put("GSM_BER", String.valueOf(ss.getGsmBitErrorRate()));
            } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE || networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
                // getDeclaredMethod only finds methods declared on the runtime class itself. If
                // the object is a subclass that does not redeclare the method, the lookup throws
                // and the key is skipped.
                try {
                    Method m = ss.getClass().getDeclaredMethod("getLteRsrp");
                    m.setAccessible(true);    //if security settings allow this
                    Integer rsrp = (Integer) m.invoke(ss);

                    cachedExtras.put("LTE_RSRP", String.valueOf(rsrp));
                } catch (Exception e) {}
                try {
                    Method m = ss.getClass().getDeclaredMethod("getLteRsrq");
                    m.setAccessible(true);    //if security settings allow this
                    Integer rsrq = (Integer) m.invoke(ss);

                    // A positive RSRQ is negated, so 10 is stored as "-10". Zero and negative
                    // values pass through unchanged.
                    if (rsrq > 0)
                        rsrq *= -1;

                    cachedExtras.put("LTE_RSRQ", String.valueOf(rsrq));
                } catch (Exception e) {}
                try {
                    Method m = ss.getClass().getDeclaredMethod("getLteSnr");
                    m.setAccessible(true);    //if security settings allow this
                    Object snr = m.invoke(ss);

                    cachedExtras.put("LTE_SNR", String.valueOf(snr));
                } catch (Exception e) {}
                // When getLteRssnr resolves, it writes LTE_SNR again and replaces the getLteSnr
                // value stored just above.
                try {
                    Method m = ss.getClass().getDeclaredMethod("getLteRssnr");
                    m.setAccessible(true);    //if security settings allow this
                    Object rssnr = m.invoke(ss);

                    cachedExtras.put("LTE_SNR", String.valueOf(rssnr));
                } catch (Exception e) {}
                try {
                    Method m = ss.getClass().getDeclaredMethod("getLteCqi");
                    m.setAccessible(true);    //if security settings allow this
                    Object cqi = m.invoke(ss);

                    cachedExtras.put("LTE_CQI", String.valueOf(cqi));
                } catch (Exception e) {}
                try {
                    Method m = ss.getClass().getDeclaredMethod("getTimingAdvance");
                    m.setAccessible(true);    //if security settings allow this
                    Object timingAdvanceRaw = m.invoke(ss);

                    cachedExtras.put("LTE_TA_RAW", String.valueOf(timingAdvanceRaw));
                } catch (Exception e) {}
                try {
                    // The level returned here is passed through asuToDbm, so a level of 20 is
                    // stored as 20*2-113 = -73.
                    Method m = ss.getClass().getDeclaredMethod("getLteSignalStrength");
                    m.setAccessible(true);    //if security settings allow this
                    Integer ssi = asuToDbm((Integer) m.invoke(ss));

                    cachedExtras.put("LTE_SS", String.valueOf(ssi));
                } catch (Exception e) {}

            } else if (networkFamily.equals("UMTS")) {
                // WCDMA RSCP (3G)
                try {
                    // Reads a private field by name. If the runtime class has no such field, the
                    // key is simply absent.
                    Field rscp = ss.getClass().getDeclaredField("mRscp");
                    rscp.setAccessible(true);

                    cachedExtras.put("UMTS_RSCP", String.valueOf(rscp.get(ss)));

                } catch (Exception e) {}
            }
        }

        return cachedExtras;
    }

    /**
     * When "dual_sim_support" is true (the default), tries four hidden manager methods with
     * simSlot as the argument: enableLocationUpdates(long), enableLocationUpdates(int),
     * enableLocationUpdatesDs(int) and enableLocationUpdatesGemini(int). Each attempt is
     * independent: a failure prints its stack trace and the rest still run, so more than one may
     * succeed on the same device.
     */
    private void enableDualSimLocationUpdates() {
        if (AppGlobals.preferences.getBoolean("dual_sim_support", true)) {
            // Enables onCellLocationChanged handler for dual SIM handsets
            try {
                Class<?>[] cArg = new Class[1];
                cArg[0] = long.class;
                Method method = telephony.getClass().getDeclaredMethod("enableLocationUpdates", cArg);
                method.setAccessible(true);
                method.invoke(telephony, new Long(simSlot));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class<?>[] cArg = new Class[1];
                cArg[0] = int.class;
                Method method = telephony.getClass().getDeclaredMethod("enableLocationUpdates", cArg);
                method.setAccessible(true);
                method.invoke(telephony, new Integer(simSlot));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class<?>[] cArg = new Class[1];
                cArg[0] = int.class;
                Method method = telephony.getClass().getDeclaredMethod("enableLocationUpdatesDs", cArg);
                method.setAccessible(true);
                method.invoke(telephony, new Integer(simSlot));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class<?>[] cArg = new Class[1];
                cArg[0] = int.class;
                Method method = telephony.getClass().getDeclaredMethod("enableLocationUpdatesGemini", cArg);
                method.setAccessible(true);
                method.invoke(telephony, new Integer(simSlot));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initialize() {
        // Nothing here
    }

    /**
     * Holder for MCC, MNC and operator name. The parsers here use -1 for a value that could not be
     * read. The cache checks treat Integer.MAX_VALUE as unknown.
     */
    public static class OperatorInfo {
        int mcc;
        int mnc;
        String operatorName;

        public OperatorInfo(int mcc, int mnc, String operatorName) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.operatorName = operatorName;
        }
    }

    /**
     * Derives operator codes in three steps. First it parses the SIM operator string: the first
     * three characters give the MCC and the rest the MNC. When the MNC is then 0, -1 or above 999,
     * it reads the MNC from the system property "ro.cdma.home.operator.numeric". If that also
     * fails the test, it parses the network operator string, which sets both codes. For example,
     * SIM operator "310260" gives MCC 310 and MNC 260. The name always comes from getOperatorName.
     */
    private OperatorInfo getOperatorInfo(int simSlot) {

        if (cachedOperatorInfo != null) {
            if (cachedOperatorInfo.mcc != Integer.MAX_VALUE && cachedOperatorInfo.mnc != Integer.MAX_VALUE)
                return cachedOperatorInfo;
        }

        String networkOperator = telephony.getNetworkOperator();
        String simOp = telephony.getSimOperator();
        int mnc = -1;
        int mcc;

        try {
            // The MNC is parsed before the MCC. If only the MCC part fails to parse, the MNC keeps
            // its value and the MCC drops to -1. A null or too-short string throws before either
            // is set, leaving both at -1.
            mnc = Integer.parseInt(simOp.substring(3));
            mcc = Integer.parseInt(simOp.substring(0, 3));
        } catch (Exception e) {
            mcc = -1;
        }

        // Fallback for CDMA devices
        if (mnc == 0 || mnc == -1 || mnc > 999) {

            try {
                // android.os.SystemProperties is hidden, so it is reached by reflection. get is
                // static, so invoke ignores the Class object passed as its target. Only the MNC is
                // taken from this property; the MCC stays as parsed from the SIM string.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                String ret = (String) get.invoke(c, "ro.cdma.home.operator.numeric");

                mnc = Integer.parseInt(ret.substring(3));
            } catch (Exception e) {
            }
        }

        if (mnc == 0 || mnc == -1 || mnc > 999) {
            try {
                // The MCC is assigned before the MNC parse. If the MCC part parses but the rest
                // does not, the MCC is already replaced while the MNC keeps its earlier value.
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));

            } catch (Exception e) {
            }
        }

        return new OperatorInfo(mcc, mnc, getOperatorName(simSlot));
    }

    /**
     * Returns the default-slot CellLocation, or null if reading it throws SecurityException. On
     * flagged dual-SIM handsets it then tries a per-slot reflective call, falling back to
     * getCellLocationGemini(int) if that throws. If both throw, cl keeps the default-slot value. A
     * reflective call that returns null does replace cl with null.
     */
    private CellLocation getCellLocation(int simSlot) {
        // First, try using the "default slot" method
        CellLocation cl = null;

        try {
            // Reading the location can throw SecurityException when the app lacks location
            // permission. The method then returns null at once and never tries the dual-SIM
            // lookups.
            cl = telephony.getCellLocation();
        } catch (SecurityException e) {
            Log.e("RILHelper", "Not allowed to read cell info");
            e.printStackTrace();
            return null;
        }

        // If devices supports that and we have multiple SIMs, brute force
        if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim) {
            try {
                Object injectedObject = null;
                String mName = "getCellLocation";

                // The later assignments take priority: MediaTek uses its own manager, and Samsung
                // switches to the "Ds" method. If none of the flags picks an object, the null
                // target throws and the Gemini variant is tried.
                if (AppGlobals.isHuaweiDualSim)
                    injectedObject = AppGlobals.huaweiTelephonyManager;
                if (AppGlobals.isQualcommDualSim || AppGlobals.isSamsungDualSim)
                    injectedObject = telephony;
                if (AppGlobals.isMediaTekDualSim)
                    injectedObject = AppGlobals.mediaTekTelephonyManager;
                if (AppGlobals.isSamsungDualSim)
                    mName = "getCellLocationDs";

                // getMethod finds only public methods, including inherited ones. The slot index is
                // passed through as an int in every variant.
                Method method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                method.setAccessible(true); // Make a feasible method accessible
                cl = (CellLocation) method.invoke(injectedObject, new Integer(simSlot));
            } catch (Exception ex) {
                try {
                    Method method = telephony.getClass().getMethod("getCellLocationGemini", new Class[]{int.class});
                    method.setAccessible(true); // Make a feasible method accessible
                    cl = (CellLocation) method.invoke(telephony, new Integer(simSlot));
                } catch (Exception ex1) {
                }
            }
        }

        return cl;
    }

    /**
     * Counts SIMs with getPhoneCount, replaced by getActiveModemCount from API 30 (R).
     * onCellInfoChanged uses the count as the number of service states to try. A count of exactly
     * 1 lets the service state's MCC/MNC override the cell's own codes.
     */
    private int getSimCount() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        int simCount = telephony.getPhoneCount();

        if (currentapiVersion >= Build.VERSION_CODES.R) {
            simCount = telephony.getActiveModemCount();
        }

        return simCount;
    }

    /**
     * Copies the FTM reader's current values into a new map that callers merge into a record's
     * extras. The map is empty when the reader was never created.
     */
    private HashMap getSamsungExtras() {
        HashMap samsungExtras = new HashMap();

        if (ftmReader != null)
            samsungExtras.putAll(ftmReader.getValues());

        return samsungExtras;
    }

    /**
     * Same as getSamsungExtras and backed by the same ftmReader. Callers pick one of the two by
     * manufacturer name.
     */
    private HashMap getSonyExtras() {
        HashMap sonyExtras = new HashMap();

        if (ftmReader != null)
            sonyExtras.putAll(ftmReader.getValues());

        return sonyExtras;
    }

    /**
     * Maps a TelephonyManager network type code to a display name. The three codes held in the
     * static fields give "DC-HSPA+", "TD-SCDMA" and "LTE-A". Any other unlisted code falls back to
     * the subtype name of the active network. If there is no active network or the lookup throws,
     * the result is "UNKNOWN".
     */
    public static String networkTypeToString(int v) {
        if (v == TelephonyManager.NETWORK_TYPE_1xRTT)
            return "1XRTT";
        if (v == TelephonyManager.NETWORK_TYPE_CDMA)
            return "CDMA";
        if (v == TelephonyManager.NETWORK_TYPE_EDGE)
            return "EDGE";
        if (v == TelephonyManager.NETWORK_TYPE_EVDO_0)
            return "EVDO-0";
        if (v == TelephonyManager.NETWORK_TYPE_EVDO_A)
            return "EVDO-A";
        if (v == TelephonyManager.NETWORK_TYPE_EVDO_B)
            return "EVDO-B";
        if (v == TelephonyManager.NETWORK_TYPE_EHRPD)
            return "EHRPD";
        if (v == TelephonyManager.NETWORK_TYPE_GPRS)
            return "GPRS";
        if (v == TelephonyManager.NETWORK_TYPE_HSDPA)
            return "HSDPA";
        if (v == TelephonyManager.NETWORK_TYPE_HSPA)
            return "HSPA";
        if (v == TelephonyManager.NETWORK_TYPE_HSUPA)
            return "HSUPA";
        if (v == TelephonyManager.NETWORK_TYPE_UMTS)
            return "UMTS";
        if (v == TelephonyManager.NETWORK_TYPE_IDEN)
            return "IDEN";
        if (v == TelephonyManager.NETWORK_TYPE_LTE)
            return "LTE";
        if (v == TelephonyManager.NETWORK_TYPE_HSPAP)
            return "HSPA+";
        if (v == dcHspaPlusType)
            return "DC-HSPA+";
        if (v == tdScdmaType)
            return "TD-SCDMA";
        if (v == lteAdvancedType)
            return "LTE-A";
        if (v == TelephonyManager.NETWORK_TYPE_NR)
            return "NR";
        if (v == TelephonyManager.NETWORK_TYPE_UNKNOWN)
            return "UNKNOWN";

        // For future networks

        String netType = null;
        try {
            // This fallback reports on whichever network ConnectivityManager considers active at
            // the moment, not on the slot that produced the code. A null active network throws
            // here and ends in "UNKNOWN".
            ConnectivityManager connMgr = (ConnectivityManager) AppGlobals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connMgr.getActiveNetworkInfo();
            netType = active.getSubtypeName();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (netType != null)
            return netType;

        return "UNKNOWN";
    }

    /**
     * Groups network type codes into the family strings used as CellRecord.networkType: GSM, CDMA,
     * UMTS, LTE, IDEN or UNKNOWN. NR and IWLAN are not listed, so they come back as "UNKNOWN". In
     * onCellInfoChanged, an UNKNOWN family makes a record take the type detected from its CellInfo
     * class.
     */
    public static String networkTypeToFamily(int v) {
        if (v == TelephonyManager.NETWORK_TYPE_GPRS || v == TelephonyManager.NETWORK_TYPE_EDGE)
            return "GSM";

        if (v == TelephonyManager.NETWORK_TYPE_1xRTT || v == TelephonyManager.NETWORK_TYPE_CDMA
                || v == TelephonyManager.NETWORK_TYPE_EVDO_0 || v == TelephonyManager.NETWORK_TYPE_EVDO_A || v == TelephonyManager.NETWORK_TYPE_EVDO_B
                || v == TelephonyManager.NETWORK_TYPE_EHRPD)
            return "CDMA";

        if (v == TelephonyManager.NETWORK_TYPE_HSDPA || v == TelephonyManager.NETWORK_TYPE_HSPA
                || v == TelephonyManager.NETWORK_TYPE_HSUPA || v == TelephonyManager.NETWORK_TYPE_UMTS || v == TelephonyManager.NETWORK_TYPE_HSPAP
                || v == dcHspaPlusType || v == tdScdmaType)
            return "UMTS";

        if (v == TelephonyManager.NETWORK_TYPE_LTE || v == lteAdvancedType)
            return "LTE";

        if (v == TelephonyManager.NETWORK_TYPE_IDEN)
            return "IDEN";

        return "UNKNOWN";
    }

    /**
     * From API 28 (P), calls getOperatorAlphaLong on the given cell identity by reflection. It
     * returns null below API 28, when the method is missing or throws, or when the method itself
     * returns null. Callers call it twice per cell, once to test and once to take the value.
     */
    private String getLongOperatorName(Object cellIdentity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Method myMethodName = null;

            String operatorName = null;

            try {
                myMethodName = cellIdentity.getClass().getMethod("getOperatorAlphaLong");
                myMethodName.setAccessible(true); // Make a feasible method accessible
                operatorName = (String) myMethodName.invoke(cellIdentity);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (operatorName != null)
                return operatorName;
        }

        return null;
    }

    /**
     * Looks through the connected records in AppGlobals' cell cache for subtype "SA" and stops at
     * the first match. The answer reflects what earlier passes cached, not the cell list currently
     * being processed.
     */
    private boolean hasStandaloneNr() {
        List<CellRecord> cells = getRegisteredCells();
        boolean hasNrSa = false;

        for (CellRecord rec : cells) {
            if (rec.subType.equals("SA") && rec.connected) {
                hasNrSa = true;
                break;
            }
        }

        return hasNrSa;
    }

    /**
     * Reads the AIRPLANE_MODE_ON setting with a default of 0. A missing value counts as off, and
     * any non-zero value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Searches the whole cell cache for an "NR" record with subtype "SA" (sa true) or "NSA" (sa
     * false). It returns the last match in iteration order, or null if there is none. Unlike
     * getRegisteredCells, it does not require the record to be connected.
     */
    public CellRecord findNrCell(boolean sa) {
        Set<Map.Entry<String, CellRecord>> entrySet = AppGlobals.getCellEntries();
        CellRecord cell = null;

        for (Map.Entry<String, CellRecord> entry : entrySet) {
            CellRecord cellRec = entry.getValue();
            // Both tests run on every entry, so each later match replaces the earlier one instead
            // of ending the scan.
            if (!sa &&  cellRec.networkType.equals("NR") && cellRec.subType.equals("NSA")) // NonSA
                cell = cellRec;
            if (sa &&  cellRec.networkType.equals("NR") && cellRec.subType.equals("SA")) // SA
                cell = cellRec;
        }

        return cell;
    }

    /**
     * Pulls fresh cell data for this slot. From API 29 it also requests an asynchronous update.
     * With "newcellapi_enabled" on, it passes the current list to onCellInfoChanged at once: per
     * slot by reflection on flagged dual-SIM handsets, otherwise from getAllCellInfo. With the
     * preference off, it feeds the legacy CellLocation to onCellLocationChanged and requests
     * another location update. onSignalStrengthsChanged calls this method on both paths.
     */
    public void refreshCellInfo() {
        if (debug)
            Log.d("RILHelper", "Force update");

        // From API 29, a fresh asynchronous update is requested. The result is delivered to the
        // first SIM's listener, not straight to this object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Get fresh data if we're on API 29 or newer

            try {
                // The asynchronous request is only made once AppGlobals has a first SIM listener
                // to receive it. The callback runs on the application's main executor.
                if (AppGlobals.firstSimListener != null && telephony != null) {
                    TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                        @Override
                        public void onCellInfo(List<CellInfo> cellInfo) {
                            if (debug)
                                Log.d("RILHelper", "Got cellInfoCallback");
                            AppGlobals.firstSimListener.onCellInfoChanged(cellInfo);
                        }
                    };
                    if (telephony != null)
                        telephony.requestCellInfoUpdate(AppGlobals.appContext.getMainExecutor(), cellInfoCallback);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppGlobals.preferences.getBoolean("newcellapi_enabled", true)) {
            // Get fresh data from the API
            if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim || AppGlobals.isAndroidDualSim) {
                Object injectedObject = null;

                try {
                    if (AppGlobals.isQualcommDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim)
                        injectedObject = telephony;
                    if (AppGlobals.isMediaTekDualSim)
                        injectedObject = AppGlobals.mediaTekTelephonyManager;

                    List<CellInfo> cil = null;

                    try {
                        // The long and int overloads of getAllCellInfo are tried one after the
                        // other, independently. Each overload that resolves and returns passes its
                        // list to onCellInfoChanged.
                        Method method = injectedObject.getClass().getMethod("getAllCellInfo", new Class[] { long.class });
                        cil = (List<CellInfo>) method.invoke(injectedObject, new Long(simSlot));
                        onCellInfoChanged(cil);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The int overload is tried even when the long call already delivered a
                        // list.
                        Method method = injectedObject.getClass().getMethod("getAllCellInfo", new Class[] { int.class });
                        cil = (List<CellInfo>) method.invoke(injectedObject, new Integer(simSlot));
                        onCellInfoChanged(cil);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();

                    try {
                        onCellInfoChanged(telephony.getAllCellInfo());
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                try {
                    onCellInfoChanged(telephony.getAllCellInfo());
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Generate onCellLocationChanged() call and parse an up-to-date cell list
            onCellLocationChanged(getCellLocation(simSlot));
            try {
                CellLocation.requestLocationUpdate(); // See onCellLocationChanged next time
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new list of the connected records from AppGlobals' cell cache, in the cache's
     * iteration order. hasStandaloneNr and the NR bandwidth and fallback logic in
     * onCellInfoChanged read from it.
     */
    public ArrayList<CellRecord> getRegisteredCells() {
        Set<Map.Entry<String, CellRecord>> entrySet = AppGlobals.getCellEntries();
        ArrayList registeredCells = new ArrayList();

        for (Map.Entry<String, CellRecord> entry : entrySet) {
            if (entry.getValue().connected)
                registeredCells.add(entry.getValue());
        }

        return registeredCells;
    }

    /**
     * Returns an empty list on Samsung or Quanta hardware and on model "QTAQZ3" before any lookup.
     * With the MediaTek or Samsung dual-SIM flag set, it calls a per-slot neighbour method by
     * reflection and falls back to getNeighboringCellInfoGemini(int). Every other case, and a
     * failure of both calls, also yields an empty list. Null comes back only if a reflective call
     * itself returns null.
     */
    public List getNeighboringCells(int simSlot) {
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer.toLowerCase().equals("samsung") ||
                manufacturer.toLowerCase().equals("quanta") || Build.MODEL.equals("QTAQZ3"))
            return new ArrayList<>();

        if (AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim) {
            try {
                // Cell list
                Object injectedObject = null;
                String mName = "getNeighboringCellInfo";

                if (AppGlobals.isMediaTekDualSim)
                    injectedObject = AppGlobals.mediaTekTelephonyManager;
                if (AppGlobals.isSamsungDualSim)
                    injectedObject = telephony;
                // The MediaTek name equals the default. Only the Samsung flag changes the name,
                // and Samsung wins over MediaTek when both flags are set because it is assigned
                // last.
                if (AppGlobals.isMediaTekDualSim)
                    mName = "getNeighboringCellInfo";
                if (AppGlobals.isSamsungDualSim)
                    mName = "getNeighboringCellInfoDs";

                Method method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                method.setAccessible(true); // Make a feasible method accessible
                return (List<NeighboringCellInfo>) method.invoke(injectedObject, new Integer(simSlot));
            } catch (Exception ex) {
                try {
                    Method method = telephony.getClass().getMethod("getNeighboringCellInfoGemini", new Class[]{int.class});
                    method.setAccessible(true); // Make a feasible method accessible
                    return (List<NeighboringCellInfo>) method.invoke(telephony, new Integer(simSlot));
                } catch (Exception ex1) {
                }
            }
        }

        return new ArrayList();
    }

    /**
     * Reads the network operator string, not getSimOperator, and parses it into operator codes for
     * the slot. It starts from the public value, then on dual-SIM flags tries a per-slot
     * reflective variant, then getNetworkOperatorGemini(int). The first three characters give the
     * MCC and the rest the MNC. A string that does not parse leaves -1 for both codes, or only for
     * the MNC if the MCC part parsed.
     */
    public OperatorInfo getSimOperatorInfo(int simSlot) {

        if (cachedOperatorInfo != null) {
            if (cachedOperatorInfo.mcc != Integer.MAX_VALUE && cachedOperatorInfo.mnc != Integer.MAX_VALUE)
                return cachedOperatorInfo;
        }

        int mcc = -1;
        int mnc = -1;

        // The default-slot value stands when no dual-SIM flag is set or every reflective lookup
        // fails.
        String simOp = telephony.getNetworkOperator();

        // Fall back to legacy API
        if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim || AppGlobals.isAndroidDualSim) {
            try {
                Object injectedObject = null;
                String mName = "getNetworkOperator";

                if (AppGlobals.isQualcommDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim)
                    injectedObject = telephony;
                if (AppGlobals.isMediaTekDualSim)
                    injectedObject = AppGlobals.mediaTekTelephonyManager;

                Method method = null;

                // isApiAvailable records that Huawei's long overload was found. The invoke below
                // then passes the slot as a Long rather than an Integer.
                boolean isApiAvailable = false;
                // For Huawei the lookups run in this order, and each success replaces method, so
                // the last name that exists wins: plain(long), ForSubscription(int),
                // ForPhone(int), then plain(int).
                try {
                    if (AppGlobals.isHuaweiDualSim) {
                        method = injectedObject.getClass().getMethod(mName, new Class[]{long.class});
                        isApiAvailable = true;
                    }
                } catch (Exception ex) {
                }
                try {
                    if (AppGlobals.isHuaweiDualSim) {
                        method = injectedObject.getClass().getMethod(mName + "ForSubscription", new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }
                try {
                    if (AppGlobals.isHuaweiDualSim) {
                        method = injectedObject.getClass().getMethod(mName + "ForPhone", new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }
                try {
                    if (AppGlobals.isHuaweiDualSim) {
                        method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }

                // For the Qualcomm, MediaTek and generic flags the order is plain, ForPhone, then
                // ForSubscription. getNetworkOperatorForSubscription(int) is therefore used
                // whenever it exists.
                try {
                    if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isAndroidDualSim) {
                        method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }
                try {
                    if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isAndroidDualSim) {
                        method = injectedObject.getClass().getMethod(mName + "ForPhone", new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }
                try {
                    if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isAndroidDualSim) {
                        method = injectedObject.getClass().getMethod(mName + "ForSubscription", new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }

                // On Samsung dual SIM the "Ds" variant replaces whatever was found. A missing
                // method throws into the Gemini fallback.
                if (AppGlobals.isSamsungDualSim)
                    method = injectedObject.getClass().getMethod(mName + "Ds", new Class[]{int.class});

                // If no lookup succeeded, method is still null here. The NullPointerException
                // leads into the Gemini fallback.
                method.setAccessible(true); // Make a feasible method accessible
                if (isApiAvailable) {
                    simOp = (String) method.invoke(injectedObject, new Long(simSlot));
                } else {
                    simOp = (String) method.invoke(injectedObject, new Integer(simSlot));
                }
            } catch (Exception ex) {
                try {
                    Method method = telephony.getClass().getMethod("getNetworkOperatorGemini", new Class[]{int.class});
                    simOp = (String) method.invoke(telephony, new Integer(simSlot));
                } catch (Exception ex1) {
                }
            }
        }

        // Parse the MCCMNC string
        if (simOp != null && simOp.length() > 0) {
            try {
                mcc = Integer.parseInt(simOp.substring(0, 3));
                // The regex "^0+(?!$)" strips leading zeros but keeps a final zero. "310026" gives
                // MCC 310 and MNC 26, and "00100" gives MCC 1 and MNC 0.
                mnc = Integer.parseInt(simOp.substring(3).replaceFirst("^0+(?!$)", ""));
            } catch (NumberFormatException ex) {
            }
        }

        return new OperatorInfo(mcc, mnc, getOperatorName(simSlot));
    }

    /**
     * Starts from the default network operator name and returns it unchanged on Huawei devices
     * running API 29. On dual-SIM flags it then asks for a per-slot name by reflection, falling
     * back to getNetworkOperatorNameGemini(int). If every lookup fails, the default name stands.
     */
    public String getOperatorName(int simSlot) {
        String simOpName = telephony.getNetworkOperatorName();

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && Build.MANUFACTURER.toLowerCase().equals("huawei"))
            return simOpName;

        // Fall back to legacy API
        if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim || AppGlobals.isAndroidDualSim) {
            try {
                Object injectedObject = null;
                String mName = "getNetworkOperatorName";

                // telephony is the target for every dual-SIM flag. MediaTek then swaps in its own
                // manager.
                if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim || AppGlobals.isAndroidDualSim)
                    injectedObject = telephony;
                if (AppGlobals.isMediaTekDualSim)
                    injectedObject = AppGlobals.mediaTekTelephonyManager;

                Method method = null;

                // For Huawei alone the int lookup is attempted quietly. If it fails, method stays
                // null and the later setAccessible call throws into the Gemini fallback.
                try {
                    if (AppGlobals.isHuaweiDualSim)
                        method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                } catch (Exception ex) {
                }

                if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isAndroidDualSim)
                    method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});

                if (AppGlobals.isSamsungDualSim)
                    method = injectedObject.getClass().getMethod(mName + "Ds", new Class[]{int.class});

                method.setAccessible(true); // Make a feasible method accessible
                simOpName = (String) method.invoke(injectedObject, new Integer(simSlot));
            } catch (Exception ex) {
                try {
                    Method method = telephony.getClass().getMethod("getNetworkOperatorNameGemini", new Class[]{int.class});
                    simOpName = (String) method.invoke(telephony, new Integer(simSlot));
                } catch (Exception ex1) {
                }
            }
        }

        return simOpName;
    }

    /**
     * Returns a TelephonyManager network type code for the slot, or -1 if nothing could be read. A
     * cached family string short-circuits to a representative code. Otherwise it reads the
     * default-slot type, replaces it on dual-SIM flags with a per-slot reflective call, and tries
     * getNetworkTypeGemini(int) last. Callers turn the code into a family and a name with
     * networkTypeToFamily and networkTypeToString.
     */
    public int getNetworkType(int simSlot) {

        int curNetwork = -1;

        // Only three families map back to codes: "LTE" to LTE, "UMTS" to UMTS and "GSM" to GPRS. A
        // more specific subtype such as HSPA+ is not recovered from the cache.
        if (cachedNetworkType != null) {
            if (cachedNetworkType.equals("LTE"))
                return TelephonyManager.NETWORK_TYPE_LTE;
            if (cachedNetworkType.equals("UMTS"))
                return TelephonyManager.NETWORK_TYPE_UMTS;
            if (cachedNetworkType.equals("GSM"))
                return TelephonyManager.NETWORK_TYPE_GPRS;
        }

        if (debug)
            Log.d("RILHelper", "second sim getNetworkType " + simSlot);

        try {
            curNetwork = telephony.getNetworkType(); // May be reassigned below
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Fall back to legacy API
        if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim || AppGlobals.isAndroidDualSim) {
            try {
                Object injectedObject = null;
                String mName = "getNetworkType";

                if (AppGlobals.isQualcommDualSim || AppGlobals.isSamsungDualSim || AppGlobals.isHuaweiDualSim)
                    injectedObject = telephony;
                if (AppGlobals.isMediaTekDualSim)
                    injectedObject = AppGlobals.mediaTekTelephonyManager;

                Method method = null;
                boolean isApiAvailable = false;

                // Huawei tries the long overload, then the int one. The Qualcomm, MediaTek and
                // generic flags need the int overload and throw into the fallback if it is
                // missing. Samsung switches to the Ds variant last.
                try {
                    if (AppGlobals.isHuaweiDualSim) {
                        method = injectedObject.getClass().getMethod(mName, new Class[]{long.class});
                        isApiAvailable = true;
                    }
                } catch (Exception ex) {
                }

                try {
                    if (AppGlobals.isHuaweiDualSim) {
                        method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                    }
                } catch (Exception ex) {
                }

                if (AppGlobals.isQualcommDualSim || AppGlobals.isMediaTekDualSim || AppGlobals.isAndroidDualSim) {
                    method = injectedObject.getClass().getMethod(mName, new Class[]{int.class});
                }

                if (AppGlobals.isSamsungDualSim)
                    method = injectedObject.getClass().getMethod(mName + "Ds", new Class[]{int.class});

                method.setAccessible(true); // Make a feasible method accessible

                // An int-typed call overrides a long one found first, so the argument follows the
                // parameter type of the method finally chosen.
                if (isApiAvailable && method.getParameterTypes()[0] == long.class) {
                    // The result is unboxed through Integer. A method returning some other type
                    // throws ClassCastException and leads to the Gemini fallback.
                    curNetwork = (int) (Integer) method.invoke(injectedObject, new Long(simSlot));
                } else {
                    curNetwork = (int) (Integer) method.invoke(injectedObject, new Integer(simSlot));
                }
            } catch (Exception ex) {
                try {
                    Method method = telephony.getClass().getMethod("getNetworkTypeGemini", new Class[]{int.class});
                    method.setAccessible(true); // Make a feasible method accessible
                    curNetwork = (int) (Integer) method.invoke(telephony, new Integer(simSlot));
                } catch (Exception ex1) {
                }
            }
        }

        if (debug)
            Log.d("RILHelper", "second sim getNetworkType " + simSlot + "=" + curNetwork);

        return curNetwork;
    }

    /**
     * Only the legacy path updates AppGlobals.inCall. With the new cell API enabled, this override
     * just forwards to the superclass and leaves the flag untouched.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // With the legacy API, the in-call flag follows whether a call is ringing or off-hook.
        if (!AppGlobals.preferences.getBoolean("newcellapi_enabled", true))
            AppGlobals.inCall = (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING);

        super.onCallStateChanged(state, incomingNumber);
    }

    /**
     * Turns one CellInfo list for this slot into cached CellRecords. It refreshes seenMncs from
     * all visible cells, then makes two passes over the list. The first pass counts registered
     * cells; the second builds a record per cell. Each record joins identity fields, a
     * per-technology cleaned signal, family and subtype, extras, and service-state data for
     * registered cells, and NR cells get an SA/NSA decision. A string-parsing route may then add
     * one more NR record. A null list skips all record building.
     */
    @Override
    public void onCellInfoChanged(List cil) {
        if (debug)
            Log.d("RILHelper", "onCellInfoChanged: " + (cil != null ? cil.size() : "NULL"));

        Method timeStampType = null;
        Method timeStampTypeToStringMethod = null;

        try {
            // CellInfo.getTimeStampType and timeStampTypeToString are looked up once per call. If
            // either is missing it stays null, the per-cell invoke throws into its empty catch,
            // and "ril_timestamp_type" is just not stored.
            Class<?> timeStampTypeClass = Class.forName("android.telephony.CellInfo");

            timeStampType = timeStampTypeClass.getMethod("getTimeStampType");

            timeStampTypeToStringMethod = timeStampTypeClass.getDeclaredMethod("timeStampTypeToString", int.class);
            timeStampTypeToStringMethod.setAccessible(true);
        } catch (Exception ex) {
        }

        // Clear MNCs every 15 seconds
        if (seenMncs != null && seenMncs.size() > 0) {
            long now = System.currentTimeMillis();
            // 5000 * 3 = 15000 ms. Because lastMncClearTime only moves when a clear happens, the
            // first non-empty call after a long quiet spell clears the set at once.
            if (now - lastMncClearTime > 5000 * 3) {
                seenMncs.clear();
                if (debug)
                    Log.d("RILHelper", "Cleared MNCs");
                lastMncClearTime = now;
            }
        }

        // The MNC scan reads phoneManager's own getAllCellInfo list, not cil. The MNC set can
        // therefore include cells that are not in the list being processed.
        if (phoneManager != null) {
            // First of all, load current MNCs from list
            List<CellInfo> allCells = phoneManager.getAllCellInfo();
            if (allCells != null) {
                if (debug)
                    Log.d("RILHelper", "Look for MNCs in " + allCells.toString());

                for (CellInfo cell : allCells) {
                    try {
                        // Integer.MAX_VALUE stays for CDMA, NR and any other type, and the 0..999
                        // test below drops it. Only GSM, LTE and WCDMA cells with a known MNC add
                        // entries.
                        int curMnc = Integer.MAX_VALUE;

                        if (cell instanceof CellInfoGsm) {
                            CellInfoGsm gsm = (CellInfoGsm) cell;
                            CellIdentityGsm identityGsm = gsm.getCellIdentity();

                            curMnc = identityGsm.getMnc();
                            if (debug)
                                Log.d("RILHelper", "Got GSM MNC " + curMnc);
                        } else if (cell instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) cell;
                            CellIdentityLte identityLte = lte.getCellIdentity();

                            curMnc = identityLte.getMnc();
                            if (debug)
                                Log.d("RILHelper", "Got LTE MNC " + curMnc);
                        } else if (cell instanceof CellInfoWcdma) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                            CellIdentityWcdma identityWcdma = wcdma.getCellIdentity();

                            curMnc = identityWcdma.getMnc();
                            if (debug)
                                Log.d("RILHelper", "Got WCDMA MNC " + curMnc);
                        }

                        if (curMnc >= 0 && curMnc <= 999)
                            seenMncs.add(String.valueOf(curMnc));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (debug)
            Log.d("RILHelper", "Found these MNCs: " + seenMncs.toString());

        if (cil != null) {
            // Figure out our own signal

            int weakestDbm = 0;
            // First pass: counts registered cells into connectionCount and appends each cell's dBm
            // to dbmList. connectionCount and the size of dbmList (dSize) feed the second pass.
            int curId = 0;
            ArrayList dbmList = new ArrayList();
            int connectionCount = 0;

            for (Iterator<CellInfo> iter = cil.iterator(); iter.hasNext(); ) {
                CellInfo ci = iter.next();

                int curDbm = 0;

                if (ci instanceof CellInfoGsm)
                    curDbm = ((CellInfoGsm) ci).getCellSignalStrength().getDbm();
                else if (ci instanceof CellInfoWcdma)
                    curDbm = ((CellInfoWcdma) ci).getCellSignalStrength().getDbm();
                else if (ci instanceof CellInfoLte)
                    curDbm = ((CellInfoLte) ci).getCellSignalStrength().getDbm();
                else if (ci instanceof CellInfoCdma) {
                    // CDMA readings fall back from getDbm to getCdmaDbm and then to getEvdoDbm,
                    // each time AppUtils.isValidDbm rejects the current value.
                    curDbm = ((CellInfoCdma) ci).getCellSignalStrength().getDbm();

                    // Backup readings
                    if (!AppUtils.isValidDbm(curDbm))
                        curDbm = ((CellInfoCdma) ci).getCellSignalStrength().getCdmaDbm();

                    if (!AppUtils.isValidDbm(curDbm))
                        curDbm = ((CellInfoCdma) ci).getCellSignalStrength().getEvdoDbm();
                }

                if (ci.isRegistered()) {
                    connectionCount++;
                    if (debug)
                        Log.d("RILHelper", "connected: " + connectionCount);
                }

                if (weakestDbm > curDbm)
                    weakestDbm = curDbm;

                dbmList.add(curId, curDbm);
                curId++;
            }
            boolean isDualSim = false;

            // More than one registered cell in this list makes isDualSim true. In the second pass
            // that makes every non-NR record use the type detected from its CellInfo class instead
            // of the RIL network type.
            if (connectionCount > 1)
                isDualSim = true;

            int dSize = dbmList.size();

            // Index our cells; the detected cell type and the extras flag carry over between cells
            String infoType = "UNKNOWN";
            // hasExtras lets getSignalExtras merge only into the first registered cell in list
            // order. Later registered cells in the same list do not get those signal-level values.
            boolean hasExtras = false;
            for (Iterator<CellInfo> iter1 = cil.iterator(); iter1.hasNext(); ) {
                CellInfo ci = iter1.next();

                Object[] tstType1 = new Object[1];
                Map cachedExtras = new HashMap();
                // netType is the slot's RIL network type, not a property of this cell. Later steps
                // compare its family with the CellInfo class to pick the record's type.
                int netType = getNetworkType(simSlot);
                String networkType;
                String infoString;

                // -1 marks an unknown value. A CellInfo type that no branch below handles keeps
                // these defaults in its record.
                int mcc = -1;
                int mnc = -1;
                int lac = -1;
                long cid = -1;
                int dbm = -1;
                int asu = -1;
                int ecio = 0;

                // Records built on this path carry "newcellidapi" = "1". The legacy
                // onCellLocationChanged path does not set this key.
                cachedExtras.put("newcellidapi", "1");
                // Age of this cell reading in seconds. CellInfo.getTimeStamp() is on the
                // elapsed-realtime clock, which counts deep sleep too, so the difference is divided
                // by 10^9. For example, a 2,500,000,000 ns gap is stored as "2.5".
                Double cellAge = (SystemClock.elapsedRealtimeNanos() - ci.getTimeStamp()) / Math.pow(10, 9);
                cachedExtras.put("ril_timestamp", String.valueOf(cellAge));

                // Starting operator name for the record. Each branch replaces it with the cell
                // identity's long operator name when one is available, and the service-state scan
                // may replace it again.
                String networkName = getOperatorName(simSlot);

                try {
                    tstType1[0] = (Integer) timeStampType.invoke(ci);
                    cachedExtras.put("ril_timestamp_type", (String) timeStampTypeToStringMethod.invoke(ci, tstType1));
                } catch (Exception ex) {
                }

                if (ci.isRegistered() && !hasExtras) {
                    cachedExtras.putAll(getSignalExtras());
                    hasExtras = true;
                }

                if (ci instanceof CellInfoGsm) {
                    CellInfoGsm gsm = (CellInfoGsm) ci;
                    CellIdentityGsm identityGsm = gsm.getCellIdentity();

                    mcc = identityGsm.getMcc();
                    mnc = identityGsm.getMnc();
                    lac = identityGsm.getLac();
                    cid = identityGsm.getCid();
                    dbm = gsm.getCellSignalStrength().getDbm(); // Big else if below

                    if (getLongOperatorName(identityGsm) != null)
                        networkName = getLongOperatorName(identityGsm);

                    // Try getting TA
                    try {
                        // Reads the private mTimingAdvance field of the GSM signal strength and
                        // stores the raw value, unconverted, as "GSM_TA_RAW".
                        Class c = gsm.getCellSignalStrength().getClass();
                        try {
                            Field gsmTA = c.getDeclaredField("mTimingAdvance");
                            gsmTA.setAccessible(true);
                            cachedExtras.put("GSM_TA_RAW", String.valueOf(gsmTA.get(gsm.getCellSignalStrength())));
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }

                    // Try getting ARFCN
                    try {
                        // getArfcn is looked up on the identity's runtime class. Only positive
                        // values are stored as "ARFCN".
                        Method m = identityGsm.getClass().getDeclaredMethod("getArfcn");
                        m.setAccessible(true);
                        Integer compareEarfcn = (Integer) m.invoke(identityGsm);
                        if (compareEarfcn > 0)
                            cachedExtras.put("ARFCN", String.valueOf(compareEarfcn));
                    } catch (Exception ex) {
                    }

                    // Try getting SS otherwise
                    if (!ci.isRegistered()) {
                        // For an unregistered GSM cell, the raw mSignalStrength field replaces
                        // getDbm. A raw value in 1..31 is then converted by the ASU step that
                        // follows.
                        try {
                            Class c = gsm.getCellSignalStrength().getClass();
                            try {
                                Field gsmSS = c.getDeclaredField("mSignalStrength");
                                gsmSS.setAccessible(true);
                                dbm = (Integer) gsmSS.get(gsm.getCellSignalStrength());
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Try getting BER
                    try {
                        Class c = gsm.getCellSignalStrength().getClass();
                        try {
                            Field gsmBER = c.getDeclaredField("mBitErrorRate");
                            gsmBER.setAccessible(true);
                            cachedExtras.put("GSM_BER", String.valueOf(gsmBER.get(gsm.getCellSignalStrength())));
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }

                    // Build brand related fixups

                    if (dbm > 0 && dbm < 32) // Probably ASU
                        dbm = asuToDbm(dbm);

                    // The ASU step just above turns a raw field value such as 20 into 20*2-113 =
                    // -73. The platform's own ASU level is stored separately as "ASU".
                    asu = gsm.getCellSignalStrength().getAsuLevel();
                    cachedExtras.put("ASU", String.valueOf(asu));

                    // When the reported dBm falls outside -120..-45, the brand is "doogee", or the
                    // phone is a MediaTek dual SIM, the raw mSignalStrength field is used instead
                    // and read as ASU. For example, 15 becomes 15*2-113 = -83.
                    if ((gsm.getCellSignalStrength().getDbm() < -120 || gsm.getCellSignalStrength().getDbm() > -45) ||
                            Build.BRAND.toLowerCase().equals("doogee") || AppGlobals.isMediaTekDualSim) {
                        try {
                            Class c = gsm.getCellSignalStrength().getClass();
                            try {
                                Field gsmSS = c.getDeclaredField("mSignalStrength");
                                gsmSS.setAccessible(true);
                                dbm = ((int) (Integer) gsmSS.get(gsm.getCellSignalStrength())) * 2 - 113;
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    infoType = "GSM";
                }
                if (ci instanceof CellInfoWcdma) {
                    CellInfoWcdma wcdma = (CellInfoWcdma) ci;
                    CellIdentityWcdma identityWcdma = wcdma.getCellIdentity();

                    mcc = identityWcdma.getMcc();
                    mnc = identityWcdma.getMnc();
                    lac = identityWcdma.getLac();
                    cid = identityWcdma.getCid();

                    if (getLongOperatorName(identityWcdma) != null)
                        networkName = getLongOperatorName(identityWcdma);

                    // Try getting ARFCN
                    try {
                        Method m = identityWcdma.getClass().getDeclaredMethod("getUarfcn");
                        m.setAccessible(true);
                        Integer compareEarfcn = (Integer) m.invoke(identityWcdma);
                        if (compareEarfcn > 0)
                            cachedExtras.put("ARFCN", String.valueOf(compareEarfcn));
                    } catch (Exception e) {}

                    // Try getting PSC
                    try {
                        cachedExtras.put("UMTS_PSC", String.valueOf(identityWcdma.getPsc()));
                    } catch (Exception e) {
                    }
                    dbm = wcdma.getCellSignalStrength().getDbm();

                    // Try getting BER UMTS
                    try {
                        Class c = wcdma.getCellSignalStrength().getClass();
                        try {
                            Field gsmBER = c.getDeclaredField("mBitErrorRate");
                            gsmBER.setAccessible(true);
                            cachedExtras.put("UMTS_BER", String.valueOf(gsmBER.get(wcdma.getCellSignalStrength())));
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }

                    asu = wcdma.getCellSignalStrength().getAsuLevel();
                    cachedExtras.put("ASU", String.valueOf(asu));

                    // For WCDMA the raw-field fallback subtracts 116 instead of scaling ASU, so a
                    // raw 30 becomes -86.
                    if ((wcdma.getCellSignalStrength().getDbm() < -120 || wcdma.getCellSignalStrength().getDbm() > -45) ||
                            Build.BRAND.toLowerCase().equals("doogee") || AppGlobals.isMediaTekDualSim) {
                        try {
                            Class c = wcdma.getCellSignalStrength().getClass();
                            try {
                                Field wcdmaSS = c.getDeclaredField("mSignalStrength");
                                wcdmaSS.setAccessible(true);
                                dbm = (int) ((Integer) wcdmaSS.get(wcdma.getCellSignalStrength())) - 116;
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // A getDbm above -45, or exactly -24 or -120, sends the WCDMA strength through
                    // its toString text. Digits after "ss=" replace dbm, and digits after "rscp="
                    // are stored as "UMTS_RSCP". For example "ss=-85 ... rscp=-97" gives dbm -85
                    // and UMTS_RSCP "-97".
                    if (wcdma.getCellSignalStrength().getDbm() > -45 || (wcdma.getCellSignalStrength().getDbm() == -24 || wcdma.getCellSignalStrength().getDbm() == -120)) {
                        // Parse the signal out of the string form
                        CellSignalStrengthWcdma ssig = (CellSignalStrengthWcdma) wcdma.getCellSignalStrength();
                        if (debug)
                            Log.d("RILHelper", "ss-w-sg: " + ssig.toString());

                        try {
                            if (ssig.toString().contains("ss=")) {
                                // The leading greedy ".*" makes find() pick the last "ss=" in the
                                // text. A value needs at least two digits to match.
                                Pattern conditionsReasonPatternFixes2 = Pattern.compile(".*ss=(?<signal>-?[0-9]{2,3}\\d*).*");
                                Matcher m2 = conditionsReasonPatternFixes2.matcher(ssig.toString());

                                if (m2.find() && m2.group("signal") != null) {
                                    dbm = Integer.parseInt(m2.group("signal"));
                                }

                                Pattern conditionsReasonPatternFixes1 = Pattern.compile(".*rscp=(?<rscp>-?[0-9]{2,3}\\d*).*");
                                Matcher m1 = conditionsReasonPatternFixes1.matcher(ssig.toString());

                                if (m1.find() && m1.group("rscp") != null) {
                                    cachedExtras.put("UMTS_RSCP", m1.group("rscp"));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    infoType = "UMTS";
                }

                if (ci instanceof CellInfoCdma) {
                    // CDMA cells take MCC/MNC from the operator strings, not from the identity.
                    // The second lookup below runs for slot 0 when the first gives MNC 0, -1 or
                    // above 999. The network id becomes lac and the base station id becomes cid.
                    // Both are also stored as "NID" and "BID", with the system id as "SID".
                    CellInfoCdma cdma = (CellInfoCdma) ci;
                    CellIdentityCdma identityCdma = cdma.getCellIdentity();

                    // Some buggy RILs return bogus MNC
                    OperatorInfo modernInfo = getOperatorInfo(simSlot);
                    mcc = modernInfo.mcc;
                    mnc = modernInfo.mnc;

                    if (mnc == 0 || mnc > 999 || mnc == -1) {
                        OperatorInfo legacyInfo = getSimOperatorInfo(0);
                        mcc = legacyInfo.mcc;
                        mnc = legacyInfo.mnc;
                    }

                    if (getLongOperatorName(identityCdma) != null)
                        networkName = getLongOperatorName(identityCdma);

                    lac = identityCdma.getNetworkId();
                    cid = identityCdma.getBasestationId();

                    dbm = cdma.getCellSignalStrength().getCdmaDbm();
                    cachedExtras.put("SID", String.valueOf(identityCdma.getSystemId()));
                    cachedExtras.put("BID", String.valueOf(cid));

                    cachedExtras.put("NID", String.valueOf(lac));

                    // Latitude and longitude come in units of 0.25 arc-seconds, so dividing by
                    // 14400 (4 × 3600) gives degrees. For example 1,440,000 becomes 100.0.
                    // AppUtils.roundTo is then applied with 4.
                    double lat = (double) (identityCdma.getLatitude() / 14400.0);
                    double lon = (double) (identityCdma.getLongitude() / 14400.0);

                    cachedExtras.put("CDMALat", String.valueOf(AppUtils.roundTo(lat, 4)));
                    cachedExtras.put("CDMALong", String.valueOf(AppUtils.roundTo(lon, 4)));

                    // Ec/Io is divided by 10 in integer arithmetic, which truncates toward zero,
                    // so -75 is stored as "-7".
                    cachedExtras.put("EVDO_ECIO", String.valueOf(cdma.getCellSignalStrength().getEvdoEcio() / 10));
                    cachedExtras.put("EVDO_SNR", String.valueOf(cdma.getCellSignalStrength().getEvdoSnr()));
                    cachedExtras.put("CDMA_ECIO", String.valueOf(cdma.getCellSignalStrength().getCdmaEcio() / 10));
                    cachedExtras.put("CDMA_RSSI", String.valueOf(cdma.getCellSignalStrength().getCdmaDbm()));
                    cachedExtras.put("EVDO_RSSI", String.valueOf(cdma.getCellSignalStrength().getEvdoDbm()));

                    asu = cdma.getCellSignalStrength().getAsuLevel();
                    cachedExtras.put("ASU", String.valueOf(asu));

                    infoType = "CDMA";
                }
                if (ci instanceof CellInfoLte) {
                    CellInfoLte lte = (CellInfoLte) ci;
                    CellIdentityLte identityLte = lte.getCellIdentity();

                    mcc = identityLte.getMcc();
                    mnc = identityLte.getMnc();

                    // Try getting LTE_AGGREGATION_ROLE
                    try {
                        // The field is declared on CellInfo and read from this cell. If that read
                        // throws, no LTE_AGGREGATION_ROLE is stored.
                        Field connStatus = CellInfo.class.getDeclaredField("mCellConnectionStatus");
                        connStatus.setAccessible(true);
                        Integer cs = (Integer) connStatus.get(ci);
                        // cs is unboxed for the comparison. A null field value throws, and the
                        // catch leaves the aggregation role unset.
                        if (cs == CellInfo.CONNECTION_PRIMARY_SERVING)
                            cachedExtras.put("LTE_AGGREGATION_ROLE", "PCC");
                        if (cs == CellInfo.CONNECTION_SECONDARY_SERVING)
                            cachedExtras.put("LTE_AGGREGATION_ROLE", "SCC");
                    } catch (Exception ex) {
                    }

                    if (getLongOperatorName(identityLte) != null)
                        networkName = getLongOperatorName(identityLte);

                    lac = identityLte.getTac();
                    cid = identityLte.getCi();
                    // lteDbm is the platform's getDbm. It is the fallback whenever the RSRP
                    // reading is missing or outside the accepted range.
                    int lteDbm = lte.getCellSignalStrength().getDbm();

                    // Try getting EARFCN
                    try {
                        Integer compareEarfcn = identityLte.getEarfcn();
                        if (compareEarfcn > 0)
                            cachedExtras.put("ARFCN", String.valueOf(compareEarfcn));
                    } catch (Exception ex) {
                    }

                    // Try getting LTE PCI
                    try {
                        cachedExtras.put("LTE_PCI", String.valueOf(identityLte.getPci()));
                    } catch (Exception ex) {
                    }

                    // Got LTE CI
                    try {
                        // The LTE cell identity is stored again as text under "LTE_CI". It is the
                        // same value as cid.
                        cachedExtras.put("LTE_CI", String.valueOf(cid));
                    } catch (Exception ex) {
                    }

                    // Try getting LTE bandwidth
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Bandwidth is reported in kHz and stored in MHz by integer division, so
                        // 20000 becomes "20". Non-positive values and Integer.MAX_VALUE are
                        // skipped.
                        int bandwidth = identityLte.getBandwidth();
                        if (bandwidth > 0 && bandwidth < Integer.MAX_VALUE)
                            cachedExtras.put("LTE_DL_BW", String.valueOf((Integer) (bandwidth / 1000)));
                    } else {
                        try {
                            int bandwidth = 0;
                            Class c = identityLte.getClass();
                            try {
                                Method m = c.getDeclaredMethod("getBandwidth");
                                m.setAccessible(true);
                                bandwidth = (Integer) m.invoke(identityLte);
                                if (bandwidth > 0 && bandwidth < Integer.MAX_VALUE)
                                    cachedExtras.put("LTE_DL_BW", String.valueOf((Integer) (bandwidth / 1000)));
                            } catch (Exception ex) {}

                        } catch (Exception ex) {
                        }
                    }

                    // Try getting timing advance
                    try {
                        cachedExtras.put("LTE_TA_RAW", String.valueOf(lte.getCellSignalStrength().getTimingAdvance()));
                    } catch (Exception ex) {
                    }

                    // Try getting LTE RSRP from SS
                    if (Build.VERSION.SDK_INT >= 26) {
                        dbm = lte.getCellSignalStrength().getRsrp();
                        cachedExtras.put("LTE_RSRP", String.valueOf(dbm));
                        // Both this branch and the reflective one below replace an RSRP outside
                        // -140..-40 with getDbm(). LTE_RSRP still keeps the raw RSRP.
                        if (dbm < -140 || dbm > -40)
                            dbm = lteDbm;
                    } else {
                        try {
                            Class c = lte.getCellSignalStrength().getClass();
                            try {
                                Field lteSS = c.getDeclaredField("mRsrp");
                                lteSS.setAccessible(true);
                                // Casting the field value to int goes through Integer. A field of
                                // another type throws, and dbm falls back to lteDbm.
                                dbm = (int) lteSS.get(lte.getCellSignalStrength());
                                cachedExtras.put("LTE_RSRP", String.valueOf(dbm));
                                if (dbm < -140 || dbm > -40)
                                    dbm = lteDbm;
                            } catch (Exception ex) {
                                dbm = lteDbm;
                            }
                        } catch (Exception ex) {
                            dbm = lteDbm;
                        }
                    }

                    // Try getting LTE RSRQ
                    if (Build.VERSION.SDK_INT >= 26) {
                        // RSRQ is brought into a negative range. A value above 20 is divided by
                        // -10, and a value below -20 is divided by 10. For example 105 becomes
                        // -10, -105 becomes -10, and -11 stays -11.
                        int rsrq = lte.getCellSignalStrength().getRsrq();
                        ecio = rsrq;

                        if (rsrq > 20)
                            ecio = rsrq / -10;
                        if (ecio < -20)
                            ecio /= 10;
                        cachedExtras.put("LTE_RSRQ", String.valueOf(ecio));
                    } else {
                        try {
                            Class c = lte.getCellSignalStrength().getClass();
                            try {
                                Field lteECIO = c.getDeclaredField("mRsrq");
                                lteECIO.setAccessible(true);
                                ecio = (int) lteECIO.get(lte.getCellSignalStrength());

                                if (ecio > 20)
                                    ecio = ecio / -10;
                                if (ecio < -20)
                                    ecio /= 10;


                                cachedExtras.put("LTE_RSRQ", String.valueOf(ecio));
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Try getting LTE SNR
                    if (Build.VERSION.SDK_INT >= 26) {
                        // From API 26, LTE_SNR comes from getRssnr and replaces any value
                        // getSignalExtras merged in for the registered cell.
                        cachedExtras.put("LTE_SNR", String.valueOf(lte.getCellSignalStrength().getRssnr()));
                    } else {
                        try {
                            // Do not overwrite if already present
                            if (cachedExtras.get("LTE_SNR") != null)
                                throw new Exception("");
                            Class c = lte.getCellSignalStrength().getClass();
                            try {
                                Field tmpSNR = c.getDeclaredField("mLteRssnr");
                                tmpSNR.setAccessible(true);

                                cachedExtras.put("LTE_SNR", String.valueOf(tmpSNR.get(lte.getCellSignalStrength())));
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Try getting LTE CQI
                    if (Build.VERSION.SDK_INT >= 26) {
                        cachedExtras.put("LTE_CQI", String.valueOf(lte.getCellSignalStrength().getCqi()));
                    } else {
                        try {
                            Class c = lte.getCellSignalStrength().getClass();
                            try {
                                Field lteCQI = c.getDeclaredField("mCqi");
                                lteCQI.setAccessible(true);
                                cachedExtras.put("LTE_CQI", String.valueOf(lteCQI.get(lte.getCellSignalStrength())));
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Get LTE_CQI_IDX
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lte.getCellSignalStrength().getCqiTableIndex() != CellInfo.UNAVAILABLE) {
                        // Reached only from API 31 (S). The version test comes first in the
                        // condition, so older devices never call getCqiTableIndex.
                        cachedExtras.put("LTE_CQI_IDX", String.valueOf(lte.getCellSignalStrength().getCqiTableIndex()));

                        if (debug)
                            Log.d("RILHelper", "LTE_CQI_IDX=" + String.valueOf(lte.getCellSignalStrength().getCqiTableIndex()));
                    }

                    // Get LTE SS
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From API 29, LTE_SS holds the raw getRssi result. Below that, the
                        // ASU-based getLteSignalStrength is converted with asuToDbm. It also
                        // replaces dbm, marked by "LTE_SS_H1", when dbm is still below -140 and
                        // that value is above -40.
                        try {
                            Class c = lte.getCellSignalStrength().getClass();

                            Method m = c.getDeclaredMethod("getRssi");
                            m.setAccessible(true);    //if security settings allow this
                            Object rssi = m.invoke(lte.getCellSignalStrength());

                            cachedExtras.put("LTE_SS", String.valueOf(rssi));
                        } catch (Exception ex) {

                        }
                    } else {
                        try {
                            Class c = lte.getCellSignalStrength().getClass();
                            try {
                                Method m = c.getDeclaredMethod("getLteSignalStrength");
                                m.setAccessible(true);    //if security settings allow this
                                Integer ssi = asuToDbm((Integer) m.invoke(lte.getCellSignalStrength()));

                                if (dbm < -140 && ssi > -40) { // heal
                                    cachedExtras.put("LTE_SS_H1", "true");
                                    dbm = ssi;
                                }

                                cachedExtras.put("LTE_SS", String.valueOf(ssi));
                            } catch (Exception ex) { }
                        } catch (Exception ex) { }
                    }

                    // When getDbm is between 201 and 499, or on the doogee brand with getDbm below
                    // 500, the raw mSignalStrength field minus 141 becomes dbm. Samsung brands are
                    // excluded. For example a raw 50 gives -91.
                    if (((lte.getCellSignalStrength().getDbm() > 200) || Build.BRAND.toLowerCase().equals("doogee")) &&
                            !Build.BRAND.toLowerCase().equals("samsung") && lte.getCellSignalStrength().getDbm() < 500) {
                        try {
                            Class c = lte.getCellSignalStrength().getClass();
                            try {
                                Field lteSS = c.getDeclaredField("mSignalStrength");
                                lteSS.setAccessible(true);
                                dbm = ((int) (Integer) lteSS.get(lte.getCellSignalStrength())) - 141;
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Try heuristics
                    if (dbm > 200 && Math.abs(lte.getCellSignalStrength().getDbm()) > 500 && Math.abs(lte.getCellSignalStrength().getDbm()) < 1400)
                        dbm = (Math.abs(lte.getCellSignalStrength().getDbm()) / 10) * -1;

                    // The heuristic just above only applies while dbm is still above 200 and
                    // getDbm's magnitude is between 501 and 1399. It then divides that magnitude
                    // by ten and negates it, so 950 or -950 becomes -95.
                    asu = lte.getCellSignalStrength().getAsuLevel();
                    cachedExtras.put("ASU", String.valueOf(asu));

                    infoType = "LTE";
                }

                // NR parsing needs API 29 and is skipped on API 29 for manufacturer "ruio" and
                // board "mcaymanlm". There an NR cell matches no branch and keeps the default
                // fields.
                if (Build.VERSION.SDK_INT >= 29 && !(Build.MANUFACTURER.toLowerCase().equals("ruio") && Build.VERSION.SDK_INT == 29) && !(Build.BOARD.toLowerCase().equals("mcaymanlm") && Build.VERSION.SDK_INT == 29)) {
                    if (ci instanceof CellInfoNr) {
                        CellIdentityNr identityNr = (CellIdentityNr) ((CellInfoNr) ci).getCellIdentity();

                        // An NCI of 0 or Long.MAX_VALUE is not stored. The same NCI becomes cid
                        // below, and a large NCI is what later classifies the cell as SA.
                        if (identityNr.getNci() > 0 && identityNr.getNci() != Long.MAX_VALUE) {
                            cachedExtras.put("NR_NCI", String.valueOf(identityNr.getNci()));
                        }

                        // Only the first entry of getBands (API 30) is stored, and only for the
                        // registered cell, as "RIL_REPORTED_BAND". The service-state scan may
                        // overwrite it later.
                        if (Build.VERSION.SDK_INT >= 30) {
                            try {
                                int[] bandArray = new int[0];
                                bandArray = identityNr.getBands();
                                if (bandArray.length > 0) {
                                    if (bandArray[0] != 0 && bandArray[0] != Integer.MAX_VALUE && ci.isRegistered())
                                        cachedExtras.put("RIL_REPORTED_BAND", String.valueOf(bandArray[0]));
                                }
                                if (debug)
                                    Log.d("RILHelper", "Bands RIL reports: " + Arrays.toString(bandArray));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // getDbm is taken only when positive. The sign flip further down then
                        // negates it, so a reported 95 ends as -95. SS-RSRP replaces it whenever
                        // it is not Integer.MAX_VALUE.
                        if (((CellInfoNr) ci).getCellSignalStrength() != null
                                && ((CellInfoNr) ci).getCellSignalStrength().getDbm() > 0
                                && ((CellInfoNr) ci).getCellSignalStrength().getDbm() < Integer.MAX_VALUE)
                            dbm = ((CellInfoNr) ci).getCellSignalStrength().getDbm();

                        // Trying to populate extras
                        if (identityNr.getNrarfcn() > 0 && identityNr.getNrarfcn() != Integer.MAX_VALUE)
                            cachedExtras.put("ARFCN", String.valueOf(identityNr.getNrarfcn()));
                        if (identityNr.getPci() > 0)
                            cachedExtras.put("NR_PCI", String.valueOf(identityNr.getPci()));
                        if (identityNr.getNci() > 0)
                            cid = identityNr.getNci(); // We'll need this for SA/NSA detection
                        // The NR TAC goes into the "LTE_TAC" extra, which is copied into lac after
                        // the type branches.
                        if (identityNr.getTac() > 0)
                            cachedExtras.put("LTE_TAC", String.valueOf(identityNr.getTac()));
                        try {
                            // Integer.valueOf throws on a null or non-numeric string. MCC and MNC
                            // then stay at -1.
                            mcc = Integer.valueOf(identityNr.getMccString());
                            mnc = Integer.valueOf(identityNr.getMncString());
                        } catch (Exception ex) {
                        }


                        CellSignalStrengthNr ss = (CellSignalStrengthNr) ((CellInfoNr) ci).getCellSignalStrength();
                        if (debug)
                            Log.d("RILHelper", "RILHelper: CellSignalStrengthNr=1=" + ss.toString());

                        if (ss.getSsRsrp() < Integer.MAX_VALUE) {
                            dbm = ss.getSsRsrp();
                            if (debug)
                                Log.d("RILHelper", "RILHelper: CellSignalStrengthNr=2=" + dbm);
                        }

                        try {
                            // All six NR measurements are stored as reported, including
                            // Integer.MAX_VALUE for unavailable ones.
                            cachedExtras.put("NR_SS_RSRP", String.valueOf(ss.getSsRsrp()));
                            cachedExtras.put("NR_SS_RSRQ", String.valueOf(ss.getSsRsrq()));
                            cachedExtras.put("NR_SS_SINR", String.valueOf(ss.getSsSinr()));
                            cachedExtras.put("NR_CSI_RSRP", String.valueOf(ss.getCsiRsrp()));
                            cachedExtras.put("NR_CSI_RSRQ", String.valueOf(ss.getCsiRsrq()));
                            cachedExtras.put("NR_CSI_SINR", String.valueOf(ss.getCsiSinr()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Try historical method too
                        if (telephony.getSignalStrength() != null && ci.isRegistered()) {
                            // For the registered NR cell, the SignalStrength text is parsed too.
                            // Values found there overwrite the getter-based NR extras, but
                            // Integer.MAX_VALUE matches are skipped.
                            String signalStrengthString = telephony.getSignalStrength().toString();
                            if (debug)
                                Log.d("RILHelper", "RILHelper: maybeNR: " + signalStrengthString);
                            try {
                                if (signalStrengthString.contains("CellSignalStrengthNr")) {
                                    // Each key needs at least one space after "=", and ssRsrp must
                                    // be negative, so "ssRsrp = -95" matches while "ssRsrp=-95"
                                    // does not. Each find() matches one alternative, so one named
                                    // group is filled per iteration.
                                    Pattern conditionsReasonPatternFixes = Pattern.compile("(ssRsrp\\s*?\\=\\s+?(?<ssRsrp>-\\d+)?)|" +
                                            "(ssSinr\\s*?\\=\\s+?(?<ssSinr>(-|)\\d+)?)|" +
                                            "(ssRsrq\\s*?\\=\\s+?(?<ssRsrq>(-|)\\d+)?)|" +
                                            "(csiRsrp\\s*?\\=\\s+?(?<csiRsrp>(-|)\\d+)?)|" +
                                            "(csiRsrq\\s*?\\=\\s+?(?<csiRsrq>(-|)\\d+)?)|" +
                                            "(csiSinr\\s*?\\=\\s+?(?<csiSinr>(-|)\\d+)?)");

                                    Matcher m = conditionsReasonPatternFixes.matcher(signalStrengthString);

                                    Integer ssRsrp = null;
                                    Integer ssSinr = null;
                                    Integer ssRsrq = null;
                                    Integer csiRsrp = null;
                                    Integer csiRsrq = null;
                                    Integer csiSinr = null;

                                    while (m.find()) {
                                        // Process all matches, pick last one
                                        String ssRsrpMatcher = m.group("ssRsrp");
                                        if (ssRsrpMatcher != null) {
                                            try {
                                                ssRsrp = Integer.valueOf(m.group("ssRsrp"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        String ssSinrMatcher = m.group("ssSinr");
                                        if (ssSinrMatcher != null) {
                                            try {
                                                ssSinr = Integer.valueOf(m.group("ssSinr"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        String ssRsrqMatcher = m.group("ssRsrq");
                                        if (ssRsrqMatcher != null) {
                                            try {
                                                ssRsrq = Integer.valueOf(m.group("ssRsrq"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        String csiRsrpMatcher = m.group("csiRsrp");
                                        if (csiRsrpMatcher != null) {
                                            try {
                                                csiRsrp = Integer.valueOf(m.group("csiRsrp"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        String csiRsrqMatcher = m.group("csiRsrq");
                                        if (csiRsrqMatcher != null) {
                                            try {
                                                csiRsrq = Integer.valueOf(m.group("csiRsrq"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        if (m.group("csiSinr") != null) {
                                            try {
                                                csiSinr = Integer.valueOf(m.group("csiSinr"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }

                                    // The parsed values are added only when at least one SS value
                                    // matched. CSI values alone are not enough.
                                    if (ssRsrp != null || ssSinr != null || ssRsrq != null) { // Add extras

                                        Map nrExtra = new HashMap<String, String>();

                                        try {
                                            if (ssRsrp != null && ssRsrp != Integer.MAX_VALUE)
                                                nrExtra.put("NR_SS_RSRP", ssRsrp.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        try {
                                            if (ssRsrq != null && ssRsrq != Integer.MAX_VALUE)
                                                nrExtra.put("NR_SS_RSRQ", ssRsrq.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        try {
                                            if (ssSinr != null && ssSinr != Integer.MAX_VALUE)
                                                nrExtra.put("NR_SS_SINR", ssSinr.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        try {
                                            if (csiRsrp != null && csiRsrp != Integer.MAX_VALUE)
                                                nrExtra.put("NR_CSI_RSRP", csiRsrp.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        try {
                                            if (csiRsrq != null && csiRsrq != Integer.MAX_VALUE)
                                                nrExtra.put("NR_CSI_RSRQ", csiRsrq.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        try {
                                            if (csiSinr != null && csiSinr != Integer.MAX_VALUE)
                                                nrExtra.put("NR_CSI_SINR", csiSinr.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // When the current dbm is outside -140..-40, the parsed
                                        // ssRsrp is used, if one matched.
                                        if ((dbm > -40 || dbm < -140) && ssRsrp != null)
                                            dbm = ssRsrp;

                                        cachedExtras.putAll(nrExtra); // Done
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                        infoType = "NR";
                    }
                }

                try {
                    // NR reports this as a different property
                    if (cachedExtras.containsKey("LTE_TAC"))
                        lac = Integer.valueOf((String) cachedExtras.get("LTE_TAC"));
                } catch (Exception ex) { // Just in case
                }

                // From API 29 an NR cell starts as "NR" for both type and subtype. Other cells
                // take the RIL family and name only when they are registered GSM or UMTS, or their
                // class was not detected. Both strings must also be known and at most one cell
                // registered. For example, a registered WCDMA cell on HSPA+ gets "UMTS" and
                // "HSPA+".
                if (Build.VERSION.SDK_INT >= 29 && ci instanceof CellInfoNr) {
                    networkType = infoType;
                    infoString = networkType;
                } else {
                    if ((!infoType.equals("UNKNOWN") && !ci.isRegistered()) || infoType.equals("CDMA") || infoType.equals("LTE") || infoType.equals("NR")) {
                        // Use the detected cell type, ignoring RIL info
                        networkType = infoType;
                        infoString = networkType;
                    } else {
                        networkType = networkTypeToFamily(netType);
                        infoString = networkTypeToString(netType);
                    }

                    if (networkType.equals("UNKNOWN") || infoString.equals("UNKNOWN") || isDualSim) {
                        networkType = infoType;
                        infoString = networkType;
                    }
                }

                if (debug)
                    Log.d("RILHelper", "Looking at class " + ci.getClass().getSimpleName());

                // This check forces the detected type whenever the RIL family disagrees with the
                // CellInfo class, for example a CellInfoWcdma while the slot reports LTE.
                // networkTypeToFamily never returns "NR", so NR cells always take this branch.
                if ((ci instanceof CellInfoCdma && !networkTypeToFamily(netType).equals("CDMA")) ||
                        ((ci instanceof CellInfoWcdma) && !networkTypeToFamily(netType).equals("UMTS")) ||
                        ((ci instanceof CellInfoGsm) && !networkTypeToFamily(netType).equals("GSM")) ||
                        (ci instanceof CellInfoLte) && !networkTypeToFamily(netType).equals("LTE") ||
                        (Build.VERSION.SDK_INT >= 29 && ci instanceof CellInfoNr) && !networkTypeToFamily(netType).equals("NR")
                ) {

                    if (debug)
                        Log.d("RILHelper", "Looking not equal, assigning " + infoType + " because it reports " + networkTypeToFamily(netType) + " for " + ci.toString());

                    networkType = infoType;
                    infoString = networkType;
                } else {
                    if (debug)
                        Log.d("RILHelper", "Looking equal");
                }

                // Positive readings are negated after all per-type fixups. Zero passes through
                // unchanged.
                if (dbm > 0)
                    dbm = -dbm;

                // Sanitize some data
                try {
                    if (cachedExtras.containsKey("ARFCN")) {
                        // On Samsung hardware an ARFCN below 50 is dropped. A non-numeric value
                        // throws and leaves the map unchanged.
                        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                            if (Integer.valueOf((String) cachedExtras.get("ARFCN")) < 50)
                                cachedExtras.remove("ARFCN"); // Bogus value on Samsung
                        }
                    }
                } catch (Exception ex) {
                }

                // Add FTM extras if needed
                if (ci.isRegistered() || dSize == 1) {
                    // Reader extras go onto the registered cell, or onto the only cell when the
                    // list has one entry. The Samsung reader applies only up to API 28 (P); Sony
                    // has no API limit.
                    if (Build.MANUFACTURER.toLowerCase().equals("samsung") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                        cachedExtras.putAll(getSamsungExtras());
                    else if (Build.MANUFACTURER.toLowerCase().equals("sony"))
                        cachedExtras.putAll(getSonyExtras());

                    // Log reader
                    if (AppGlobals.preferences.getBoolean("read_logcat_ftm_qualcomm", false))
                        cachedExtras.putAll(getQualcommExtras());
                }

                if (carrierAggregation)
                    cachedExtras.put("_internal_is_carrier_aggregation", "true");
                carrierAggregation = false;

                // Figure out a way to determine if we're actually on a device with multiple SIMs
                int maxSims = 2;

                if (debug)
                    Log.d("RILHelper", "hacky1");

                try {
                    // maxSims stays 2 if getSimCount throws. It bounds the service-state loop and
                    // decides whether the service state's MCC/MNC may override the cell's codes.
                    maxSims = getSimCount();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (debug)
                    Log.d("RILHelper", "SIMs: " + maxSims);

                // One pass per SIM index looks for a service state whose MCC/MNC and data radio
                // family match this cell. Most exits are continue statements. The continue at the
                // end of the try also skips the "#3" log, so that log only appears when something
                // in the try throws.
                for (int i = 0; i < maxSims; i++) {

                    if (debug)
                        Log.d("RILHelper", "hacky1.5:" + i + " of " + maxSims);
                    // The test also admits -1, so cells with unknown codes still reach the scan.
                    // Integer.MAX_VALUE codes do not.
                    if (ci.isRegistered() && mcc < 999 && mnc < 999) {

                        if (debug)
                            Log.d("RILHelper", "hacky2");

                        NetworkTypeMapper mapper = new NetworkTypeMapper();

                        try {
                            Object ph = telephony;
                            Object ph1 = null;

                            // Before API 29 on multi-SIM devices, index i's service state is
                            // fetched by reflection, preferring getServiceStateForSubscriber(int)
                            // over getServiceState(int); a null result skips the index. Otherwise
                            // the default getServiceState() is used for every index.
                            if (maxSims > 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                Method _ph;
                                try {
                                    _ph = ph.getClass().getMethod("getServiceStateForSubscriber", new Class[]{int.class});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    _ph = null;
                                }
                                try {
                                    if (_ph == null)
                                        _ph = ph.getClass().getMethod("getServiceState", new Class[]{int.class});
                                    if (debug)
                                        Log.d("RILHelper", "getSSS");
                                    _ph.setAccessible(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    ph1 = _ph.invoke(ph, new Integer(i));

                                    if (ph1 == null)
                                        continue;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    Method _ph;
                                    _ph = ph.getClass().getMethod("getServiceState");
                                    _ph.setAccessible(true);
                                    ph1 = _ph.invoke(ph);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // With an alternate telephony manager present, the default service
                            // state is read from telephony, not from the alternate manager. i is
                            // set to 999, so the loop ends after this pass.
                            if (AppGlobals.telephonyManagerAlt != null) {
                                try {
                                    Method _ph;
                                    _ph = ph.getClass().getMethod("getServiceState");
                                    _ph.setAccessible(true);
                                    ph1 = _ph.invoke(ph);
                                    i = 999;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // SS for BW handling
                            Object serviceState = ph1;

                            if (serviceState != null) {
                                if (debug)
                                    Log.d("RILHelper", "serviceState getCellBandwidths for type " + ci.toString());
                                // Try getting bandwidth
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    // Each reported bandwidth above 100 is divided by 1000, and
                                    // anything else becomes 0. With two or more entries, [20000,
                                    // 10000] is stored as "2CC : 20, 10". A failure of this
                                    // reflective call is not caught locally and ends the scan for
                                    // this cell.
                                    Method m = serviceState.getClass().getDeclaredMethod("getCellBandwidths");
                                    m.setAccessible(true);    //if security settings allow this
                                    int[] cellBandwidths = (int[]) m.invoke(serviceState);

                                    ArrayList mangledBandwidths = new ArrayList();

                                    for (int v : cellBandwidths) {
                                        int adjV = 0;
                                        if (v > 100)
                                            adjV = v / 1000;
                                        mangledBandwidths.add(adjV);
                                    }

                                    if (mangledBandwidths.size() > 1) {
                                        cachedExtras.put("RIL_REPORTED_BANDWIDTHS", mangledBandwidths.size() + "CC : " + Arrays.toString(mangledBandwidths.toArray()).replace("[", "").replace("]", ""));
                                    }
                                }
                            }

                            if (serviceState == null)
                                continue;

                            // The physical channel configuration is read by method and then by
                            // field only for debug logging. Nothing from it enters the record.
                            try {
                                Method m = serviceState.getClass().getDeclaredMethod("getPhysicalChannelConfigList");
                                m.setAccessible(true);    //if security settings allow this
                                List physicalHwServiceStates = (List) m.invoke(serviceState);

                                if (debug) {
                                    Log.d("RILHelper", "SS-PHYS-1: " + physicalHwServiceStates.size());
                                    Log.d("RILHelper", "SS-PHYS-1: " + ((PhysicalChannelConfig) physicalHwServiceStates.get(0)).toString());
                                }
                            } catch (Exception ex) {
                                if (debug)
                                    Log.d("RILHelper", "SS-PHYS-1: FAIL");
                                if (debug)
                                    ex.printStackTrace();
                            }

                            try {
                                Field m = serviceState.getClass().getDeclaredField("mLastPhysicalChannelConfigList");
                                m.setAccessible(true);    //if security settings allow this
                                List physicalHwServiceStates = (List) m.get(serviceState);

                                if (debug) {
                                    Log.d("RILHelper", "SS-PHYS-2: " + physicalHwServiceStates.size());
                                    Log.d("RILHelper", "SS-PHYS-2: " + ((PhysicalChannelConfig) physicalHwServiceStates.get(0)).toString());
                                }
                            } catch (Exception ex) {
                                if (debug)
                                    Log.d("RILHelper", "SS-PHYS-1: FAIL");
                                if (debug)
                                    ex.printStackTrace();
                            }

                            String strMccMnc2;

                            try {
                                Method m2 = serviceState.getClass().getDeclaredMethod("toString");
                                m2.setAccessible(true);

                                String ssresult = (String) m2.invoke(serviceState);


                                if (debug)
                                    Log.d("RILHelper", "SS-ON_C:" + ssresult);

                                // The service-state text is searched for mMcc, mMnc and a single
                                // two- or three-digit band in mBands, and the last match of each
                                // wins. A band is stored only for the registered cell.
                                Pattern conditionsReasonPatternMcc = Pattern.compile("(mMcc\\s*?\\=(\\s*)?(?<mMcc>\\d{2,3})?)|" +
                                        "(mMnc\\s*?\\=(\\s*)?(?<mMnc>\\d{2,3})?)" +
                                        "|(mBands\\s*?\\=(\\s*)?\\[(?<mBands>\\d{2,3})\\]?)");

                                Matcher m_mq = conditionsReasonPatternMcc.matcher(ssresult);

                                String mBands = null;
                                String mMcc = null;
                                String mMnc = null;

                                while (m_mq.find()) {
                                    // Process all matches
                                    if (m_mq.group("mMcc") != null)
                                        mMcc = m_mq.group("mMcc"); // pick last one
                                    if (m_mq.group("mMnc") != null)
                                        mMnc = m_mq.group("mMnc");
                                    if (m_mq.group("mBands") != null)
                                        mBands = m_mq.group("mBands");
                                }

                                if (mBands != null && AppUtils.isNumeric(mBands) && ci.isRegistered()) {
                                    cachedExtras.put("RIL_REPORTED_BAND", mBands);
                                }

                                // A service state without MCC or MNC cannot be tied to this cell
                                if (mMcc == null || mMnc == null || mMcc.equals(String.valueOf(Integer.MAX_VALUE)) || mMnc.equals(String.valueOf(Integer.MAX_VALUE))) {
                                    continue;
                                }

                                // MCC and MNC are joined as strings, so "310" and "260" give
                                // "310260".
                                strMccMnc2 = mMcc + mMnc;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                continue;
                            }

                            // With two or more MNCs seen recently, everything after this point is
                            // skipped for the index. That includes the NR status,
                            // carrier-aggregation and operator-name steps.
                            if (seenMncs.size() > 1) // higher priority
                                continue;

                            if (debug)
                                Log.d("RILHelper", "Made MCCMNC:" + strMccMnc2);

                            // The first three characters are the MCC and the rest the MNC, with
                            // leading zeros stripped. "310026" becomes "31026", which then
                            // compares equal to the numeric join of mcc 310 and mnc 26.
                            String rawStrMcc2 = strMccMnc2.substring(0, 3);
                            String rawStrMnc2 = strMccMnc2.substring(3);

                            if (debug) {
                                Log.d("RILHelper", "Made MCC:" + rawStrMcc2);
                                Log.d("RILHelper", "Made MNC:" + rawStrMnc2);
                            }

                            if (rawStrMnc2.startsWith("0"))
                                rawStrMnc2 = AppUtils.stripLeadingZeros(rawStrMnc2);

                            strMccMnc2 = rawStrMcc2 + rawStrMnc2;

                            if (debug)
                                Log.d("RILHelper", "Made MCC/MNC:" + strMccMnc2);

                            // The data radio technology is read from the field and then from the
                            // getter. The getter wins when both exist, and -1 remains when neither
                            // does.
                            int rilDataRT = -1;

                            try {
                                Field m3 = serviceState.getClass().getDeclaredField("mRilDataRadioTechnology");
                                m3.setAccessible(true);    //if security settings allow this
                                int rilDataRadioTechnology = -1;
                                rilDataRadioTechnology = (int) m3.get(serviceState);
                                rilDataRT = rilDataRadioTechnology;
                            } catch (Exception ex) {
                            }

                            try {
                                Method m3 = serviceState.getClass().getDeclaredMethod("getRilDataRadioTechnology");
                                m3.setAccessible(true);    //if security settings allow this
                                int rilDataRadioTechnology = -1;
                                rilDataRadioTechnology = (int) m3.invoke(serviceState);
                                rilDataRT = rilDataRadioTechnology;
                            } catch (Exception ex) {
                            }

                            if (debug)
                                Log.d("RILHelper", "it is " + strMccMnc2 + " vs " + mcc + " and " + mnc + ", also " + networkType + " vs " + mapper.rilRadioTechToFamily(rilDataRT) + "/" + mapper.rilRadioTechToName(rilDataRT) + "(" + rilDataRT +")");
                            if (maxSims == 1) { // Only trust this if there's single SIM.
                                mcc = Integer.valueOf(rawStrMcc2);
                                mnc = Integer.valueOf(rawStrMnc2);
                            }

                            // Goes on only when the joined codes match this cell's and the radio
                            // family agrees with networkType, or no radio technology was found. A
                            // single SIM has just copied mcc and mnc from these strings. NR never
                            // equals a family from rilRadioTechToFamily, so NR cells pass only
                            // with rilDataRT -1.
                            if (("" + mcc + mnc).equals(strMccMnc2) && (networkType.equals(mapper.rilRadioTechToFamily(rilDataRT)) || rilDataRT == -1)) {
                                if (debug)
                                    Log.d("RILHelper", "hacky3");

                                try {
                                    // A getNrStatus result of 3 is stored as EN-DC connected and 2
                                    // as available. The raw number is kept as "NR_STATUS" as well.
                                    Method m3 = serviceState.getClass().getDeclaredMethod("getNrStatus");
                                    m3.setAccessible(true);    //if security settings allow this
                                    int nrstatus = 0;
                                    nrstatus = (int) m3.invoke(serviceState);

                                    cachedExtras.put("NR_STATUS", String.valueOf(nrstatus));

                                    if (nrstatus == 3)
                                        cachedExtras.put("NR_ENDC_CONNECTED", "true");
                                    else if (nrstatus == 2)
                                        cachedExtras.put("NR_ENDC_AVAILABLE", "true");
                                } catch (Exception ex) {
                                }

                                // Each of the following vendor methods and fields is optional. One
                                // that is missing, or returns another type, is skipped by its own
                                // catch without affecting the rest.
                                try {
                                    Method m3 = serviceState.getClass().getDeclaredMethod("get5gStatus");
                                    m3.setAccessible(true);    //if security settings allow this
                                    int nrstatus = 0;
                                    nrstatus = (int) m3.invoke(serviceState);
                                    if (nrstatus == 1) {
                                        cachedExtras.put("NR_UPPER_LAYER_INDICATOR", "true");
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    Method m3 = serviceState.getClass().getDeclaredMethod("getEndcStatus");
                                    m3.setAccessible(true);    //if security settings allow this
                                    int nrstatus = 0;
                                    nrstatus = (int) m3.invoke(serviceState);

                                    if (nrstatus == 1) {
                                        cachedExtras.put("NR_ENDC_AVAILABLE", "true");
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    Method m3 = serviceState.getClass().getDeclaredMethod("getNrBearerStatus");
                                    m3.setAccessible(true);    //if security settings allow this
                                    int nrstatus = 0;
                                    nrstatus = (Integer) m3.invoke(serviceState);

                                    if (nrstatus == 1)
                                        cachedExtras.put("NR_BEARER_STATUS", "Allocated");
                                    else if (nrstatus == 2)
                                        cachedExtras.put("NR_BEARER_STATUS", "MMW Allocated");
                                } catch (Exception ex) {
                                }

                                try {
                                    Method m3 = serviceState.getClass().getDeclaredMethod("getRestrictDcnrStatus");
                                    m3.setAccessible(true);    //if security settings allow this
                                    int nrstatus = 0;
                                    nrstatus = (Integer) m3.invoke(serviceState);

                                    if (nrstatus == 1)
                                        cachedExtras.put("NR_DCNR_STATUS", "Restricted");
                                } catch (Exception ex) {
                                }

                                try {
                                    Field m3 = serviceState.getClass().getDeclaredField("isNrAvailable");
                                    m3.setAccessible(true);    //if security settings allow this
                                    boolean nrstatus = false;
                                    nrstatus = (boolean) m3.get(serviceState);

                                    if (nrstatus)
                                        cachedExtras.put("NR_AVAILABLE", "true");
                                } catch (Exception ex) {
                                }

                                try {
                                    Field m3 = serviceState.getClass().getDeclaredField("isEnDcAvailable");
                                    m3.setAccessible(true);    //if security settings allow this
                                    boolean nrstatus = false;
                                    nrstatus = (boolean) m3.get(serviceState);

                                    if (nrstatus)
                                        cachedExtras.put("NR_ENDC_AVAILABLE", "true");
                                } catch (Exception ex) {
                                }

                                // Parse the data registration info
                                try {
                                    Method m1 = serviceState.getClass().getDeclaredMethod("toString");
                                    m1.setAccessible(true);
                                    String ssrr = (String) m1.invoke(serviceState);

                                    if (debug)
                                        Log.d("RILHelper", "ssresultstring1: " + ssrr);

                                    // Parsing starts at "DataSpecificRegistrationInfo". If that
                                    // text is absent, indexOf gives -1, substring throws, and no
                                    // key from this block is stored.
                                    String ssresultstring = ssrr.substring(ssrr.indexOf("DataSpecificRegistrationInfo"));

                                    if (debug)
                                        Log.d("RILHelper", "ssresultstring1.5: " + ssresultstring);

                                    // Keys already set by the reflective calls above keep their
                                    // values, and a literal "false" (or an nsaState of "0") is
                                    // never stored. Frequency range digits 1 to 4 become Low,
                                    // Medium, High and mmWave; a 0 is skipped with continue.
                                    Pattern conditionsReasonPatternII = Pattern.compile("(nsaState\\s+?\\=\\s+?(?<nsaState>\\d)?)|" +
                                            "(isEnDcAvailable\\s+?\\=\\s+?(?<isEnDcAvailable>true|false)?)|" +
                                            "(isNrAvailable\\s+?\\=\\s+?(?<isNrAvailable>true|false)?)|" +
                                            "(isDcNrRestricted\\s+?\\=\\s+?(?<isDcNrRestricted>true|false)?)|" +
                                            "(mNrFrequencyRange\\s*?\\=\\s*?(?<mNrFrequencyRange>0|1|2|3|4)?)|" +
                                            "(mIsUsingCarrierAggregation\\s+?\\=\\s+?(?<mIsUsingCarrierAggregation>true|false)?)|" +
                                            "(nrState\\s*?\\=\\s*?(?<nrState>RESTRICTED|NOT_RESTRICTED|CONNECTED)?)|" +
                                            "(nrStatus\\s*?\\=\\s*?(?<nrStatus>RESTRICTED|NOT_RESTRICTED|CONNECTED)?)|" +
                                            "(mIsUsingNonTerrestrialNetwork\\s*?\\=\\s*?(?<mIsUsingNonTerrestrialNetwork>true|false)?)");

                                    Matcher m = null;
                                    m = conditionsReasonPatternII.matcher(ssresultstring);

                                    while (m.find()) {
                                        // Process all matches
                                        if (m.group("isEnDcAvailable") != null && (!cachedExtras.containsKey("NR_ENDC_AVAILABLE") && !m.group("isEnDcAvailable").trim().toLowerCase().equals("false")))
                                            cachedExtras.put("NR_ENDC_AVAILABLE", m.group("isEnDcAvailable"));
                                        if (m.group("isNrAvailable") != null && (!cachedExtras.containsKey("NR_AVAILABLE") && !m.group("isNrAvailable").trim().toLowerCase().equals("false")))
                                            cachedExtras.put("NR_AVAILABLE", m.group("isNrAvailable"));
                                        if (m.group("isDcNrRestricted") != null && (!cachedExtras.containsKey("NR_DCNR_RESTRICTED") && !m.group("isDcNrRestricted").trim().toLowerCase().equals("false")))
                                            cachedExtras.put("NR_DCNR_RESTRICTED", m.group("isDcNrRestricted"));
                                        if (m.group("nrState") != null && (!cachedExtras.containsKey("NR_STATE") && !m.group("nrState").trim().toLowerCase().equals("false")))
                                            cachedExtras.put("NR_STATE", m.group("nrState"));
                                        if (m.group("mNrFrequencyRange") != null && !cachedExtras.containsKey("NR_FREQUENCY_RANGE")) {
                                            String freqRange = m.group("mNrFrequencyRange");
                                            if ("0".equals(freqRange)) { // Unknown range
                                                continue;
                                            }
                                            String rangeName = "Unknown: " + freqRange;
                                            if ("1".equals(freqRange))
                                                rangeName = "Low";
                                            if ("2".equals(freqRange))
                                                rangeName = "Medium";
                                            if ("3".equals(freqRange))
                                                rangeName = "High";
                                            if ("4".equals(freqRange))
                                                rangeName = "mmWave";
                                            cachedExtras.put("NR_FREQUENCY_RANGE", rangeName);
                                        }
                                        if (m.group("nrStatus") != null && (!cachedExtras.containsKey("NR_STATUS") && !m.group("nrStatus").trim().toLowerCase().equals("false")))
                                            cachedExtras.put("NR_STATUS", m.group("nrStatus"));
                                        if (m.group("nsaState") != null && (!cachedExtras.containsKey("NR_DCNR_STATUS") && !m.group("nsaState").trim().toLowerCase().equals("0")))
                                            cachedExtras.put("NR_DCNR_STATUS", m.group("nsaState"));
                                        // Carrier aggregation in the registration text renames an
                                        // LTE cell's subtype to "LTE-A" only when its joined codes
                                        // match the service state's.
                                        if (m.group("mIsUsingCarrierAggregation") != null && (m.group("mIsUsingCarrierAggregation").trim().toLowerCase().equals("true") && ("" + mcc + mnc).equals(strMccMnc2))) {
                                            if (ci instanceof CellInfoLte)
                                                infoString = "LTE-A";
                                        }
                                        if (m.group("mIsUsingNonTerrestrialNetwork") != null && (!cachedExtras.containsKey("RIL_NTN_AVAILABLE") && !m.group("mIsUsingNonTerrestrialNetwork").trim().toLowerCase().equals("false")))
                                            cachedExtras.put("RIL_NTN_AVAILABLE", m.group("mIsUsingNonTerrestrialNetwork"));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // For a CDMA cell, the rest runs only when its SID is non-zero and
                                // equals the service state's mSystemId; otherwise the next index
                                // is tried. A matching state may refine the subtype from the data
                                // radio technology. It may also replace the operator name with
                                // getDataOperatorAlphaLong.
                                if (networkType.equals("CDMA")) {
                                    int myTempSid;

                                    try {
                                        myTempSid = Integer.valueOf((String) cachedExtras.get("SID"));
                                        if (myTempSid == 0) continue;
                                    } catch (Exception ex2) {
                                        ex2.printStackTrace();
                                        myTempSid = 0;
                                    }

                                    try {
                                        Field f3 = serviceState.getClass().getDeclaredField("mSystemId");
                                        f3.setAccessible(true);

                                        if (myTempSid != (int) f3.get(serviceState)) continue;
                                    } catch (Exception ex1) {
                                        ex1.printStackTrace();
                                    }

                                    // TelephonyManager.NETWORK_TYPE_UNKNOWN is 0, so this test
                                    // does not exclude the -1 default. -1 maps to "UNKNOWN-1",
                                    // which never equals "CDMA".
                                    if (rilDataRT != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                                        if (networkType.equals(mapper.rilRadioTechToFamily(rilDataRT))) {
                                            infoString = mapper.rilRadioTechToName(rilDataRT);
                                        }
                                    }

                                    try {
                                        Method method = serviceState.getClass().getMethod("getDataOperatorAlphaLong");
                                        method.setAccessible(true);
                                        String operatorName = (String) method.invoke(serviceState);
                                        networkName = operatorName;
                                    } catch (Exception e) {
                                        if (debug)
                                            Log.e("RILHelper", "Cannot get subscriber info #1");
                                    }
                                }
                            }

                            // The carrier-aggregation field is read whenever a service state gets
                            // this far, even without a code match. The LTE-A rename still needs
                            // the match.
                            try {
                                Field mIsUsingCarrierAggregation = serviceState.getClass().getDeclaredField("mIsUsingCarrierAggregation");
                                mIsUsingCarrierAggregation.setAccessible(true);
                                carrierAggregation = (boolean) mIsUsingCarrierAggregation.get(serviceState);

                                // Set LTE-A if CA is active on LTE cell
                                if (("" + mcc + mnc).equals(strMccMnc2)) {
                                    if (ci instanceof CellInfoLte && carrierAggregation)
                                        infoString = "LTE-A";
                                }
                            } catch (Exception e) {
                                if (debug)
                                    Log.e("RILHelper", "Cannot get subscriber info #2");
                            }

                            try {
                                if (debug)
                                    Log.d("RILHelper", "hacky provider name? " + networkName);
                                // A null or empty operator name falls back to the service state's
                                // long alpha name.
                                if (networkName == null || "".equals(networkName)) {
                                    Method method = serviceState.getClass().getDeclaredMethod("getOperatorAlphaLong");
                                    method.setAccessible(true);
                                    String operatorName = (String) method.invoke(serviceState);

                                    networkName = operatorName;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Only NR cells continue past here. They take a subtype from the radio
                            // technology name in the service-state text with any "NR_" prefix
                            // removed, e.g. "getRilDataRadioTechnology=14(LTE)" gives "LTE".
                            if (!"NR".equals(networkType))
                                continue;

                            try {
                                Method method = serviceState.getClass().getDeclaredMethod("toString");
                                method.setAccessible(true);
                                String operatorName = (String) method.invoke(serviceState);

                                if (debug)
                                    Log.d("RILHelper", "ServiceState.toString? " + operatorName);

                                Pattern conditionsReasonPatternII = Pattern.compile("(getRilDataRadioTechnology\\=\\d+\\((?<RadioTech>\\w+)\\))");

                                Matcher m = conditionsReasonPatternII.matcher(operatorName);

                                while (m.find()) {
                                    if (m.group("RadioTech") != null)
                                        infoString = m.group("RadioTech").replace("NR_", "");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            continue;
                        } catch (Exception ex) {
                            // Fall back to default behavior
                        }

                        if (debug)
                            Log.d("RILHelper", "Cannot get subscriber info #3 ");
                    }
                }

                // With the subscription API preference off and only the primary telephony manager
                // in use, "LTE_DL_BW" is removed from the record's extras.
                if (!AppGlobals.preferences.getBoolean("use_subscription_api", true) && AppGlobals.telephonyManager != null && AppGlobals.telephonyManagerAlt == null) {
                    cachedExtras.remove("LTE_DL_BW");
                }

                // Invalid dBm values are converted from a raw scale on MediaTek dual SIM devices.
                // GSM and UMTS use offsets 113 and 116 halved: 20 becomes -46 for GSM.
                if (!AppUtils.isValidDbm(dbm) && AppGlobals.mediaTekTelephonyManager != null) {
                    if (networkType.equals("GSM"))
                        dbm = (dbm - 113) / 2;
                    if (networkType.equals("UMTS"))
                        dbm = (dbm - 116) / 2;
                }

                boolean isPrimaryCell = ci.isRegistered();

                // NR subtype: a cid above 100000 that is not one of the listed sentinels means
                // "SA". Otherwise the cell is "SA" only when a cached SA record exists on a
                // single-SIM device, and it borrows that record's codes; anything else is "NSA".
                // Both fallback outcomes set cid to 0. An NCI of 5000000 gives SA, while 0 or
                // 2147483647 gives NSA.
                if ("NR".equals(networkType)) {
                    if (debug)
                        cachedExtras.put("NSA Decision #1.5", String.valueOf(cid));

                    if (cid != -1 && cid != 0 && cid > 100000 && cid != 2147483647L && cid != Long.MAX_VALUE && cid != Long.MAX_VALUE && cid != 268435455L) {
                        infoString = "SA"; // Actually SA
                    } else {
                        if (findNrCell(true) != null && maxSims == 1) {
                            CellRecord bogusRecord = findNrCell(true);
                            mcc = bogusRecord.mcc;
                            mnc = bogusRecord.mnc;
                            infoString = "SA";
                        } else {
                            infoString = "NSA";
                        }
                        cid = 0;
                    }

                    if (debug) {
                        cachedExtras.put("NSA Decision #1", infoString);
                        cachedExtras.put("connectedCount", String.valueOf(connectionCount));
                    }
                }

                // For the only registered cell with a missing MNC, the codes come from the primary
                // manager's service-state operator numeric. That is skipped when an alternate
                // manager exists or a cached SA cell does.
                if ((mnc < 0 || mnc == Integer.MAX_VALUE) && isPrimaryCell && connectionCount == 1) {
                    try {
                        if (AppGlobals.telephonyManagerAlt == null && !hasStandaloneNr()) {
                            String netop = AppGlobals.telephonyManager.getServiceState().getOperatorNumeric();
                            OperatorInfo parsedSSRecord = AppUtils.parseOperatorNumeric(netop);

                            if (parsedSSRecord != null) {
                                mcc = parsedSSRecord.mcc;
                                mnc = parsedSSRecord.mnc;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // With no cached SA cell, NSA records on single-SIM devices, or with the
                // subscription API preference on, are adjusted. They get lac 0 instead of
                // Integer.MAX_VALUE and cid 0 for the two listed sentinel values. They also take
                // the last registered MCC/MNC when their own are 0, -1 or Integer.MAX_VALUE.
                if ("NSA".equals(infoString) && !hasStandaloneNr()) {
                    if (telephony.getPhoneCount() == 1 || AppGlobals.preferences.getBoolean("use_subscription_api", true)) {
                        if (lac == Integer.MAX_VALUE)
                            lac = 0; // Prevent collision
                        if (!(cid == 2147483647L || cid == 268435455L))
                            cid = cid;
                        else
                            cid = 0;
                        if (mcc == Integer.MAX_VALUE || mcc == 0 || mcc == -1)
                            mcc = lastMcc;
                        if (mnc == Integer.MAX_VALUE || mnc == 0 || mnc == -1)
                            mnc = lastMnc;
                    }
                }

                // For the registered NR cell from API 29, the service state's bandwidths set
                // LTE_DL_BW. On a single SIM with one registered cell, a single bandwidth is
                // stored directly. With two or more, the largest is stored only if it exceeds 20
                // MHz and the cache holds exactly one connected LTE and one connected NR record.
                // [100000, 20000] gives "100".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ci instanceof CellInfoNr && telephony.getServiceState() != null && ci.isRegistered()) {
                    // Try to refresh bandwidths
                    try {
                        int[] cellBandwidths = telephony.getServiceState().getCellBandwidths();
                        int maxBw = 0;
                        ArrayList mangledBandwidths = new ArrayList();

                        for (int v : cellBandwidths) {
                            int adjV = 0;
                            if (v > 100)
                                adjV = v / 1000;
                            if (maxBw < adjV)
                                maxBw = adjV;
                            mangledBandwidths.add(adjV);
                        }

                        if (debug)
                            Log.d("RILHelper", "serviceState getCellBandwidths parsing with CellInfoNr");

                        if (maxSims == 1 && connectionCount == 1 && mangledBandwidths.size() == 1) {
                            // Obtain def bandwidth
                            cachedExtras.put("LTE_DL_BW", String.valueOf(maxBw));

                            if (debug)
                                Log.d("RILHelper", "SA?" + cachedExtras.toString());
                        } else if (maxSims == 1 && connectionCount == 1 && mangledBandwidths.size() >= 2) { // NSA
                            // Try to fix NSA bandwidth
                            if (debug)
                                Log.d("RILHelper", "maxSims == 1 && connectionCount == 1 && finalFixedBandwidths.size() >= 2");
                            int LTEPCCCells = 0;
                            int NRNSACells = 0;

                            List<CellRecord> cells = getRegisteredCells();

                            for (CellRecord tmpRecord : cells) {
                                if (tmpRecord.networkType.equals("LTE") && tmpRecord.connected)
                                    LTEPCCCells++;
                                if (tmpRecord.networkType.equals("NR"))
                                    NRNSACells++;
                            }
                            if (debug)
                                Log.d("RILHelper", "LTEPCCCells=" + LTEPCCCells + ",NRCells=" + NRNSACells + ",maxBWInList=" + maxBw);

                            if (LTEPCCCells == 1 && NRNSACells == 1 && maxBw > 20) {
                                cachedExtras.put("LTE_DL_BW", String.valueOf(maxBw));
                                if (debug)
                                    Log.d("RILHelper", "NSA?" + cachedExtras.toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Actually put them on the map!
                CellRecord record = new CellRecord(simSlot, mcc, mnc, lac, cid, dbm, networkType, infoString,
                        cachedExtras, AppGlobals.lastLocation, isPrimaryCell, !ci.isRegistered(),
                        AppGlobals.versionName, networkName, new Timestamp(new Date().getTime()).toString());

                // The MNC is copied with the MCC without a check of its own, so it may be -1 or
                // Integer.MAX_VALUE.
                if (ci.isRegistered() && mcc > 0 && mcc < Integer.MAX_VALUE) {
                    lastMcc = mcc;
                    lastMnc = mnc;
                }

                // Non-NR records are cached at once. NR records are cached only with
                // "use_old_nr_method" off. Ambiguous MNCs zero their codes, NSA records are marked
                // connected, and so is an SA record when no cell in the list is registered.
                if (!networkType.equals("NR"))
                    AppGlobals.cacheCell(record);
                if (networkType.equals("NR")) {
                    if (!AppGlobals.preferences.getBoolean("use_old_nr_method", false)) {
                        if (seenMncs.size() > 1) { // Ambiguous MNCs
                            record.mnc = 0;
                            record.mcc = 0;
                        }
                        if (infoString.equals("NSA") || (infoString.equals("SA")) && connectionCount == 0)
                            record.connected = true; // Fix for NSA

                        AppGlobals.cacheCell(record);
                    }
                }

                if (debug)
                    Log.d("RILHelper", "[onCellInfoChanged] radio " + simSlot + " put on " + record.toString());
            }

            if (Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT < 29) {
                // Check Secondary signal.
                try {
                    String strEnd = telephony.getSignalStrength().toString();
                    if (telephony.getAllCellInfo() == null)
                        strEnd.contains("primary=CellSignalStrengthNr");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The older string-based NR route runs when "use_old_nr_method" is on with at most one
            // MNC seen, or when the cache already holds an NSA record. Its early return below API
            // 28 or without a SignalStrength also skips super.onCellInfoChanged.
            CellRecord nrCell = findNrCell(false);

            Build.MANUFACTURER.toLowerCase().equals("ruio");

            try {
                if ((AppGlobals.preferences.getBoolean("use_old_nr_method", false) && seenMncs.size() <= 1) || nrCell != null) {
                    // Try to retrieve older NR records from older SDKs
                    if (Build.VERSION.SDK_INT < 28 || telephony.getSignalStrength() == null)
                        return;

                    String strEnd = telephony.getSignalStrength().toString();
                    if (debug)
                        Log.d("RILHelper", "Old NR method=" + strEnd);

                    if (strEnd.contains("CellSignalStrengthNr")) {
                        Pattern conditionsReasonPattern2 = Pattern.compile("(ssRsrp\\s*?\\=\\s+?(?<ssRsrp>-\\d+)?)|" +
                                "(ssSinr\\s*?\\=\\s+?(?<ssSinr>(-|)\\d+)?)|" +
                                "(ssRsrq\\s*?\\=\\s+?(?<ssRsrq>(-|)\\d+)?)|" +
                                "(csiRsrp\\s*?\\=\\s+?(?<csiRsrp>(-|)\\d+)?)|" +
                                "(csiRsrq\\s*?\\=\\s+?(?<csiRsrq>(-|)\\d+)?)|" +
                                "(csiSinr\\s*?\\=\\s+?(?<csiSinr>(-|)\\d+)?)");

                        // Only the text from the first "CellSignalStrengthNr" up to the next "}"
                        // is parsed. Without that brace, substring throws and the outer catch ends
                        // the route.
                        int startPoint = strEnd.indexOf("CellSignalStrengthNr");
                        int endPoint = strEnd.indexOf("}", startPoint);

                        String strNCInfo = strEnd.substring(startPoint, endPoint);

                        Matcher m = conditionsReasonPattern2.matcher(strNCInfo);

                        Integer ssRsrp = null;
                        Integer ssSinr = null;
                        Integer ssRsrq = null;
                        Integer csiRsrp = null;
                        Integer csiRsrq = null;
                        Integer csiSinr = null;

                        while (m.find()) {
                            // Process all matches, pick last one
                            String ssRsrpMatcher = m.group("ssRsrp");
                            if (ssRsrpMatcher != null) {
                                try {
                                    ssRsrp = Integer.valueOf(m.group("ssRsrp"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            String ssSinrMatcher = m.group("ssSinr");
                            if (ssSinrMatcher != null) {
                                try {
                                    ssSinr = Integer.valueOf(m.group("ssSinr"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            String ssRsrqMatcher = m.group("ssRsrq");
                            if (ssRsrqMatcher != null) {
                                try {
                                    ssRsrq = Integer.valueOf(m.group("ssRsrq"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            String csiRsrpMatcher = m.group("csiRsrp");
                            if (csiRsrpMatcher != null) {
                                try {
                                    csiRsrp = Integer.valueOf(m.group("csiRsrp"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            String csiRsrqMatcher = m.group("csiRsrq");
                            if (csiRsrqMatcher != null) {
                                try {
                                    csiRsrq = Integer.valueOf(m.group("csiRsrq"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            String csiSinrMatcher = m.group("csiSinr");
                            if (csiSinrMatcher != null) {
                                try {
                                    csiSinr = Integer.valueOf(m.group("csiSinr"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // The route continues only when an SS value was found. A record is cached
                        // only if SS-RSRP itself was found.
                        if (ssRsrp != null || ssSinr != null || ssRsrq != null) { // Add extras
                            Map cachedExtras = new HashMap();

                            try {
                                if (ssRsrp != null && ssRsrp != Integer.MAX_VALUE)
                                    cachedExtras.put("NR_SS_RSRP", ssRsrp.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (debug)
                                Log.d("RILHelper", "old NR method RSRP: " + ssRsrp);
                            try {
                                if (ssRsrq != null && ssRsrq != Integer.MAX_VALUE)
                                    cachedExtras.put("NR_SS_RSRQ", ssRsrq.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                if (ssSinr != null && ssSinr != Integer.MAX_VALUE)
                                    cachedExtras.put("NR_SS_SINR", ssSinr.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                if (csiRsrp != null && csiRsrp != Integer.MAX_VALUE)
                                    cachedExtras.put("NR_CSI_RSRP", csiRsrp.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                if (csiRsrq != null && csiRsrq != Integer.MAX_VALUE)
                                    cachedExtras.put("NR_CSI_RSRQ", csiRsrq.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                if (csiSinr != null && csiSinr != Integer.MAX_VALUE)
                                    cachedExtras.put("NR_CSI_SINR", csiSinr.toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // NOW TRY TO PARSE HISTORICAL CELL INFO

                            long newCid = 0;
                            Integer newTac = 0;
                            int newMnc = 0, newMcc = 0;
                            String nrClass = "";

                            try {
                                if (debug)
                                    Log.d("RILHelper", "NR-1-1");
                                // Above API 28, the first CellInfoNr block of the cell list's text
                                // is scanned for MCC, MNC, TAC, PCI, NR-ARFCN, NCI, NR TAC and
                                // band. mTac and mNrTac both feed newTac, and the later one in the
                                // text wins. The NCI becomes the record's cid.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    // getAllCellInfo can return null, and toString then throws.
                                    // The catch logs "Ex111A", and the route continues with codes
                                    // 0.
                                    String newString = telephony.getAllCellInfo().toString();
                                    if (debug)
                                        Log.d("RILHelper", "NR-1-2:" + newString);
                                    if (newString.contains("CellInfoNr")) {
                                        // start on nr pattern
                                        String nrPattern = "(mMcc\\s*?=\\s*?(?<MCC>\\d+))|(mMnc\\s*?=\\s*?(?<MNC>\\d+))|(mTac\\s*?=\\s*?(?<TAC>\\d+))|" +
                                                "(mPci\\s*?=\\s*?(?<PCI>\\d+))|(mNrArfcn\\s*?=\\s*?(?<ARFCN>\\d+))|(mNci\\s*?=\\s*?(?<NCI>\\d+))|" +
                                                "(mNrTac\\s*?=\\s*?(?<NRTAC>\\d+))|(mBands\\s*?\\=(\\s*)?\\[(?<mBands>\\d{2,3})\\]?)";
                                        Pattern conditionsReasonPatternII = Pattern.compile(nrPattern);
                                        int startPointTwo = newString.indexOf("CellInfoNr");
                                        int endPointTwo = newString.indexOf("}", startPointTwo);

                                        String strNCInfoTwo = newString.substring(startPointTwo, endPointTwo);

                                        Matcher mTwo = conditionsReasonPatternII.matcher(strNCInfoTwo);
                                        if (debug)
                                            Log.d("RILHelper", "NR-1-2");

                                        Long inputNci = 0L;
                                        Integer inputPci = 0, inputArfcn = 0;
                                        String inputBands = null;

                                        while (mTwo.find()) {
                                            String PCI_MATCH = mTwo.group("PCI");
                                            if (PCI_MATCH != null) {
                                                try {
                                                    inputPci = Integer.valueOf(mTwo.group("PCI")); // pick last one
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            String TAC_MATCH = mTwo.group("TAC");
                                            if (TAC_MATCH != null) {
                                                try {
                                                    newTac = Integer.valueOf(mTwo.group("TAC")); // pick last one
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            if (strNCInfoTwo.contains("mNrTac") && mTwo.group("NRTAC") != null) {
                                                try {
                                                    newTac = Integer.valueOf(mTwo.group("NRTAC")); // pick last one
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            String ARFCN_MATCH = mTwo.group("ARFCN");
                                            if (ARFCN_MATCH != null) {
                                                try {
                                                    inputArfcn = Integer.valueOf(mTwo.group("ARFCN")); // pick last one
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            String NCI_MATCH = mTwo.group("NCI");
                                            if (NCI_MATCH != null) {
                                                try {
                                                    inputNci = Long.valueOf(mTwo.group("NCI")); // pick last one
                                                    newCid = inputNci;
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            String MCC_MATCH = mTwo.group("MCC");
                                            if (MCC_MATCH != null) {
                                                try {
                                                    newMcc = Integer.valueOf(mTwo.group("MCC")); // pick last one
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            String MNC_MATCH = mTwo.group("MNC");
                                            if (MNC_MATCH != null) {
                                                try {
                                                    newMnc = Integer.valueOf(mTwo.group("MNC")); // pick last one
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            String mBands = mTwo.group("mBands");
                                            if (mBands != null) {
                                                try {
                                                    inputBands = mTwo.group("mBands");
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            if (inputBands != null) {
                                                if (AppUtils.isNumeric(inputBands))
                                                    cachedExtras.put("RIL_REPORTED_BAND", inputBands);
                                            }

                                            if (debug)
                                                Log.d("RILHelper", "NR-1-2-1: " + newTac + "-" + inputPci + "-" + inputArfcn + "-" + inputNci + "-" + newCid + "-" + newMcc + ":" + newMnc + "~" + inputBands);
                                        }

                                        if (inputArfcn > 0)
                                            cachedExtras.put("ARFCN", String.valueOf(inputArfcn));
                                        if (inputPci > 0)
                                            cachedExtras.put("NR_PCI", String.valueOf(inputPci));
                                    }

                                    // With an alternate manager present, and the service-state
                                    // text showing both "isNrAvailable = true" and
                                    // "isEnDcAvailable = true", the state's operator numeric
                                    // replaces the parsed codes.
                                    if (AppGlobals.telephonyManagerAlt != null) {
                                        try {
                                            ServiceState serviceState = telephony.getServiceState();
                                            String sServiceState = serviceState.toString();


                                            if (sServiceState.contains("isNrAvailable = true")
                                                    && sServiceState.contains("isEnDcAvailable = true")) {
                                                if (debug)
                                                    Log.d("RILHelper", "NR-1-2-1");

                                                String operatorNumeric = serviceState.getOperatorNumeric();
                                                OperatorInfo parsed = AppUtils.parseOperatorNumeric(operatorNumeric);

                                                if (parsed != null) {
                                                    newMnc = parsed.mnc;
                                                    newMcc = parsed.mcc;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Unknown markers are normalised: a TAC of Integer.MAX_VALUE
                                    // becomes 0, the two cid sentinels become 0, and missing
                                    // MCC/MNC fall back to the last registered values.
                                    if (newTac == Integer.MAX_VALUE)
                                        newTac = 0;
                                    if ((newCid == 2147483647L) || (newCid == 268435455L))
                                        newCid = 0;

                                    if (newMcc == Integer.MAX_VALUE || newMcc == 0 || newMcc == -1)
                                        newMcc = lastMcc;
                                    if (newMnc == Integer.MAX_VALUE || newMnc == 0 || newMnc == -1)
                                        newMnc = lastMnc;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("RILHelper", "Ex111A");
                            }

                            // Codes still at 0 are taken from the last connected cached record
                            // that carries an "NR_STATE" extra. This step is skipped when an
                            // alternate manager exists.
                            if (newMnc == 0 || newMcc == 0) {
                                if (AppGlobals.telephonyManagerAlt == null) {
                                    if (debug)
                                        Log.d("RILHelper", "Ex111B");
                                    List<CellRecord> registeredCells = getRegisteredCells();
                                    for (int ii3 = 0; ii3 < registeredCells.size(); ii3++) {
                                        if (registeredCells.get(ii3) != null && (registeredCells.get(ii3).getExtras() != null && registeredCells.get(ii3).getExtras().containsKey("NR_STATE"))) {
                                            newMnc = registeredCells.get(ii3).mnc;
                                            newMcc = registeredCells.get(ii3).mcc;
                                        }
                                    }
                                }
                            }

                            try {
                                // On Samsung brands, the comma-separated "ril.signal.param0"
                                // property fills NR_PCI, NR_SS_RSRP, NR_SS_SINR and NR_SS_RSRQ
                                // from fields 3 to 6 when those keys are missing. Fields equal to
                                // the literals compared here are skipped. Fewer than seven fields
                                // throws, and the exception is caught.
                                if (Build.BRAND.toLowerCase().equals("samsung") & AppGlobals.telephonyManagerAlt == null) {
                                    String onspc = AppUtils.execCommand("getprop ril.signal.param0");
                                    String[] vals = onspc.split(",");
                                    if (!cachedExtras.containsKey("NR_PCI") && !"255".equals(vals[3])) {
                                        cachedExtras.put("NR_PCI", vals[3]);
                                    }
                                    if (!cachedExtras.containsKey("NR_SS_SINR") && !"-3276".equals(vals[5])) {
                                        cachedExtras.put("NR_SS_SINR", vals[5]);
                                    }
                                    if (!cachedExtras.containsKey("NR_SS_RSRQ") && !"-32768".equals(vals[6])) {
                                        cachedExtras.put("NR_SS_RSRQ", vals[6]);
                                    }
                                    if (!cachedExtras.containsKey("NR_SS_RSRP") && !"-32768".equals(vals[4])) {
                                        cachedExtras.put("NR_SS_RSRP", vals[4]);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Same SA rule as the list path: an NCI above 100000 that is not a
                            // sentinel gives "SA", anything else "NSA".
                            if (newCid != -1 && newCid != 0 && newCid > 100000 && (newCid != 2147483647L) && (newCid != Long.MAX_VALUE) && (newCid != Long.MAX_VALUE) && (newCid != 268435455L))
                                nrClass = "SA";
                            else
                                nrClass = "NSA";

                            if (debug)
                                cachedExtras.put("NSA Decision #2", nrClass);

                            // The record uses the parsed SS-RSRP as its signal. An NSA record is
                            // stored as secondary rather than primary while a cached SA cell
                            // exists. Several recently seen MNCs zero its codes.
                            if (ssRsrp != null) {
                                if (seenMncs.size() > 1) {
                                    newMcc = 0;
                                    newMnc = 0;
                                }

                                boolean isSecondaryCell;
                                boolean isPrimaryCell;
                                if (hasStandaloneNr() && "NSA".equals(nrClass)) {
                                    isSecondaryCell = true;
                                    isPrimaryCell = false;
                                } else {
                                    isPrimaryCell = true;
                                    isSecondaryCell = false;
                                }

                                CellRecord record = new CellRecord(simSlot, newMcc, newMnc, newTac, newCid, ssRsrp,
                                        "NR", nrClass, cachedExtras, AppGlobals.lastLocation, isPrimaryCell,
                                        isSecondaryCell, AppGlobals.versionName, null, new Timestamp(new Date().getTime()).toString());

                                if (debug)
                                    Log.d("RILHelper", "NR-1-4 " + record.toString());
                                AppGlobals.cacheCell(record);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onCellInfoChanged(cil);
    }

    /**
     * Legacy path, ignored with a log line whenever "newcellapi_enabled" is true. It first caches
     * each neighbouring cell, then one serving record built from the CellLocation, the operator
     * codes, lastDbm and the shared extras map. CDMA locations take codes from getOperatorInfo,
     * others from getSimOperatorInfo.
     */
    @Override
    public void onCellLocationChanged(CellLocation cl) { // OLD API
        if (AppGlobals.preferences.getBoolean("newcellapi_enabled", true)) {
            Log.d("RILHelper", "Using new API, ignoring for radio " + simSlot);
            return;
        }

        if (debug)
            Log.d("RILHelper", "OLD API");

        Log.d("RILHelper", "SIM " + simSlot + " loc is " + cl);

        int mcc = 0;
        int mnc = 0;
        int lac = 0;
        int cid = 0;

        // CDMA locations replace these codes below. Neighbour records built later use whichever
        // codes opInfo holds at that point.
        OperatorInfo opInfo = getSimOperatorInfo(simSlot);
        mcc = opInfo.mcc;
        mnc = opInfo.mnc;

        if (cl instanceof android.telephony.cdma.CdmaCellLocation) {
            cid = ((android.telephony.cdma.CdmaCellLocation) cl).getBaseStationId();
            lac = ((android.telephony.cdma.CdmaCellLocation) cl).getNetworkId();
            int sid = ((android.telephony.cdma.CdmaCellLocation) cl).getSystemId();

            opInfo = getOperatorInfo(simSlot);
            mcc = opInfo.mcc;
            mnc = opInfo.mnc;

            try {
                // Coordinates are stored only when the latitude is not Integer.MAX_VALUE. Both are
                // divided by 14400 to turn 0.25 arc-second units into degrees.
                if (((android.telephony.cdma.CdmaCellLocation) cl).getBaseStationLatitude() != Integer.MAX_VALUE) {
                    double lat = (double) (((android.telephony.cdma.CdmaCellLocation) cl).getBaseStationLatitude() / 14400.0);
                    double lon = (double) (((android.telephony.cdma.CdmaCellLocation) cl).getBaseStationLongitude() / 14400.0);

                    extras.put("CDMALat", String.valueOf(AppUtils.roundTo(lat, 4)));
                    extras.put("CDMALong", String.valueOf(AppUtils.roundTo(lon, 4)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                extras.put("SID", String.valueOf(sid));
            } catch (Exception e) {
                e.printStackTrace();
            }
            extras.put("BID", String.valueOf(cid));

            try {
                extras.put("NID", String.valueOf(lac));
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else if (cl instanceof GsmCellLocation) {
            cid = ((GsmCellLocation) cl).getCid();
            lac = ((GsmCellLocation) cl).getLac();

            // The slot's family decides how getPsc is used. "UMTS" and "UNKNOWN" store it as
            // "UMTS_PSC". On Samsung hardware with "LTE", a positive value is stored as "LTE_PCI".
            String netType = networkTypeToFamily(getNetworkType(simSlot));

            try {
                if (netType.equals("UMTS"))
                    extras.put("UMTS_PSC", String.valueOf(((GsmCellLocation) cl).getPsc()));
            } catch (Exception e) {
            }
            try {
                if (netType.equals("LTE") && Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                    int PCIHack = ((GsmCellLocation) cl).getPsc();
                    if (PCIHack > 0)
                        extras.put("LTE_PCI", String.valueOf(PCIHack));
                }
            } catch (Exception e) {
            }

            try {
                if (netType.equals("UNKNOWN"))
                    extras.put("UMTS_PSC", String.valueOf(((GsmCellLocation) cl).getPsc()));
            } catch (Exception e) {}

            try {

                // A private mLtePci field, when the runtime class has one, overwrites any LTE_PCI
                // stored above.
                Field lteCellId = cl.getClass().getDeclaredField("mLtePci");
                lteCellId.setAccessible(true);
                extras.put("LTE_PCI", String.valueOf(lteCellId.get(cl)));
            } catch (Exception ex) {
            }
        } else {
            // Any other location type, including null, gives cid and lac -1. The serving record is
            // still built.
            Log.d("RILHelper", "WTF cellid type");
            cid = -1;
            lac = -1;
        }

        try {
            if (AppGlobals.preferences.getBoolean("newcellapi_enabled", true) == false) {
                if (getNeighboringCells(simSlot) != null) {
                    for (Iterator<NeighboringCellInfo> iter = getNeighboringCells(simSlot).iterator(); iter.hasNext(); ) {
                        NeighboringCellInfo ci = iter.next();

                        // RSSI outside -140..-40 is treated as ASU, so 12 becomes 12*2-113 = -89.
                        // A 99 becomes 85.
                        int dbm_a = ci.getRssi();
                        if (dbm_a > -40 || dbm_a < -140)
                            dbm_a = asuToDbm(dbm_a);

                        Map cachedExtras = new HashMap();

                        // Try getting PSC
                        try {
                            cachedExtras.put("UMTS_PSC", String.valueOf(ci.getPsc()));
                        } catch (Exception e) {
                        }

                        // Neighbours take the slot's operator codes and name, not their own.
                        // Family and subtype come from each neighbour's network type. The two
                        // flags are false, true, the same pattern used for unregistered cells in
                        // onCellInfoChanged.
                        CellRecord record = new CellRecord(simSlot, opInfo.mcc, opInfo.mnc, ci.getLac(), ci.getCid(), dbm_a,
                                networkTypeToFamily(ci.getNetworkType()), networkTypeToString(ci.getNetworkType()),
                                cachedExtras, AppGlobals.lastLocation, false, true,
                                AppGlobals.versionName, getOperatorName(simSlot), new Timestamp(new Date().getTime()).toString());

                        AppGlobals.cacheCell(record);
                        Log.d("RILHelper", "[onCellLocationChanged-1] radio " + simSlot + " put on " + record.toString());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("RILHelper", "onCellLocationChanged failed, reason: " + ex.toString());
            ex.printStackTrace();
        }

        Build.MANUFACTURER.toLowerCase().equals("motorola");

        // Reader extras follow the same manufacturer choice as the new path, but Samsung has no
        // API-level limit here.
        HashMap cachedExtras = new HashMap();

        // FTM file
        if (Build.MANUFACTURER.toLowerCase().equals("samsung"))
            cachedExtras.putAll(getSamsungExtras());
        else if (Build.MANUFACTURER.toLowerCase().equals("sony"))
            cachedExtras.putAll(getSonyExtras());

        if (carrierAggregation)
            cachedExtras.put("_internal_is_carrier_aggregation", "true");
        carrierAggregation = false;

        // Log reader
        if (AppGlobals.preferences.getBoolean("read_logcat_ftm_qualcomm", false))
            cachedExtras.putAll(getQualcommExtras());

        // Merged into the shared extras field, so keys from earlier calls remain until
        // onSignalStrengthsChanged replaces the whole map.
        this.extras.putAll(cachedExtras);

        try {
            // An "LTE_TAC" extra left in the shared map replaces the location's lac, provided it
            // parses as an integer.
            if (extras.containsKey("LTE_TAC"))
                lac = Integer.valueOf((String) extras.get("LTE_TAC"));
        } catch (Exception ex) {
        }

        // The serving record's signal is lastDbm from the latest onSignalStrengthsChanged, or 0 if
        // none has run yet.
        CellRecord record = new CellRecord(simSlot, mcc, mnc, lac, cid, lastDbm,
                networkTypeToFamily(getNetworkType(simSlot)), networkTypeToString(getNetworkType(simSlot)),
                extras, AppGlobals.lastLocation, true, false,
                AppGlobals.versionName, getOperatorName(simSlot), new Timestamp(new Date().getTime()).toString());
        AppGlobals.cacheCell(record);
        Log.d("RILHelper", "[onCellLocationChanged-2] radio " + simSlot + " put on " + record.toString());

    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        if (debug)
            Log.d("RILHelper", "TDI: " + telephonyDisplayInfo.toString());
    }

    /**
     * Stores the new SignalStrength for getSignalExtras. On the new API it triggers
     * refreshCellInfo and returns without calling the superclass. On the legacy path it derives
     * one dBm for the slot from GSM ASU, CDMA or EVDO values and, on LTE, from RSRP or getDbm. It
     * then applies fixups, replaces the shared extras and refreshes the cell info.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        this.signalStrength = signalStrength;

        if (AppGlobals.preferences.getBoolean("newcellapi_enabled", true)) {
            refreshCellInfo(); // Force a re-check of the cell info
            return;
        }

        HashMap cachedExtras = new HashMap();
        // netType is read once. It drives the CDMA/EVDO choice, the LTE block, the CDMA extras and
        // the Huawei UMTS extra.
        int netType = getNetworkType(simSlot);

        int dbm = -1;

        if (signalStrength.isGsm()) {
            // An ASU of 99 counts as unknown and leaves dbm at -1. A GSM value already below -1 is
            // taken as dBm directly.
            int asu = signalStrength.getGsmSignalStrength();
            if (asu == 99)
                asu = -1;
            if (asu != -1)
                dbm = asuToDbm(asu);
            if (signalStrength.getGsmSignalStrength() < -1)
                dbm = signalStrength.getGsmSignalStrength();
        } else {
            if (netType == TelephonyManager.NETWORK_TYPE_EVDO_0 || netType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                    netType == TelephonyManager.NETWORK_TYPE_EVDO_B || netType == TelephonyManager.NETWORK_TYPE_EHRPD)
                dbm = signalStrength.getEvdoDbm();
            if (netType == TelephonyManager.NETWORK_TYPE_1xRTT || netType == TelephonyManager.NETWORK_TYPE_CDMA)
                dbm = signalStrength.getCdmaDbm();
        }
        // Any path that left -1 converts the GSM value. An ASU of 99 gives 99*2-113 = 85, which
        // the check further down turns back into -1.
        if (dbm == -1) {
            try {
                dbm = asuToDbm(signalStrength.getGsmSignalStrength());
            } catch (Exception ex) {
            }
        }

        if (netType == TelephonyManager.NETWORK_TYPE_LTE) {
            // LTE has other signal types that may be read out

            try {
                // On LTE the reflective getLteRsrp result replaces dbm. Above -30 or below -140,
                // getDbm is used instead. While dbm is still -1 or 0, CDMA, EVDO and GSM-ASU
                // values are tried in turn.
                Method lteRssi = signalStrength.getClass().getDeclaredMethod("getLteRsrp");

                lteRssi.setAccessible(true);
                dbm = (int) lteRssi.invoke(signalStrength);

                cachedExtras.put("LTE_RSRP", String.valueOf(dbm));
            } catch (Exception ex) {
            }

            try {
                Method m2 = signalStrength.getClass().getDeclaredMethod("getDbm");
                m2.setAccessible(true);    //if security settings allow this

                if (dbm > -30 || dbm < -140)
                    dbm = (int) m2.invoke(signalStrength);
            } catch (Exception ex) {
            }

            if (dbm == -1 || dbm == 0) {
                try {
                    dbm = signalStrength.getCdmaDbm();
                } catch (Exception ex) {
                }
            }
            if (dbm == -1 || dbm == 0) {
                try {
                    dbm = signalStrength.getEvdoDbm();

                } catch (Exception ex) {
                }
            }
            if (dbm == -1 || dbm == 0) {
                try {
                    dbm = asuToDbm(signalStrength.getGsmSignalStrength());

                } catch (Exception ex) {
                }
            }
        }

        // These extras mirror the CellInfoCdma ones of the new path, with Ec/Io divided by 10 in
        // integer arithmetic.
        if (netType == TelephonyManager.NETWORK_TYPE_CDMA || netType == TelephonyManager.NETWORK_TYPE_EVDO_0
                || netType == TelephonyManager.NETWORK_TYPE_EVDO_A || netType == TelephonyManager.NETWORK_TYPE_EVDO_B
                || netType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            // CDMAOne has additional data

            cachedExtras.put("EVDO_ECIO", String.valueOf(signalStrength.getEvdoEcio() / 10));
            cachedExtras.put("EVDO_SNR", String.valueOf(signalStrength.getEvdoSnr()));
            cachedExtras.put("CDMA_ECIO", String.valueOf(signalStrength.getCdmaEcio() / 10));
            cachedExtras.put("CDMA_RSSI", String.valueOf(signalStrength.getCdmaDbm()));
            cachedExtras.put("EVDO_RSSI", String.valueOf(signalStrength.getEvdoDbm()));
        }

        // 85 is exactly asuToDbm(99). Any other value above 1 is then negated, so 70 becomes -70.
        if (dbm == 85)
            dbm = -1;

        if (dbm > 1)
            dbm *= -1;

        // Some buggy RILs always show erraneous value of 113 on empty values
        if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
            // On Huawei, -113 (asuToDbm of 0) or 0 is replaced by getDbm. UMTS networks also get
            // "UMTS_ECIO" from a reflective getWcdmaEcio.
            if (dbm == -113 || dbm == 0) {
                try {
                    Method wcdmaSS = signalStrength.getClass().getDeclaredMethod("getDbm");
                    wcdmaSS.setAccessible(true);
                    dbm = (int) wcdmaSS.invoke(signalStrength);
                } catch (Exception ex) {
                }
            }

            if (networkTypeToFamily(netType).equals("UMTS")) {
                try {
                    Method wcdmaSS = signalStrength.getClass().getDeclaredMethod("getWcdmaEcio");
                    wcdmaSS.setAccessible(true);
                    cachedExtras.put("UMTS_ECIO", String.valueOf(wcdmaSS.invoke(signalStrength)));
                } catch (Exception ex) {
                }
            }
        }

        // getSignalExtras is merged last, so its keys overwrite same-named ones computed here,
        // such as LTE_RSRP.
        cachedExtras.putAll(getSignalExtras());

        // lastDbm and the whole extras map are replaced before refreshCellInfo runs. The
        // onCellLocationChanged call it triggers on this path therefore uses this reading.
        lastDbm = dbm;
        extras = cachedExtras;
        Log.d("RILHelper", "isGSM and " + dbm);
        refreshCellInfo();

        super.onSignalStrengthsChanged(signalStrength);
    }

    /**
     * Matches the log reader's samples to cached LTE records. A match needs the sample's PCI to
     * equal the record's "LTE_PCI" and its signal to be within 1 of the record's; a record at -95
     * accepts -96, -95 and -94. A match writes the EARFCN as the record's "ARFCN". Work is done
     * only while the first listener reports an LTE or UNKNOWN family for slot 0, which adds
     * "QualcommAPI"="1".
     */
    public HashMap getQualcommExtras() {
        HashMap logMapper = new HashMap();

        if (qualcommReader != null && qualcommReader.getSamples() != null) {
            List signal = qualcommReader.getSamples();

            // LTE ONLY
            try {
                if ((networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("LTE")) ||
                        (networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("UNKNOWN"))) {
                    Set<Map.Entry<String, CellRecord>> entrySet = AppGlobals.getCellEntries();

                    for (Map.Entry<String, CellRecord> entry : entrySet) {
                        CellRecord curEnt = entry.getValue();

                        if (!curEnt.networkType.equals("LTE") || !curEnt.getExtras().containsKey("LTE_PCI"))
                            continue;

                        // A non-numeric LTE_PCI throws out of the whole scan. The outer catch then
                        // returns what was gathered so far, without "QualcommAPI".
                        int bwPCI = Integer.valueOf((String) curEnt.getExtras().get("LTE_PCI"));
                        int modernAlsoCmp = curEnt.signal;

                        for (Iterator<CellSignal> iter = signal.iterator(); iter.hasNext(); ) {
                            CellSignal signal1 = iter.next();

                            if (curEnt.networkType.equals("LTE") && signal1.pci == bwPCI) {
                                int qualcommAlsoCmp = signal1.signal;

                                // Only accept samples whose signal is within 1 dB of the cell's
                                if (qualcommAlsoCmp != modernAlsoCmp && qualcommAlsoCmp != modernAlsoCmp + 1 && qualcommAlsoCmp != modernAlsoCmp - 1)
                                    continue;

                                // The EARFCN is written with putExtra on the record taken from the
                                // cache. Only a connected record also puts it into the returned
                                // map.
                                curEnt.putExtra("ARFCN", String.valueOf(signal1.earfcn));
                                if (curEnt.connected)
                                    logMapper.put("ARFCN", String.valueOf(signal1.earfcn));
                            }
                        }
                    }
                    logMapper.put("QualcommAPI", "1");
                    return logMapper;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return logMapper;
    }

    public int getSimIndex() {
        return simSlot;
    }

    // Maps RIL radio technology values
    public class NetworkTypeMapper {

        /**
         * These four predicates group the radio technology codes into families. A code in none of
         * them is reported by rilRadioTechToFamily as "UNKNOWN" followed by the number, such as
         * "UNKNOWN-1".
         */
        public boolean isCdma(int tech) {
            return tech == 4 || tech == 5 || tech == 6 || tech == 7 || tech == 8 || tech == 12 || tech == 13;
        }

        public boolean isGsm(int tech) {
            return tech == 1 || tech == 2 || tech == 16;
        }

        public boolean isUmts(int tech) {
            return tech == 3 || tech == 9 || tech == 10 || tech == 11 || tech == 15 || tech == 17 ||
                    tech == 20 || tech == 129 || tech == 130 || tech == 131 || tech == 132 || tech == 133 || tech == 134 || tech == 135 || tech == 138
                    || tech == 136 || tech == 138 || tech == 30;
        }

        public boolean isLte(int tech) {
            return tech == 14 || tech == 19 || tech == 139;
        }

        /**
         * Checks run CDMA, GSM, UMTS, then LTE. The strings match those of networkTypeToFamily, so
         * onCellInfoChanged can compare them with networkType directly. For example 15 gives
         * "UMTS" and 14 gives "LTE".
         */
        public String rilRadioTechToFamily(int tech) {
            return isCdma(tech) ? "CDMA" : (isGsm(tech) ? "GSM" : (isUmts(tech) ? "UMTS" : (isLte(tech) ? "LTE" : "UNKNOWN" + tech)));
        }

        /**
         * Names are independent of the family predicates. 18 is in no family and has no name, so
         * it gives "UNKNOWN(18)". 139 is LTE by family but "UNKNOWN(139)" by name.
         */
        public String rilRadioTechToName(int tech) {
            switch (tech) {
                case 1:
                    return "GPRS";
                case 2:
                    return "EDGE";
                case 3:
                    return "UMTS";
                case 4:
                    return "IS95A";
                case 5:
                    return "IS95B";
                case 6:
                    return "1xRTT";
                case 7:
                    return "EVDO-0";
                case 8:
                    return "EVDO-A";
                case 9:
                    return "HSDPA";
                case 10:
                    return "HSUPA";
                case 11:
                    return "HSPA";
                case 12:
                    return "EVDO-B";
                case 13:
                    return "EHRPD";
                case 14:
                    return "LTE";
                case 15:
                    return "HSPA+";
                case 16:
                    return "GSM";
                case 17:
                    return "TD-SCDMA";
                case 19:
                    return "LTE-A";
                case 20:
                case 30:
                case 138:
                    return "DC-HSPA+";
                case 129:
                case 130:
                    return "HSDPA+";
                case 131:
                case 132:
                    return "HSUPA+";
                case 133:
                    return "DC-HSDPA";
                case 134:
                    return "DC-HSUPA";
                case 135:
                    return "DC-HSDPA+";
                case 136:
                    return "DC-HSUPA+";
                default:
                    return "UNKNOWN(" + tech + ")";
            }
        }
    }
}
