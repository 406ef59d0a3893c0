/*
 * Collects serving-cell radio parameters by reading the device log on a background thread and
 * keeping the latest parsed value for each key. The constructor starts a LogcatReaderThread, which
 * launches a logcat process (through su where possible) and parses each line according to
 * Build.MANUFACTURER. One manufacturer branch decodes a bracketed hex payload into little-endian
 * shorts; the other matches text labels with parseValue. Each parsed value goes into cellValues
 * with its write time in cellTimestamps, callers read a copy through getValues, and stop destroys
 * the log process. The current network family comes from AppGlobals.firstSimListener, and the text
 * branch also writes the operator and network type back into that listener.
 */
package teldetix.net.teldetix;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CellInfoCollector {
    /**
     * At most one live reader is kept; startLogThread checks this field before creating another.
     */
    LogcatReaderThread readerThread;
    /**
     * Assigned by the reader thread once the log process is running, so it is null until then.
     */
    BufferedReader reader;
    long lastUpdateTime = 0;
    /**
     * Written only by the reader thread and read from other threads through getValues, hence the
     * concurrent map. The ARFCN key is shared by every network family, so it holds whichever
     * family wrote last.
     */
    ConcurrentHashMap<String,String> cellValues = new ConcurrentHashMap<String,String>();
    /**
     * Holds the System.currentTimeMillis() of each key's latest write, for the expiry pass at the
     * end of each line. Nothing is ever removed here, so a key already dropped from cellValues
     * keeps being checked.
     */
    ConcurrentHashMap<String,Long> cellTimestamps = new ConcurrentHashMap<String,Long>();
    /**
     * Network family inferred from log markers in the text branch; it starts as "UNKNOWN" and,
     * once set, is copied into the listener's cachedNetworkType.
     */
    String networkType;

    /**
     * Collection begins at once, but values appear only after the thread has read matching log
     * lines.
     */
    public CellInfoCollector() {
        networkType = "UNKNOWN";
        startLogThread();
    }

    /**
     * Returns the token after the first occurrence of toParse. Leading spaces are skipped,
     * characters are collected until a space, comma, slash, underscore or parenthesis, and colons
     * are removed from the result. For example, "PCI: 123, x" with "PCI: " yields "123", and
     * "Earfcn_dl:1300 x" with "Earfcn_dl" collects ":1300" and returns "1300". Callers test
     * contains first, because a missing label makes indexOf return -1.
     */
    public static String parseValue(String s, String toParse) {
        try {
            int i = s.indexOf(toParse) + toParse.length();
            // If only spaces follow the label, charAt runs past the end and throws, and the catch
            // returns null. Storing that null in a ConcurrentHashMap throws in turn, and the
            // per-line catch in run absorbs it.
            while (s.charAt(i) == ' ')
                i++;

            String ret = "";
            while (i < s.length() && s.charAt(i) != ' ' &&
                    s.charAt(i) != ',' && s.charAt(i) != '/' &&
                    s.charAt(i) != '_' && s.charAt(i) != '(' && s.charAt(i) != ')') {
                ret += s.charAt(i);
                i++;
            }
            ret = ret.replaceAll("_","");
            ret = ret.replaceAll(":","");
            return ret;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, so "1A2B" becomes {0x1A,
     * 0x2B}. The input needs an even length, since an odd final digit makes charAt(i + 1) throw.
     */
    public static byte[] hexToBytes(String hexData) {
        int len = hexData.length();
        byte[] byteData = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            byteData[i / 2] = (byte) ((Character.digit(hexData.charAt(i), 16) << 4) + Character.digit(hexData.charAt(i + 1), 16));
        }
        return byteData;
    }



    /**
     * Reads two bytes as a little-endian signed short: 0x34, 0x12 give 0x1234 = 4660, and 0xFF,
     * 0xFF give -1 after the cast. offset + 1 must lie inside the array.
     */
    public static short readShort(byte[] data, int offset) {
        return (short)((data[offset]&0xff) | ((data[offset + 1]&0xff) << 8));

    }
    /**
     * Returns early while an earlier reader is still running, so a second call cannot leave two
     * readers writing to the same maps.
     */
    private void startLogThread() {
        if (readerThread != null){
            if(readerThread.isAlive())
                return;
        }
        readerThread = new LogcatReaderThread();
        // start runs run on the new thread, so the caller returns before any log line has been
        // read.
        readerThread.start();
        System.err.println("Starting thread...");
    }

    /**
     * Returns a snapshot copy, so callers can iterate without the reader's updates showing
     * through. The copy holds values only, not their timestamps.
     */
    public HashMap getValues(){
        return new HashMap(cellValues);
    }


    /**
     * Destroys the log process that the reader is blocked on. The thread itself is not
     * interrupted, and nothing happens if no thread was created.
     */
    public void stop(){
        if (readerThread != null)
            readerThread.stopProcess();

    }

    /**
     * Stops the log process when the collector is garbage-collected, covering the case where stop
     * was never called.
     */
    @Override
    protected void finalize(){
        System.err.println("finalize");
        stop();
    }

    private class LogcatReaderThread extends Thread {
        /**
         * Assigned on the reader thread and read by stopProcess from the caller's thread.
         */
        Process process;

        public void stopProcess() {System.err.println("Destroy"); if (process != null) process.destroy();}

        /**
         * Starts the log process, then reads it line by line until its output ends. Each line is
         * parsed inside its own try, so one bad line does not stop the loop.
         */
        @Override
        public void run() {
            try {
                System.err.println("running process...");
                try {
                    // For the two manufacturer values checked below, the process is replaced by a
                    // logcat run through su -c. For any other manufacturer the su process itself
                    // stays as the source. If exec throws, the catch falls back to plain logcat.
                    process = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                    String maker = android.os.Build.MANUFACTURER;
                    if (maker.toLowerCase().equals("sony")) {
                        process = Runtime.getRuntime().exec(new String[]{"su", "-c", "logcat -s '*:*'"});
                    }
                    if (maker.toLowerCase().equals("samsung"))
                        process = Runtime.getRuntime().exec(new String[]{"su", "-c", "logcat"});
                }
                catch(Exception e){
                    process = Runtime.getRuntime().exec("logcat");
                }
                if(process != null) {
                    // readLine blocks until the process emits a line and returns null once its
                    // output closes, which ends the loop.
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    final String newLine = System.getProperty("line.separator");

                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines containing "line is" are skipped before any parsing.
                        if (line.contains("line is")) continue;
                        try {
                            // The manufacturer is read again for each line and picks one of the
                            // two parsing schemes. Other manufacturers reach only the clear and
                            // expiry steps at the end.
                            String maker = android.os.Build.MANUFACTURER;

                            if (maker.toLowerCase().equals("sony")) {
                                // When the listener reports the LTE family, decodes the last [...]
                                // group on the line as hex; lastIndexOf makes earlier bracket
                                // pairs on the line be ignored. If ']' comes before the last '[',
                                // substring throws and the catch drops the line.
                                if (AppGlobals.firstSimListener != null && (SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("LTE") && line.contains("[") && line.contains("]"))) {
                                    int substringstartindex = line.lastIndexOf('[') + 1;
                                    int substringendindex = line.lastIndexOf(']');
                                    String hex = line.substring(substringstartindex, substringendindex);
                                    Log.d(getName(), "hex is : " + hex);
                                    // 160 hex characters give an 80-byte array, so the shorts read
                                    // at offsets 41 to 48 are in range. Any other length skips to
                                    // the next line.
                                    if (hex.length() != 160) continue;    // expected hex payload length for LTE
                                    byte[] ba = hexToBytes(hex);

                                    // Each value is a little-endian short at a fixed offset: 43
                                    // for ARFCN, 41 for PCI, 47 for RSRP and 45 for RSRQ.
                                    cellValues.put("ARFCN", String.valueOf(readShort(ba, 43)));
                                    cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    Log.d(getName(), "ARFCN is " + readShort(ba,43));

                                    cellValues.put("LTE_PCI", String.valueOf(readShort(ba, 41)));
                                    cellTimestamps.put("LTE_PCI", System.currentTimeMillis());
                                    Log.d(getName(), "PCI is " + readShort(ba,41));

                                    cellValues.put("LTE_RSRP", String.valueOf(readShort(ba, 47)));
                                    cellTimestamps.put("LTE_RSRP", System.currentTimeMillis());
                                    Log.d(getName(), "RSRP is " + readShort(ba,47));

                                    cellValues.put("LTE_RSRQ", String.valueOf(readShort(ba, 45)));
                                    cellTimestamps.put("LTE_RSRQ", System.currentTimeMillis());
                                    Log.d(getName(), "RSRQ is " + readShort(ba,45));

                                }
                                // Same extraction for the UMTS family: a 238-character payload
                                // becomes 119 bytes, and ARFCN is the short at offset 68.
                                if (AppGlobals.firstSimListener != null && (SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("UMTS") && line.contains("[") && line.contains("]"))) {
                                    int substringstartindex = line.lastIndexOf('[') + 1;
                                    int substringendindex = line.lastIndexOf(']');
                                    String hex = line.substring(substringstartindex, substringendindex);
                                    Log.d(getName(), "hex is : " + hex);
                                    if (hex.length() != 238) continue;    // expected hex payload length for UMTS
                                    byte[] ba = hexToBytes(hex);

                                    cellValues.put("ARFCN", String.valueOf(readShort(ba, 68)));
                                    cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    Log.d(getName(), "ARFCN is " + readShort(ba,68));

                                }


                                // GSM variant: 330 hex characters give 165 bytes, and ARFCN is the
                                // short at offset 93.
                                if (AppGlobals.firstSimListener != null && (SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("GSM") && line.contains("[") && line.contains("]"))) {
                                    int substringstartindex = line.lastIndexOf('[') + 1;
                                    int substringendindex = line.lastIndexOf(']');
                                    String hex = line.substring(substringstartindex, substringendindex);
                                    Log.d(getName(), "hex is : " + hex);
                                    if (hex.length() != 330) continue;    // expected hex payload length for GSM
                                    byte[] ba = hexToBytes(hex);
                                    cellValues.put("ARFCN", String.valueOf(readShort(ba, 93)));
                                    cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    Log.d(getName(), "ARFCN is " + readShort(ba,93));
                                }
                            }

                            // The markers set networkType in order, so a later match on the same
                            // line wins. A line containing "LTE RRC : " matches both of the first
                            // two checks and ends as UMTS.
                            if (maker.toLowerCase().equals("samsung")) {
                                if(line.contains("LTE RRC"))
                                    networkType = "LTE";
                                if(line.contains("RRC : "))
                                    networkType = "UMTS";
                                if(line.contains("GSM : "))
                                    networkType = "GSM";

                                // take the operator from the log while the network type is unknown
                                if(SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("UNKNOWN")){
                                    try{
                                        // Example: "MCC-MNC : 123 - 45, x" gives newINFO "123 -
                                        // 45", which splits into 123 and 45 for a new
                                        // OperatorInfo. A value that is not numeric throws in
                                        // Integer.valueOf, and the empty catch ignores it.
                                        if(line.contains("MCC-MNC : ")) {
                                            // The offset 10 is the length of "MCC-MNC : ", so
                                            // start points just after the label. The value ends
                                            // at the first comma after it; a line without one
                                            // makes substring throw, which is swallowed here.
                                            int start = line.indexOf("MCC-MNC : ") + 10;
                                            String newINFO = line.substring(start, line.indexOf(",", start));
                                            String mcc_mnc[] = newINFO.split(" - ");
                                            if (mcc_mnc.length == 2)
                                                AppGlobals.firstSimListener.cachedOperatorInfo = new SimStateListener.OperatorInfo(Integer.valueOf(mcc_mnc[0]), Integer.valueOf(mcc_mnc[1]),null);
                                        }
                                    }catch (Exception e){}
                                }

                                // Once any marker has set networkType, every later line refreshes
                                // the listener's cachedNetworkType with it.
                                if(networkType != "UNKNOWN") {
                                    AppGlobals.firstSimListener.cachedNetworkType = networkType;
                                }
                                // Runs when either the listener or the log markers report LTE, and
                                // skips lines tagged (S), (S1) or (S2). Within each group below,
                                // label variants are tried in order, and only the first one
                                // present on the line is used.
                                if(AppGlobals.firstSimListener != null && (SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("LTE") || networkType.equals("LTE"))
                                        && !line.contains("(S)") && !line.contains("(S1)") && !line.contains("(S2)")) {
                                    if (line.contains("Earfcn_dl")) {
                                        // Both label forms give the same token: with "Earfcn_dl: "
                                        // the spaces are skipped, and with the bare label
                                        // parseValue strips the leading colon.
                                        cellValues.put("ARFCN", parseValue(line, line.contains("Earfcn_dl: ") ? "Earfcn_dl: " : "Earfcn_dl"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }else if (line.contains("Earfcn: ")) {
                                        cellValues.put("ARFCN", parseValue(line, "Earfcn: "));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }else if (line.contains("EARFCN(D/U):")) {
                                        cellValues.put("ARFCN", parseValue(line, "EARFCN(D/U):"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }else if (line.contains("EARFCN(DL/UL): ")) {
                                        cellValues.put("ARFCN", parseValue(line, "EARFCN(DL/UL): "));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }else if (line.contains("DL & UL Frequency:")) {
                                        cellValues.put("ARFCN", parseValue(line, "DL & UL Frequency:"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }else if (line.contains("DL CHN ")) {
                                        cellValues.put("ARFCN", parseValue(line, "DL CHN "));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }

                                    if (line.contains("PCI: ")) {
                                        cellValues.put("LTE_PCI", parseValue(line, "PCI: "));
                                        cellTimestamps.put("LTE_PCI", System.currentTimeMillis());
                                    }else if (line.contains("PCI:")) {
                                        cellValues.put("LTE_PCI", parseValue(line, "PCI:"));
                                        cellTimestamps.put("LTE_PCI", System.currentTimeMillis());
                                    }else if (line.contains("Serving CELL : ")) {
                                        cellValues.put("LTE_PCI", parseValue(line, "Serving CELL : "));
                                        cellTimestamps.put("LTE_PCI", System.currentTimeMillis());
                                    }

                                    if (line.contains("LTE DL BW : ")) {
                                        // parseValue keeps the unit attached, so "LTE DL BW :
                                        // 20MHz" yields "20MHz", which becomes "20" here.
                                        cellValues.put("LTE_DL_BW", parseValue(line, "LTE DL BW : ").replace("MHz",""));
                                        cellTimestamps.put("LTE_DL_BW", System.currentTimeMillis());
                                    }else if (line.contains("BW: ")) {
                                        cellValues.put("LTE_DL_BW", parseValue(line, "BW: ").replace("MHz",""));
                                        cellTimestamps.put("LTE_DL_BW", System.currentTimeMillis());
                                    }else if (line.contains("BW:")) {
                                        cellValues.put("LTE_DL_BW", parseValue(line, "BW:").replace("MHz",""));
                                        cellTimestamps.put("LTE_DL_BW", System.currentTimeMillis());
                                    }

                                    if (line.contains("Band: ")) {
                                        cellValues.put("INFO_BAND_NUMBER", parseValue(line, "Band: "));
                                        cellTimestamps.put("INFO_BAND_NUMBER", System.currentTimeMillis());
                                    } else if (line.contains("Band:")) {
                                        cellValues.put("INFO_BAND_NUMBER", parseValue(line, "Band:"));
                                        cellTimestamps.put("INFO_BAND_NUMBER", System.currentTimeMillis());
                                    } else if (line.contains("Band")) {
                                        // The bare "Band" label is accepted only when its token
                                        // parses as an integer: "Band3" stores "3", while
                                        // "Bandwidth" gives "width", which throws. A rejected
                                        // token leaves the previous band and timestamp unchanged.
                                        try {
                                            Integer int_band_number = Integer.valueOf(parseValue(line, "Band"));
                                            cellValues.put("INFO_BAND_NUMBER", int_band_number.toString());
                                            cellTimestamps.put("INFO_BAND_NUMBER", System.currentTimeMillis());
                                        }catch (Exception e){}
                                    } else if (line.contains("BAND : ")) {
                                        // contains is case-sensitive, so upper-case BAND lines
                                        // pass the mixed-case checks above and arrive here.
                                        cellValues.put("INFO_BAND_NUMBER", parseValue(line, "BAND : "));
                                        cellTimestamps.put("INFO_BAND_NUMBER", System.currentTimeMillis());
                                    } else if (line.contains("BAND: ")) {
                                        cellValues.put("INFO_BAND_NUMBER", parseValue(line, "BAND: "));
                                        cellTimestamps.put("INFO_BAND_NUMBER", System.currentTimeMillis());
                                    }

                                    if (line.contains("TAC : ")) {
                                        cellValues.put("LTE_TAC", parseValue(line, "TAC : "));
                                        cellTimestamps.put("LTE_TAC", System.currentTimeMillis());
                                    } else if (line.contains("TAC:")) {
                                        cellValues.put("LTE_TAC", parseValue(line, "TAC:"));
                                        cellTimestamps.put("LTE_TAC", System.currentTimeMillis());
                                    } else if (line.contains("TAC: ")) {
                                        cellValues.put("LTE_TAC", parseValue(line, "TAC: "));
                                        cellTimestamps.put("LTE_TAC", System.currentTimeMillis());
                                    }

                                    if (line.contains("SNR:")) {
                                        cellValues.put("LTE_SNR", parseValue(line, "SNR:"));
                                        cellTimestamps.put("LTE_SNR", System.currentTimeMillis());
                                    } else if (line.contains("SNR: ")) {
                                        cellValues.put("LTE_SNR", parseValue(line, "SNR: "));
                                        cellTimestamps.put("LTE_SNR", System.currentTimeMillis());
                                    }

                                    // RSRP and RSRQ are checked independently, so a line carrying
                                    // both updates both keys.
                                    if (line.contains("RSRP: ")) {
                                        cellValues.put("LTE_RSRP", parseValue(line, "RSRP: "));
                                        cellTimestamps.put("LTE_RSRP", System.currentTimeMillis());
                                    }
                                    if (line.contains("RSRQ: ")) {
                                        cellValues.put("LTE_RSRQ", parseValue(line, "RSRQ: "));
                                        cellTimestamps.put("LTE_RSRQ", System.currentTimeMillis());
                                    }
                                }
                                // UMTS handling is entered on either the listener's family or the
                                // log-derived type. Unlike the LTE block, it does not filter out
                                // tagged lines.
                                if(AppGlobals.firstSimListener != null && (SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("UMTS") || networkType.equals("UMTS"))) {
                                    // The labels with a separator are tested before the bare "Band"
                                    // they contain.
                                    if (line.contains("Band:")) {
                                        cellValues.put("UMTS_BAND", parseValue(line, "Band:"));
                                        cellTimestamps.put("UMTS_BAND", System.currentTimeMillis());
                                    } else if (line.contains("Band ")) {
                                        cellValues.put("UMTS_BAND", parseValue(line, "Band "));
                                        cellTimestamps.put("UMTS_BAND", System.currentTimeMillis());
                                    } else if (line.contains("Band")) {
                                        cellValues.put("UMTS_BAND", parseValue(line, "Band"));
                                        cellTimestamps.put("UMTS_BAND", System.currentTimeMillis());
                                    }

                                    if (line.contains(" RX: ")) {
                                        // The first matching downlink label wins, and its token
                                        // overwrites any ARFCN another family wrote.
                                        cellValues.put("ARFCN", parseValue(line, " RX: "));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }
                                    else if (line.contains(" RX:")) {
                                        cellValues.put("ARFCN", parseValue(line, " RX:"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }
                                    else if (line.contains("CH DL:")) {
                                        cellValues.put("ARFCN", parseValue(line, "CH DL:"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }
                                    else if (line.contains("ARFCN(DL): ")) {
                                        cellValues.put("ARFCN", parseValue(line, "ARFCN(DL): "));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }
                                    else if (line.contains(" uarfcn:")) {
                                        cellValues.put("ARFCN", parseValue(line, " uarfcn:"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }

                                    if (line.contains("PSC: ")) {
                                        cellValues.put("UMTS_PSC", parseValue(line, "PSC: "));
                                        cellTimestamps.put("UMTS_PSC", System.currentTimeMillis());
                                    }
                                    else if (line.contains("PSC:")) {
                                        cellValues.put("UMTS_PSC", parseValue(line, "PSC:"));
                                        cellTimestamps.put("UMTS_PSC", System.currentTimeMillis());
                                    }

                                    if (line.contains("EcIo: ")) {
                                        cellValues.put("UMTS_ECIO", parseValue(line, "EcIo: "));
                                        cellTimestamps.put("UMTS_ECIO", System.currentTimeMillis());
                                    }
                                    else if (line.contains("EcIo:")) {
                                        cellValues.put("UMTS_ECIO", parseValue(line, "EcIo:"));
                                        cellTimestamps.put("UMTS_ECIO", System.currentTimeMillis());
                                    }

                                    else if (line.contains("ECIO:")) {
                                        cellValues.put("UMTS_ECIO", parseValue(line, "ECIO:"));
                                        cellTimestamps.put("UMTS_ECIO", System.currentTimeMillis());
                                    }

                                    if (line.contains("CID: ")) {
                                        try{
                                            // Example: "CID: 1A2B" parses to 6699. A token that is
                                            // not hex, or is null, throws, and the old value and
                                            // timestamp stay.
                                            String parsedValue = parseValue(line, "CID: ");
                                            // the cell id is logged in hex
                                            cellValues.put("UMTS_CI", ""+Integer.parseInt(parsedValue, 16));
                                            cellTimestamps.put("UMTS_CI", System.currentTimeMillis());
                                        }catch (Exception e){/*ignore*/}
                                    }

                                    if (line.contains("PSC: ")) {
                                        cellValues.put("UMTS_PSC", parseValue(line, "PSC: "));
                                        cellTimestamps.put("UMTS_PSC", System.currentTimeMillis());
                                    }
                                }

                                // GSM handling takes only ARFCN, from "Tra: " or, failing that,
                                // from "arfcn:".
                                if(AppGlobals.firstSimListener != null && (SimStateListener.networkTypeToFamily(AppGlobals.firstSimListener.getNetworkType(0)).equals("GSM") || networkType.equals("GSM"))) {
                                    if (line.contains("Tra: ")) {
                                        cellValues.put("ARFCN", parseValue(line, "Tra: "));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }
                                    else if (line.contains("arfcn:")) {
                                        cellValues.put("ARFCN", parseValue(line, "arfcn:"));
                                        cellTimestamps.put("ARFCN", System.currentTimeMillis());
                                    }
                                }

                            }


                            // One time value taken per line serves the whole expiry pass.
                            final long thisTime = System.currentTimeMillis();
                            if (line.contains("no network service")) {
                                // Clears the values but keeps their timestamps, so a key written
                                // again later is judged by its new time.
                                cellValues.clear();
                            }

                            // drop values not refreshed within the last 5 seconds
                            if (!maker.toLowerCase().equals("sony")) {
                                // The age is cut to whole seconds before the test, so an entry
                                // goes once it is at least 6000 ms old: 5999 ms gives 5 and is
                                // kept, while 6000 ms gives 6 and is removed. Values from the
                                // hex-payload branch are never expired here and stay until
                                // overwritten.
                                Set<Map.Entry<String,Long>> tsval = cellTimestamps.entrySet();
                                for(Map.Entry<String,Long> entry : tsval)
                                    if(((thisTime - entry.getValue()) / 1000)>5) {
                                        cellValues.remove(entry.getKey());
                                    }
                            }

                        } catch (Exception e) {
                            // An error on one line is printed, and reading continues with the next
                            // line.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // An exception from starting the fallback logcat or from reading ends the thread.
                e.printStackTrace();
            }
        }
    };

}
