/*
 * Pins the band tables. Each test builds a cell for one radio technology from a channel number,
 * sets the MCC and lets selectBand pick a band, then checks the band number, the downlink and
 * uplink frequencies in MHz and the duplex mode, or that no band matched. The MCC matters because
 * overlapping bands are resolved by region, which setMcc derives and regionsFromMcc checks. CDMA
 * cells get their band class in the constructor and are checked without selectBand.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Channel numbers against 3GPP (TS 36.101, 38.104, 25.101, 45.005) and 3GPP2 values. */
public class BandTablesTest {
    /**
     * setMcc has to come before selectBand, because the region it sets decides between overlapping
     * bands; the same cell is returned so that calls can be nested.
     */
    private static RadioCell select(RadioCell cell, int mcc) {
        cell.setMcc(mcc);
        cell.selectBand();
        return cell;
    }

    /**
     * Frequencies are compared within 0.0001 MHz. In these cases an uplink of 0.0 marks a
     * downlink-only (SDL) band, and a TDD band gives the same value in both directions.
     */
    private static void assertBand(RadioCell cell, int band, double downlink, double uplink, RadioCell.DuplexMode duplex) {
        assertEquals(band, cell.bandNo);
        assertEquals(downlink, cell.downlinkFreq, 0.0001);
        assertEquals(uplink, cell.uplinkFreq, 0.0001);
        assertEquals(duplex, cell.duplexMode);
    }

    @Test
    public void lteChannels() {
        // LTE downlink steps 0.1 MHz per channel: channel 0 is 2110.0 MHz and channel 300 is 300 ×
        // 0.1 = 30 MHz higher, at 2140.0; in band 1 the uplink lies 190 MHz below.
        assertBand(select(new LteBandInfo(1300), 262), 3, 1815.0, 1720.0, RadioCell.DuplexMode.FDD);
        assertBand(select(new LteBandInfo(300), 262), 1, 2140.0, 1950.0, RadioCell.DuplexMode.FDD);
        assertBand(select(new LteBandInfo(0), 262), 1, 2110.0, 1920.0, RadioCell.DuplexMode.FDD);
        // In band 13 the uplink (782) lies above the downlink (751), so neither direction can be
        // taken to be the lower one.
        assertBand(select(new LteBandInfo(5230), 311), 13, 751.0, 782.0, RadioCell.DuplexMode.FDD);
        assertBand(select(new LteBandInfo(66836), 310), 66, 2150.0, 1750.0, RadioCell.DuplexMode.FDD);
        // Channels 3800 and 3900 are 100 apart, which is 10 MHz, and their expected frequencies
        // differ by exactly that.
        assertBand(select(new LteBandInfo(3800), 440), 9, 1844.9, 1749.9, RadioCell.DuplexMode.FDD);
        assertBand(select(new LteBandInfo(3900), 440), 9, 1854.9, 1759.9, RadioCell.DuplexMode.FDD);
        assertBand(select(new LteBandInfo(6600), 262), 22, 3510.0, 3410.0, RadioCell.DuplexMode.FDD);
        assertBand(select(new LteBandInfo(68500), 310), 70, 2011.4, 1711.4, RadioCell.DuplexMode.FDD);
        // Band 46 is TDD, so the uplink equals the downlink.
        assertBand(select(new LteBandInfo(54400), 310), 46, 5911.0, 5911.0, RadioCell.DuplexMode.TDD);
    }

    @Test
    public void lteDownlinkOnlyBandsHaveNoUplink() {
        assertBand(select(new LteBandInfo(67836), 302), 69, 2570.0, 0.0, RadioCell.DuplexMode.SDL);
        assertBand(select(new LteBandInfo(9700), 310), 29, 721.0, 0.0, RadioCell.DuplexMode.SDL);
        assertBand(select(new LteBandInfo(10000), 262), 32, 1460.0, 0.0, RadioCell.DuplexMode.SDL);
    }

    @Test
    public void lteChannelsBetweenBandsMatchNothing() {
        // Channel 4960 lies in no table, which gives a null bandName and a bandNo of -1.
        RadioCell cell = select(new LteBandInfo(4960), 262);
        assertNull(cell.bandName);
        assertEquals(-1, cell.bandNo);
    }

    @Test
    public void nrChannels() {
        // NR channels below 600000 step 5 kHz: 428000 × 0.005 = 2140.0 MHz.
        assertBand(select(new NrBandInfo(428000), 262), 1, 2140.0, 1950.0, RadioCell.DuplexMode.FDD);
        // From 600000 the step is 15 kHz above 3000 MHz: 3000 + 0.015 × (632628 − 600000) = 3000 +
        // 489.42 = 3489.42.
        assertBand(select(new NrBandInfo(632628), 262), 78, 3489.42, 3489.42, RadioCell.DuplexMode.TDD);
        assertBand(select(new NrBandInfo(144000), 310), 29, 720.0, 0.0, RadioCell.DuplexMode.SDL);
        // From 2016667 the step is 60 kHz above 24250.08 MHz: 24250.08 + 0.06 × 37499 = 26500.02,
        // in band 258.
        assertBand(select(new NrBandInfo(2054166), 262), 258, 26500.02, 26500.02, RadioCell.DuplexMode.TDD);
        // 693334 gives 3000 + 0.015 × 93334 = 4400.01 MHz, inside band 79, while 693333 gives
        // 4399.995, just below it, so the next line finds no band.
        assertBand(select(new NrBandInfo(693334), 440), 79, 4400.01, 4400.01, RadioCell.DuplexMode.TDD);
        assertNull(select(new NrBandInfo(693333), 440).bandName);
    }

