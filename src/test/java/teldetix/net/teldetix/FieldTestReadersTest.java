/*
 * Tests of the field-test readers. Each test writes lines to the file named by the MODEM_LOG
 * environment variable, switches a reader on through preferences and the reported manufacturer,
 * launches the app, and checks what the first SIM's listener exposes. Time passes only through
 * Device.run, and later checks expect values older than five seconds to be dropped. The last test
 * needs no log; it checks that a CDMA record gets its network and provider from its system ID.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.cells.CellRecord;

/** A rooted phone's modem log (su, logcat, the Qualcomm modem device) is replayed from a recording. */
@RunWith(RobolectricTestRunner.class)
public class FieldTestReadersTest {
    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
    }

    /**
     * Each call overwrites the previous recording, and the tests need MODEM_LOG set to a writable
     * path.
     */
    private static void recordModemLog(String... lines) throws Exception {
        Files.write(new File(System.getenv("MODEM_LOG")).toPath(), Arrays.asList(lines));
    }

    private static Map<String, String> fieldTestValues() {
        // The first SIM's listener exists only after the app has been launched.
        return AppGlobals.firstSimListener.ftmReader.getValues();
    }

    @Test
    public void samsungServiceModeLinesGiveLteValues() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        // The preference and the manufacturer are both set before launch.
        Device.preferences().edit().putBoolean("read_logcat_ftm", true).commit();
        recordModemLog("ServiceMode: LTE RRC state CONNECTED",
                "ServiceMode: Earfcn_dl:1300, PCI: 101, BW: 20MHz",
                "ServiceMode: LTE Band 3 TAC : 4711",
                "ServiceMode: SNR: 15 RSRP: -95 RSRQ: -10");
        Device.launch();
        Device.run(2000);
        Map<String, String> values = fieldTestValues();
        assertEquals("1300", values.get("ARFCN"));
        assertEquals("101", values.get("LTE_PCI"));
        // 20MHz gives 20, because the unit is dropped.
        assertEquals("20", values.get("LTE_DL_BW"));
        assertEquals("3", values.get("INFO_BAND_NUMBER"));
        assertEquals("4711", values.get("LTE_TAC"));
        assertEquals("15", values.get("LTE_SNR"));
        assertEquals("-95", values.get("LTE_RSRP"));
        assertEquals("-10", values.get("LTE_RSRQ"));
    }

    @Test
    public void umtsValuesAndTheirExpiry() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        Device.preferences().edit().putBoolean("read_logcat_ftm", true).commit();
        recordModemLog("ServiceMode: RRC : CELL_DCH",
                "ServiceMode: Band: 1, RX: 10700",
                "ServiceMode: PSC: 7 EcIo: -5 CID: 1F4C7",
                "!sleep 7",
                "ServiceMode: RRC : CELL_FACH");
        Device.launch();
        Device.run(1500);
        Map<String, String> values = fieldTestValues();
        assertEquals("1", values.get("UMTS_BAND"));
        assertEquals("10700", values.get("ARFCN"));
        assertEquals("7", values.get("UMTS_PSC"));
        assertEquals("-5", values.get("UMTS_ECIO"));
        // The CID is written in hexadecimal: 1F4C7 is 65536 + 15×4096 + 4×256 + 12×16 + 7 =
        // 128199.
        assertEquals("128199", values.get("UMTS_CI"));

        // Seven more seconds take every value past the five-second age limit, so the map ends up
        // empty.
        Device.run(7000);
        assertTrue("older than 5 s", fieldTestValues().isEmpty());
    }

    @Test
    public void sonyPayloadReachesTheServingCellsExtras() throws Exception {
        ShadowBuild.setManufacturer("sony");
        Device.preferences().edit().putBoolean("read_logcat_ftm", true).commit();
        byte[] payload = new byte[80];
        // Each pair is an offset and a value. Each value is stored as two bytes, low byte first;
        // for example -95 is FFA1, which becomes A1 at offset 47 and FF at offset 48.
        short[][] fields = {{41, 101}, {43, 1300}, {45, -10}, {47, -95}};
        for (short[] field : fields) {
            payload[field[0]] = (byte) field[1];
            payload[field[0] + 1] = (byte) (field[1] >> 8);
        }
        StringBuilder hex = new StringBuilder();
        // Upper-case hex with two digits per byte gives 160 characters for the 80 bytes.
        for (byte b : payload) hex.append(String.format("%02X", b));
        recordModemLog("FTM: lte serving cell [" + hex + "]");
        TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        org.robolectric.Shadows.shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Device.launch();
        Device.reportLocation(52.52, 13.405);
        Device.run(1500);
        // The registered cell is reported after the payload was read, and its record still gains
        // the field-test extras.
        Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 7, 4711, 6300, -90));
        Device.run(2000);

        CellRecord serving = AppGlobals.firstSimListener.getRegisteredCells().get(0);
        assertEquals("101", serving.getExtras().get("LTE_PCI"));
        assertEquals("-95", serving.getExtras().get("LTE_RSRP"));
        // Band 3 comes from the field-test channel 1300, not from the cell's own EARFCN 6300.
        assertEquals("the band of the field test channel", "3", serving.getExtras().get("INFO_BAND_NUMBER"));
    }

    @Test
    public void qualcommSamplesGiveMatchingCellsTheirChannelUntilTheyExpire() throws Exception {
        Device.preferences().edit().putBoolean("read_logcat_ftm_qualcomm", true).commit();
        // One line carries two samples, each given as PCI, channel and quoted RSRP: 101/1350/-95.4
        // and 102/1500/-104.6.
        recordModemLog("$QCRSRP: 101,1350,\"-95.4\",102,1500,\"-104.6\"", "!sleep 7", "OK");
        Device.launch();
        Device.reportLocation(52.52, 13.405);
        Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95),
                Device.lteCell(false, "262", "01", 25600514, 102, 4711, 1300, -110));
        Device.run(1500);

        assertEquals(2, AppGlobals.firstSimListener.qualcommReader.getSamples().size());
        HashMap extras = AppGlobals.firstSimListener.getQualcommExtras();
        assertEquals("1350", extras.get("ARFCN"));
        assertEquals("1", extras.get("QualcommAPI"));
        Map<Long, String> channels = new HashMap<>();
        for (Object record : AppGlobals.getCellMap().values()) {
            channels.put(((CellRecord) record).cid, (String) ((CellRecord) record).getExtras().get("ARFCN"));
        }
        // Cell 25600513 has PCI 101 and RSRP -95, within 1 dB of -95.4, so it takes channel 1350
        // from the sample instead of its own EARFCN 1300.
        assertEquals("PCI and signal match", "1350", channels.get(25600513L));
        // Cell 25600514 matches PCI 102, but -104.6 rounds to -105, which is 5 dB from its -110,
        // so it keeps 1300.
        assertEquals("-105 is more than 1 dB from -110", "1300", channels.get(25600514L));

        Device.run(7000);
        assertTrue("older than 5 s", AppGlobals.firstSimListener.qualcommReader.getSamples().isEmpty());

        assertTrue(commandShellRunning());
        AppGlobals.firstSimListener.qualcommReader.stopReader();
        // Gives the command shell thread 2.5 s to end after stopReader.
        Device.run(2500);
        assertFalse("the shell that sends the query stops too", commandShellRunning());
    }

    private static boolean commandShellRunning() {
        // The thread is found by class simple name among all live threads, because the test holds
        // no reference to it.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getClass().getSimpleName().equals("AtCommandThread"));
    }

    @Test
    public void cdmaSystemIdGivesTheProviderFromTheDatabase() throws Exception {
        // Launched first so the app's globals are set up before records are built.
        Device.launch();
        HashMap extras = new HashMap();
        extras.put("SID", "4145");
        CellRecord cdma = new CellRecord(0, 310, 0, 12, 3001, -80, "CDMA", "CDMA", extras, null, true, false, null, null, null);
        assertEquals(310, cdma.mcc);
        // The record is built with mcc 310 and mnc 0, and the row for SID 4145 supplies mnc 4, the
        // provider name and band 800.
        assertEquals(4, cdma.mnc);
        assertEquals("CDMA Carrier A", cdma.provider);
        assertEquals("800", cdma.getExtras().get("CDMABand"));

        HashMap unknown = new HashMap();
        unknown.put("SID", "9999");
        // SID 9999 has no row with a network, so mnc stays at the 0 passed in.
        assertEquals("no row with a network", 0, new CellRecord(0, 310, 0, 12, 3002, -80, "CDMA", "CDMA", unknown, null, true, false, null, null, null).mnc);
    }
}
