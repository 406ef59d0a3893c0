/*
 * Builds one observed radio cell from raw telephony readings and normalises it entirely in the
 * constructor. The constructor fills in provider names from a shared cache and rewrites the
 * signal-quality, timing-advance and modulation extras. It may move unlicensed LTE or NR
 * neighbours onto the connected cell and maps CDMA SIDs through a local database. It then prunes
 * the extras and derives band data from the ARFCN. Several of these steps read the AppGlobals cell
 * map, so the results depend on the records already stored there. Callers then read display text,
 * JSON, validity, a map key and a sort order from the finished record.
 */
package app.cells;

import android.database.Cursor;
import android.location.Location;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.CdmaDatabase;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.GsmBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LteBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.NrBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.RadioCell;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UmtsBand;

/**
 * Acts both as its own natural order and as a Comparator, and both routes end in compareRank, so
 * sorting with either gives the same order.
 */
public class CellRecord implements Comparable, Comparator {

    /**
     * Radio type code as supplied; the constructor also copies it into extras under "radio" as a
     * string.
     */
    public int     radio;

    // Network IDs
    public int     mcc;
    /**
     * mcc and mnc can be replaced later in construction, either by the connected cell's values for
     * a re-homed neighbour or by a CDMA database row.
     */
    public int     mnc;
    public int     lac;
    /**
     * Values matching the out-of-range patterns are reset to 0, which getCellKey then treats as
     * having no identity.
     */
    public long    cid;

    // Signal Strength and Quality
    public int     signal;
    /**
     * Overwritten by buildDescriptions on every getSummary or getCellIdText call.
     */
    private String summary;

    // Network Type Information
    public String  networkType;
    public String  subType;

    // Extras
    private Map    extras;

    // Meta Info
    public String  version;
    /**
     * Optional here, but isValid rejects records without it, and toJson leaves out coordinates
     * when it is null.
     */
    public Location location;
    public boolean connected;
    public boolean neighbour;
    public boolean flagged = false;
    /**
     * The constructor never leaves this null or empty when a cached name or the MCC-MNC fallback
     * applies.
     */
    public String  provider;
    public String  timestamp;

    /**
     * Set only through setRecordId; it appears as id in toJson and toString.
     */
    private long    recordId;
    /**
     * Last band computed by updateBandInfo; it stays null until an ARFCN has been processed.
     */
    private RadioCell band            = null;

    private String cellIdText;