    @Test
    public void nrBandChoiceFollowsTheRegion() {
        // n77 and n78 overlap: n78 outside the US MCCs, n77 in them
        assertEquals(78, select(new NrBandInfo(632628), 262).bandNo);
        assertEquals(77, select(new NrBandInfo(632628), 310).bandNo);
        // WCS (n30) is North American; elsewhere 2350 MHz is n40
        assertBand(select(new NrBandInfo(470000), 310), 30, 2350.0, 2305.0, RadioCell.DuplexMode.FDD);
        // With MCC 262 the same channel is TDD band 40, so the uplink equals the downlink, whereas
        // with MCC 310 it was FDD band 30 with its own uplink.
        assertBand(select(new NrBandInfo(470000), 262), 40, 2350.0, 2350.0, RadioCell.DuplexMode.TDD);
    }

    @Test
    public void umtsChannels() {
        // UMTS channels count 0.2 MHz steps: 10700 / 5 = 2140.0 and 4400 / 5 = 880.0.
        assertBand(select(new UmtsBand(10700), 262), 1, 2140.0, 1950.0, RadioCell.DuplexMode.FDD);
        assertBand(select(new UmtsBand(4400), 310), 5, 880.0, 835.0, RadioCell.DuplexMode.FDD);
    }

    @Test
    public void umtsJapanBand6UsesItsOwnExtraChannels() {
        // Channels 1037 and 1062 give band 6 with the MCCs 440 and 441; channel 1007 is not in
        // that list and matches nothing.
        assertBand(select(new UmtsBand(1037), 440), 6, 877.5, 832.5, RadioCell.DuplexMode.FDD);
        assertBand(select(new UmtsBand(1062), 441), 6, 882.5, 837.5, RadioCell.DuplexMode.FDD);
        assertNull(select(new UmtsBand(1007), 440).bandName);
        // The same channel is band 5 (CLR) outside Japan
        assertEquals(5, select(new UmtsBand(1037), 310).bandNo);
    }

    @Test
    public void gsmChannels() {
        // GSM bands are numbered by their frequency name (900, 1800, 750, 1900), not by an index.
        // Channels 975 and 0 both fall in 900, at 925.2 and 935.0 MHz.
        assertBand(select(new GsmBand(975), 262), 900, 925.2, 880.2, RadioCell.DuplexMode.FDD);
        assertBand(select(new GsmBand(0), 262), 900, 935.0, 890.0, RadioCell.DuplexMode.FDD);
        assertBand(select(new GsmBand(600), 262), 1800, 1822.8, 1727.8, RadioCell.DuplexMode.FDD);
        // For channel 438 the downlink (747.2) lies below the uplink (777.2).
        assertBand(select(new GsmBand(438), 262), 750, 747.2, 777.2, RadioCell.DuplexMode.FDD);
        // Channel 600 is band 1800 at 1822.8 MHz with MCC 262 but band 1900 at 1947.8 MHz with MCC
        // 310, so the region chooses the table.
        assertBand(select(new GsmBand(600), 310), 1900, 1947.8, 1867.8, RadioCell.DuplexMode.FDD);
    }

    @Test
    public void cdmaChannels() {
        // CDMA cells take their band class and channel in the constructor and are checked as
        // built, with no MCC and no selectBand call.
        assertBand(new CdmaBand(0, 283), 0, 878.49, 833.49, RadioCell.DuplexMode.FDD);
        assertBand(new CdmaBand(1, 25), 1, 1931.25, 1851.25, RadioCell.DuplexMode.FDD);
        assertBand(new CdmaBand(2, 0), 2, 934.9875, 889.9875, RadioCell.DuplexMode.FDD);
        // listBandClasses returns three band classes, as many as are checked above.
        assertEquals(3, CdmaBand.listBandClasses().size());
    }

    @Test
    public void idenChannels() {
        // iDEN is checked without setMcc, so selectBand must work on a cell whose MCC was never
        // set.
        RadioCell cell = new IdenBand(80);
        cell.selectBand();
        assertBand(cell, 0, 852.0, 807.0, RadioCell.DuplexMode.FDD);
    }

    @Test
    public void regionsFromMcc() {
        // setMcc updates region by itself, with no selectBand call; MCC 0 falls back to WORLD.
        RadioCell cell = new GsmBand(1);
        cell.setMcc(441);
        assertEquals(RadioCell.Region.JAPAN, cell.region);
        cell.setMcc(460);
        assertEquals(RadioCell.Region.CHINA, cell.region);
        cell.setMcc(505);
        assertEquals(RadioCell.Region.APAC, cell.region);
        cell.setMcc(401);
        assertEquals(RadioCell.Region.EMEA, cell.region);
        cell.setMcc(0);
        assertEquals(RadioCell.Region.WORLD, cell.region);
    }
}