    /**
     * Runs every normalisation step in a fixed order. The extras map passed in is stored itself
     * and mutated in place, and the re-homing and band steps read records already in the
     * AppGlobals cell map.
     */
    public CellRecord(int radio, int mcc, int mnc, int lac, long cid, int signal,
                      String networkType, String subType, Map extras, Location location,
                      boolean connected, boolean neighbour, String version,
                      String provider, String timestamp) {

        this.radio = radio;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.signal = signal;

        this.networkType = networkType;
        this.subType = subType;

        this.extras = extras;

        this.location = location;
        this.connected = connected;
        this.neighbour = neighbour;

        // A missing version falls back to AppGlobals.versionName.
        if (version == null) {
            this.version = AppGlobals.versionName;
        } else {
            this.version = version;
        }

        // Key for the shared provider-name cache, e.g. mcc 310 and mnc 260 give "310-260".
        String cellId = mcc + "-" + mnc;

        this.provider = provider;

        if (provider != null) {
            // Any non-null provider, even an empty one, overwrites the cached name for this
            // MCC-MNC pair.
            AppGlobals.providerNames.put(cellId, provider);
        }

        if (this.provider == null || this.provider.isEmpty()) {
            // With no cached name the pair itself becomes the provider, so a record for 310/260
            // with no name reads "310-260".
            this.provider = (AppGlobals.providerNames.containsKey(cellId)) ?
                    (String) AppGlobals.providerNames.get(cellId) : mcc + "-" + mnc;
        }

        this.timestamp = timestamp;

        // Validate Signal Strength

        String strSignal = String.valueOf(signal);
        if (strSignal.contains("2147483647") || strSignal.contains("21474836") || strSignal.contains("268435455")) {
            // Out-of-range signal values are kept as reported
        }

        // Validate LAC
        this.lac = (lac == -1) ? 0 : lac;

        // LTE RSRP is only parsed, not applied
        if (this.extras.containsKey("LTE_RSRP") && this.networkType.equals("LTE")) {
            try {
                Integer.parseInt((String) this.extras.get("LTE_RSRP"));
            } catch (Exception e) {
            }
        }

        // First SNR pass: readings above 41 are treated as tenths and divided, so "150" becomes
        // "15". Non-numeric values throw and are left as they are.
        if (this.extras.containsKey("LTE_SNR")) {
            try {
                int sig = Integer.parseInt((String) this.extras.get("LTE_SNR"));
                if (sig > 41) {
                    int newSNR = sig / 10;
                    this.extras.put("LTE_SNR", String.valueOf(newSNR));
                }
            } catch (Exception e) {
            }
        }

        if (this.extras != null) {
            // Handle various DSDS types
            if (AppGlobals.isMediaTekDualSim) {
                // Dual-SIM vendor flags from AppGlobals are stored as "1" markers, so they travel
                // with the record into toJson.
                this.extras.put("isMediaTekDSDS", "1");
            }
            if (AppGlobals.isQualcommDualSim) {
                this.extras.put("isQualcommDSDS", "1");
            }
            if (AppGlobals.isSamsungDualSim) {
                this.extras.put("isSamsungDSDS", "1");
            }
            if (AppGlobals.isAndroidDualSim) {
                this.extras.put("isAndroidDSDS", "1");
            }

            this.extras.put("radio", String.valueOf(this.radio));

            // If this is an override subtype, use it
            if (this.extras.containsKey("_internal_network_subtype_override")) {
                // The _internal keys are read here, before pruneExtras runs at the end of
                // construction and deletes every key starting with _internal. Moving that call
                // earlier would lose these overrides.
                this.subType = (String) this.extras.get("_internal_network_subtype_override");
            }

            // Determine if we're doing LTE-A if the device says so
            if (this.extras.containsKey("_internal_is_carrier_aggregation")) {
                // Carrier aggregation is labelled only for LTE and UMTS; other types keep their
                // subtype.
                if (this.networkType.equals("LTE")) {
                    this.subType = "LTE-A";
                }
                if (this.networkType.equals("UMTS")) {
                    this.subType = "DC-HSPA+";
                }
            }

            // Cell Identity should never be 268435455
            if (String.valueOf(this.cid).equals("2147483647")
                     || String.valueOf(this.cid).contains("21474836")
                     || String.valueOf(this.cid).contains("268435455")) {
                // A cid of 0 makes getCellKey fall back to the compound key. It also skips the
                // band estimate below, which requires cid > 0.
                this.cid = 0;
            }

            // LTE_SNR workarounds

            if (this.extras.containsKey("LTE_SNR")) {
                try {
                    // Second SNR pass on the already adjusted value. Above 100, or always on the
                    // Z958 model, the value is divided by 10. Negative results are stored with the
                    // sign flipped, so "-7" becomes "7".
                    int SNR = Integer.valueOf((String) this.extras.get("LTE_SNR"));
                    if (SNR > 100 || Build.MODEL.equals("Z958")) {
                        SNR = SNR / 10;
                        this.extras.put("LTE_SNR", String.valueOf(SNR));
                    }
                    if (SNR < 0) {
                        this.extras.put("LTE_SNR", String.valueOf(SNR * -1));
                    }
                } catch (Exception e) {
                }
            }

            if (this.neighbour) {
                this.extras.put("isNeighbour", "1");
            }

            // Brand, model, release and build ID, joined with pipes, with underscores in place of
            // spaces.
            this.extras.put("phone", CellRecord.getDeviceFingerprint());
        }

        // Special Modes

        try {
            // An unlicensed LTE neighbour takes over the identity of the single connected LTE cell
            if (this.extras.containsKey("ARFCN") && this.networkType.equals("LTE") && this.neighbour && (Integer.parseInt((String) this.extras.get("ARFCN")) < 145800 && AppUtils.isUnlicensedEarfcn(Integer.parseInt((String) this.extras.get("ARFCN"))))) {

                // Loops over a copy of the map's values, so changes to the map cannot break the
                // iteration. The takeover needs exactly one connected record in the whole map, and
                // that record must be LTE. The neighbour then becomes connected under that cell's
                // MCC and MNC, with cid and lac cleared.
                for (CellRecord cr : new ArrayList<CellRecord>(AppGlobals.getCellMap().values())) {
                    if (cr.connected && cr.networkType.equals("LTE") && ((countConnected() == 1))) {
                        this.connected = true;
                        this.neighbour = false;
                        this.mcc = cr.mcc;
                        this.mnc = cr.mnc;
                        this.cid = 0;
                        this.lac = 0;
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric ARFCN throws from parseInt and ends up here, leaving the record
            // unchanged.
            e.printStackTrace();
        }

        try {
            // An LTE neighbour with an ARFCN above 145800 is treated as an NR signal
            if (AppGlobals.telephonyManagerAlt == null && this.extras.containsKey("ARFCN") && this.networkType.equals("LTE") && this.neighbour && (Integer.parseInt((String) this.extras.get("ARFCN")) > 145800 && Integer.parseInt((String) this.extras.get("ARFCN")) < Integer.MAX_VALUE)) {

                // Type and subtype switch to NR before the loop, so the record stays NR even when
                // no matching connected cell is found.
                this.networkType = "NR";
                this.subType = "NR";

                for (CellRecord cr : new ArrayList<CellRecord>(AppGlobals.getCellMap().values())) {
                    // The connected LTE cell must carry NR_ENDC_CONNECTED equal to "true". If that
                    // key is absent, get returns null, equals throws, and the catch ends the loop
                    // with this record still an unconnected NR neighbour.
                    if (cr.connected && cr.networkType.equals("LTE") && cr.getExtras().get("NR_ENDC_CONNECTED").equals("true") && ((countConnected() == 1))) {
                        this.connected = true;
                        this.neighbour = false;
                        this.mcc = cr.mcc;
                        this.mnc = cr.mnc;
                        this.cid = 0;
                        this.lac = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TA and CQI
        if (this.extras.containsKey("LTE_TA_RAW") || this.extras.containsKey("GSM_TA_RAW")) {

            // TA
            try {
                // The LTE raw value wins when both raw keys are present.
                int timingAdvance = Integer.valueOf((String) ((this.extras.containsKey("LTE_TA_RAW"))
                    ? this.extras.get("LTE_TA_RAW")
                    : this.extras.get("GSM_TA_RAW")));

                // A value of -1 or either int extreme means no reading, so no distance is
                // calculated.
                if (timingAdvance != -1
                         && timingAdvance != Integer.MAX_VALUE
                         && timingAdvance != Integer.MIN_VALUE) {
                    if (this.extras.containsKey("LTE_TA_RAW")) {
                        // Distance is the raw TA times the timing_advance preference, which
                        // defaults to 78, so raw 3 gives 234.
                        this.extras.put("LTE_TA_CALCULATED",
                                         String.valueOf((int) Math.floor(Integer.parseInt(AppGlobals.preferences.getString("timing_advance", "78")) * timingAdvance)));
                    }
                    if (this.extras.containsKey("GSM_TA_RAW")) {
                        // GSM uses a fixed 550 per step, so raw 2 gives 1100, stored under the
                        // same LTE_TA_CALCULATED key. When both raw keys exist, this put replaces
                        // the LTE result using the LTE raw value.
                        this.extras.put("LTE_TA_CALCULATED", String.valueOf((int) Math.floor(550 * timingAdvance)));
                    }
                }
            }catch(Exception e){
                System.err.println("e1113");
            }

            // CQI
            if (this.extras.containsKey("LTE_CQI_IDX")) {
                // The index selects one of the two CQI tables below; any other index keeps the
                // Unknown label.
                int cqiIndex = Integer.valueOf((String) this.extras.get("LTE_CQI_IDX"));

                if (cqiIndex != Integer.MAX_VALUE && this.extras.containsKey("LTE_CQI")) {
                    try {
                        // The default label keeps both raw values, e.g. "Unknown (8,1)", for any
                        // CQI or index that the tables don't cover.
                        String modEncoding = "Unknown (" + this.extras.get("LTE_CQI") + "," + this.extras.get("LTE_CQI_IDX") + ")";
                        int cqi = Integer.parseInt((String) this.extras.get("LTE_CQI"));

                        // Table for index 0, where CQI 8 maps to 16QAM.
                        if (cqiIndex == 0) {
                            switch (cqi) {
                                case 0:
                                    modEncoding = "Out of Range";
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    modEncoding = "QPSK";
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    modEncoding = "16QAM";
                                    break;
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    modEncoding = "64QAM";
                                    break;
                            }
                        }

                        // Table for index 1, which has no case for CQI 7 to 9, so those values
                        // keep the Unknown label; CQI 12 here maps to 256QAM.
                        if (cqiIndex == 1) {
                            switch (cqi) {
                                case 0:
                                    modEncoding = "Out of Range";
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    modEncoding = "QPSK";
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    modEncoding = "16QAM";
                                    break;
                                case 10:
                                case 11:
                                    modEncoding = "64QAM";
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    modEncoding = "256QAM";
                                    break;
                            }
                        }

                        this.extras.put("INFO_MODULATION_ENCODING", modEncoding);
                    } catch (Exception e) {
                        System.err.println("e1114");
                    }
                }
            }
        }

        // Map Estimate
        if (AppGlobals.preferences.getBoolean("estimate_band", false) && !this.extras.containsKey("ARFCN") && cid != Integer.MAX_VALUE && cid > 0) {
            // Runs only without an ARFCN and with a positive cid that is not Integer.MAX_VALUE.
            // AppUtils receives this record itself, along with its identifiers.
            AppUtils.fetchEstimatedBand(this, mcc, mnc, networkType, cid, lac);
        }

        // CDMA mapping
        try {
            if (this.extras.containsKey("SID")) {

                if (AppGlobals.cdmaDatabase == null) {
                    // The CDMA database is created on the first record that has a SID, then shared
                    // through AppGlobals.
                    AppGlobals.cdmaDatabase = new CdmaDatabase(AppGlobals.appContext);
                }

                // SID is parsed as a number so it cannot alter the query
                String CdmaQuery = "SELECT RealMCC, RealMNC, location, band, provider FROM cdma_sid_list WHERE SID = " + Long.parseLong((String) this.extras.get("SID")) + " AND RealMCC NOT NULL AND RealMNC NOT NULL AND RealMCC != '' AND RealMNC != ''";

                Cursor CDMAData = AppGlobals.cdmaDatabase.database.rawQuery(CdmaQuery, null);

                // Only the first matching row is used: its MCC, MNC and provider replace the
                // reported values, and its band goes into CDMABand.
                if (CDMAData.moveToFirst()) {
                    this.mcc = CDMAData.getInt(0);
                    this.mnc = CDMAData.getInt(1);
                    this.provider = CDMAData.getString(4);
                    this.extras.put("CDMABand", CDMAData.getString(3));
                }

                CDMAData.close();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Pruning runs before the band lookup, so _internal keys and out-of-range values are gone
        // before the INFO_ keys are added. The band step then uses the mcc as rewritten by the
        // CDMA lookup.
        this.pruneExtras();
        this.updateBandInfo();
    }

    /**
     * Derives band and frequency extras from ARFCN using the RadioCell subclass for the network
     * type; putExtra also calls it when ARFCN changes. Failures, such as a non-numeric ARFCN, are
     * caught and leave the INFO_ keys as they were.
     */
    private void updateBandInfo() {
        // Handle band info
        if (extras.containsKey("ARFCN")) {
            try {
                int freq = Integer.valueOf((String) extras.get("ARFCN"));
                // defCC may be replaced by a connected cell's MCC, but mcc itself never changes
                // here, and defNC always stays this record's mnc.
                int defCC = mcc;
                int defNC = mnc;

                if (networkType.equals("LTE")) {
                    // An unconnected LTE cell borrows the MCC of the single connected cell,
                    // provided that MCC is at least 100.
                    if (connected == false && (countConnected() == 1)) {
                        for (CellRecord cr : new ArrayList<CellRecord>(AppGlobals.getCellMap().values())) {
                            if (cr.connected && cr.mcc >= 100) {
                                defCC = cr.mcc;
                            }
                        }
                    }

                    // For North American MCCs, EARFCNs in these ranges are shifted by 65536
                    if (freq > 1200 && freq < 1949 && (defCC == 302 || defCC == 310 || defCC == 311 || defCC == 312 || defCC == 313 || defCC == 316) && networkType.equals("LTE")) {
                        // The shifted value is written back to ARFCN, so 1500 under MCC 310
                        // becomes 67036. A later rerun on the stored value does not shift it
                        // again, because 67036 lies outside both ranges.
                        freq += 65536;
                        extras.put("ARFCN", String.valueOf(freq));
                    }

                    else if (freq >= 2750 && freq <= 3449 && (defCC == 310 || defCC == 311 || defCC == 312 || defCC == 313 || defCC == 316) && networkType.equals("LTE")) {
                        freq += 65536;
                        extras.put("ARFCN", String.valueOf(freq));
                    }

                    band = new LteBandInfo(freq);
                }

                if (networkType.equals("NR")) {
                    // The MCC borrowed below for NSA is set after the band object is built but
                    // before setMcc reads it.
                    band = new NrBandInfo(freq);

                    if (defCC < 100 && subType.equals("NSA")) {
                        for (CellRecord cr : new ArrayList<CellRecord>(AppGlobals.getCellMap().values())) {
                            if (cr.connected && cr.networkType.equals("LTE") && cr.mcc >= 100) {
                                defCC = cr.mcc;
                            }
                        }
                    }
                }

                if (networkType.equals("UMTS")) {
                    band = new UmtsBand(freq);
                }

                if (networkType.equals("GSM")) {
                    band = new GsmBand(freq);
                }

                // One of the four branches above must have set band. For other types, with no
                // earlier band, this call throws and the catch skips the writes.
                band.setMcc(defCC);
                band.setMnc(defNC);
                band.selectBand();

                // Write information into extras if we have info
                if (band != null && band.bandName != null && !(band instanceof NrBandInfo && defCC == -1) && !(band instanceof GsmBand && defCC == -1)) {
                    extras.put("INFO_DOWNLINK_FREQUENCY", String.valueOf(AppUtils.roundTo(band.downlinkFreq, 3)));
                    extras.put("INFO_UPLINK_FREQUENCY", String.valueOf(AppUtils.roundTo(band.uplinkFreq, 3)));
                    extras.put("INFO_BAND_NAME", String.valueOf(band.bandName));
                    extras.put("INFO_BAND_NUMBER", String.valueOf(band.bandNo));
                    extras.put("INFO_BAND_DUPLEXING", String.valueOf(band.duplexMode));
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    // Builds the summary and cell ID lines
    private void buildDescriptions() {
        // Summary line
        this.summary = "";

        String band = (String) this.getExtras().get("ESTIMATED_BAND");

        // A measured band number takes priority over ESTIMATED_BAND, and "UNKNOWN" counts as no
        // band.
        if (this.getExtras().containsKey("INFO_BAND_NUMBER")) {
            band = (String) this.getExtras().get("INFO_BAND_NUMBER");
        }

        band = (band != null && band.equals("UNKNOWN")) ? null : band;

        // Example: provider "310-260", band "66", subtype LTE and signal -95 give "310-260 (B66
        // LTE) -95 dBm"; NR bands use the "n" prefix instead of "B".
        this.summary = this.provider + " (" +
                            ((band != null) ? ((this.networkType.equals("NR") ? "n" : "B") + band + " ") : "") +
                            this.subType + ") " +
                            this.signal + " dBm";

        // Add quality if available
        if (this.networkType.equals("NR")) {
            // Quality is appended only when its extra exists, so LTE_RSRQ "-11" adds "/-11 dB".
            // CDMA can append both the EVDO and the CDMA value.
            this.summary += (this.getExtras().get("NR_SS_RSRQ") != null) ? "/" + (String) this.getExtras().get("NR_SS_RSRQ") + " dB" : "";
        } else if (this.networkType.equals("LTE")) {
            this.summary += (this.getExtras().get("LTE_RSRQ") != null) ? "/" + (String) this.getExtras().get("LTE_RSRQ") + " dB" : "";
        } else if (this.networkType.equals("UMTS")) {
            this.summary += (this.getExtras().get("UMTS_ECIO") != null) ? "/" + (String) this.getExtras().get("UMTS_ECIO") + " dB" : "";
        } else if (this.networkType.equals("CDMA")) {
            this.summary += (this.getExtras().get("EVDO_ECIO") != null) ? "/" + (String) this.getExtras().get("EVDO_ECIO") + " dB" : "";
            this.summary += (this.getExtras().get("CDMA_ECIO") != null) ? "/" + (String) this.getExtras().get("CDMA_ECIO") + " dB" : "";
        }

        // Cell ID line
        this.cellIdText = "";

        if (this.networkType.equals("CDMA")) {
            this.cellIdText += "NID:" + this.lac + " BID: " + ((AppGlobals.showHexValues) ? AppUtils.toHex8Long(this.cid) : Long.toString(this.cid)) + " SID: " + this.getExtras().get("SID");
        } else if (this.networkType.equals("UMTS") || this.networkType.equals("GSM")) {
            // For UMTS and GSM, the low 16 bits of cid are shown as CID and the bits above as
            // RNC-ID or BSIC, so cid 327780 shows CID 100 and 5.
            this.cellIdText += " CID: " + ((AppGlobals.showHexValues) ? AppUtils.toHex8Long(this.cid & 0xffff) : Long.toString(this.cid & 0xffff)) + " " + ((this.networkType.equals("UMTS")) ? "RNC-ID: " : "BSIC: ") + (this.cid >> 16) + " LAC: " + this.lac;
        } else if (this.networkType.equals("LTE")) {
            if (AppGlobals.showHexValues) {
                this.cellIdText += "GCI: " + AppUtils.toHex8Long(this.cid);
            } else {
                // Decimal mode replaces the text with the output of AppUtils.formatNodeId rather
                // than appending to it.
                this.cellIdText = AppUtils.formatNodeId(this.cid, this.networkType, this.mcc, this.mnc);
            }
        } else if (this.networkType.equals("NR")) {
            if (AppGlobals.showHexValues) {
                this.cellIdText += "GCI: " + AppUtils.toHex8Long(this.cid);
            } else {
                this.cellIdText = AppUtils.formatNodeId(this.cid, this.networkType, this.mcc, this.mnc);
            }
        }
    }

    /**
     * Counts connected records in the AppGlobals cell map over a copy of its values. The
     * constructor's re-homing and MCC borrowing act only when this result is exactly 1.
     */
    public static int countConnected() {
        int i = 0;

        for (CellRecord cr : new ArrayList<CellRecord>(AppGlobals.getCellMap().values())) {
            i += (cr.connected) ? 1 : 0;
        }

        return i;
    }

    public static String getDeviceFingerprint() {
        return (Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + Build.ID).replace(' ', '_');
    }

    /**
     * Removes keys starting with _internal, any value containing "21474836", and LTE_ keys on CDMA
     * records; null values are otherwise kept. Removal goes through the iterator so the loop can
     * continue, and each removal refreshes the list adapter if one exists.
     */
    private void pruneExtras() {
        try {
            Iterator it = extras.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair  = (Map.Entry) it.next();
                String    key   = pair.getKey().toString();
                String    value = pair.getValue() != null ? pair.getValue().toString() : null;

                if (!key.startsWith("_internal") && ((value == null) || !value.toString().contains("21474836")) && !(this.networkType.equals("CDMA") && key.contains("LTE_"))) {
                    continue;
                }

                it.remove();

                if (AppGlobals.cellListAdapter != null) {
                    AppGlobals.cellListAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Drops out-of-range values before the map is even created, then prunes. A new ARFCN reruns
     * updateBandInfo, which can add INFO_ keys; other keys only refresh the list adapter.
     */
    public void putExtra(String key, String value) {
        if (value.contains("2147483647") || value.contains("21474836") || value.contains("268435455")) {
            return;
        }

        if (this.extras == null) {
            this.extras = new HashMap();
        }

        this.extras.put(key, value);
        this.pruneExtras();

        if (key.equals("ARFCN")) {
            this.updateBandInfo();
        } else {
            if (AppGlobals.cellListAdapter != null) {
                AppGlobals.cellListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores this and delegates to lhs, so any record can serve as the Comparator.
     */
    public int compareRecords(CellRecord lhs, CellRecord rhs) {
        return lhs.compareRank(rhs);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareRecords((CellRecord) first, (CellRecord) second);
    }

    @Override
    public int compareTo(Object rhs) {
        return compareRank((CellRecord) rhs);
    }

    /**
     * Returns 0 for two records of the same rank. A signal of -1 or 0 counts as missing: a missing
     * right-hand signal ranks this record first, unless its own is missing too. A missing signal on
     * this record ranks it second.
     */
    public int compareRank(CellRecord rhs) {
        // The result for a connected record compared with an unconnected one.
        int order = -1;

        // 5G first
        if (networkType.equals("NR") && connected) {
            // Connected NR returns -10 against any record that is not also connected NR; sort
            // callers use only its sign.
            return (rhs.networkType.equals("NR") && rhs.connected) ? 0 : -10;
        }

        if (rhs.networkType.equals("NR") && rhs.connected) {
            return 1;
        }

        // Connected next
        if (connected)
            return rhs.connected ? 0 : order;
        if (rhs.connected)
            return 1;

        // Signal Strength next
        try {
            // Examples: -80 against 0 gives -1, and 0 against 0 gives 0.
            if (rhs.signal == -1 || rhs.signal == 0) {
                return (signal == -1 || signal == 0) ? 0 : -1;
            }

            // -80 against -90 gives -1, and equal values give 0. Both -90 against -80 and 0
            // against -80 fall through to 1.
            if (signal != -1 && signal != 0 && signal > rhs.signal) {
                return -1;
            }

            if (signal == rhs.signal) {
                return 0;
            }
        } catch (Exception error) {
            error.printStackTrace();

            return -1;
        }

        return 1;
    }

    public Map getExtras() {
        return this.extras;
    }

    /**
     * Writes the core fields, then each extra. A failure is caught, and the object is returned
     * filled up to that point.
     */
    public JSONObject toJson() {
        JSONObject entry = new JSONObject();

        try {
            entry.put("id", recordId);
            entry.put("radio", radio);
            entry.put("MCC", mcc);
            entry.put("MNC", mnc);
            entry.put("LAC", lac);
            entry.put("CID", cid);
            entry.put("signal", signal);
            entry.put("type", networkType);
            entry.put("subType", subType);

            if (location != null) {
                entry.put("latitude", location.getLatitude());
                entry.put("longitude", location.getLongitude());
                // Altitude is truncated to an int.
                entry.put("altitude", (int) location.getAltitude());
            }

            entry.put("connected", connected);
            entry.put("isNeighbour", neighbour);
            entry.put("version", version);
            entry.put("provider", provider);
            entry.put("timestamp", timestamp);
            entry.put("currentAppVersion", AppGlobals.versionName);

            for (Map.Entry<String, String> pair : ((Map<String, String>) extras).entrySet()) {
                String key   = pair.getKey();
                String value = pair.getValue();

                // Skip internal info keys and out-of-range values
                if (key.equals("ESTIMATED_BAND") || key.equals("LTE_TA_CALCULATED") || key.startsWith("INFO_") || value.contains("2147483647") || value.contains("21474836") || value.contains("268435455")) {
                    continue;
                }

                entry.put(key, value);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return entry;
    }

    /**
     * Descriptions are rebuilt on every call, so they always reflect the current extras and
     * hex setting.
     */
    public String getCellIdText() {
        buildDescriptions();

        return this.cellIdText;
    }

    public String getSummary() {
        buildDescriptions();

        return this.summary;
    }

    /**
     * Uses cid, truncated to int, when it is a real ID. Otherwise it sums the identifying numbers
     * into a key, so two different cells can produce the same key.
     */
    public int getCellKey() {
        // Valid IDs are used as the key directly
        if (cid != Integer.MAX_VALUE && cid != 0 && cid != -1L) {
            return (int) cid;
        }

        int compoundKey = 0;

        // Example: MCC 310, MNC 260, LAC 0, cid 0 and a connected cell give 770 at this point.
        compoundKey = this.mcc + this.mnc + this.lac + (int) cid + ((connected) ? 200 : 0);

        // Character.getNumericValue maps letters to 10-35, so "LTE" adds 21 + 29 + 14 = 64.
        for (char c : networkType.toCharArray()) {
            compoundKey += Character.getNumericValue(c);
        }

        try {
            // A missing or non-numeric PCI, PSC or ARFCN adds nothing.
            compoundKey += Integer.valueOf((String) this.extras.get("LTE_PCI"));
        } catch (Exception ignored) {
        }
        try {
            compoundKey += Integer.valueOf((String) this.extras.get("UMTS_PSC"));
        } catch (Exception ignored) {
        }
        try {
            compoundKey += Integer.valueOf((String) this.extras.get("ARFCN"));
        } catch (Exception ignored) {
        }

        if (neighbour)
            compoundKey += 1;

        return compoundKey;
    }

    /**
     * A record is valid only with MCC 100-800, MNC 0-999 and a location. With
     * recordCellsWithFrequencyOnly, it also needs a positive ARFCN. NR needs a valid dBm.
     * Unlicensed LTE is accepted regardless of signal.
     */
    public boolean isValid() {
        // Invalid MCC
        if (this.mcc < 100 || this.mcc > 800) {
            return false;
        }

        // Invalid MNC
        if (this.mnc < 0 || this.mnc > 999) {
            return false;
        }

        // No location, nothing to do...
        if (this.location == null) {
            return false;
        }

        // Only cells with a frequency are recorded
        if (AppGlobals.recordCellsWithFrequencyOnly) {
            try {
                if (!this.extras.containsKey("ARFCN")) {
                    return false;
                }
                if (this.extras.containsKey("ARFCN") && (this.extras.get("ARFCN") == null || Integer.parseInt((String) this.extras.get("ARFCN")) <= 0)) {
                    return false;
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        // NR cells need a valid signal
        if (this.networkType.equals("NR")) {
            // NR returns here, so the unlicensed LTE exemption below never applies to it.
            return AppUtils.isValidDbm(this.signal);
        }

        // Unlicensed LTE is accepted regardless of signal
        try {
            if (this.networkType.equals("LTE") && this.extras.containsKey("ARFCN") && AppUtils.isUnlicensedEarfcn(Integer.parseInt((String) this.extras.get("ARFCN")))) {
                return true;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Other cells need a valid signal too
        if (!AppUtils.isValidDbm(this.signal)) {
            return false;
        }

        // All tests have passed!
        return true;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public String toString() {
        // Leaves out version, provider and extras; location uses Location's own toString.
        return "id:" + this.recordId + ";radio:" + radio + ";MCC:" + mcc + ";MNC:" + mnc + ";LAC:" + lac + ";CID:" + cid + ";Signal:" + signal + ";type:" + networkType + ";subType:" + subType + ";location:" + location + ";connected:" + connected + ";timestamp:" + timestamp;
    }

}
