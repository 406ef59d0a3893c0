/*
 * Maps an LTE channel number held by a RadioCell onto the band table in the nested LteBand enum
 * and fills in the cell's band fields. selectBand hands off to updateBandInfo, which scans the
 * enum in declaration order and takes the first band whose downlink channel range contains the
 * channel. It derives the two frequencies from that band's base frequency, channel offset and
 * separation, and copies the band's number, name, range and duplex mode. It then calls
 * loadBandwidths, which stores a fixed list of channel bandwidths for that band as the cell's
 * candidates. A channel outside every range leaves all of these fields as they were.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import static teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LteBandInfo.LteBand.*;
import static teldetix.net.teldetix.teldetix.net.teldetix.datatypes.RadioCell.Bandwidth.*;

import teldetix.net.teldetix.AppUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Results are written to fields declared in RadioCell (uplinkFreq, downlinkFreq, bandName, bandNo,
 * startArfcn, endArfcn, duplexMode, candidates), so callers read them there after calling
 * selectBand.
 */
public class LteBandInfo extends RadioCell {
    /**
     * Band numbers whose matched channel has its uplink frequency forced to 0.0 after
     * computation. The list holds boxed Integers, so contains() works with the int bandNo, which
     * is autoboxed to Integer.
     */
    static final List noUplinkBands = Arrays.asList(new Integer[]{29, 32, 67, 69, 75, 76, 252, 255});
    /**
     * Tags the cell with the LTE radio type and passes the channel up; nothing in this constructor
     * matches a band, that is left to selectBand.
     */
    public LteBandInfo(int arfcn){
        super(arfcn, AppUtils.RadioType.LTE);
    }
    // Frequency in MHz: band's low edge plus 100 kHz per channel above the band's offset
    private static double calcFrequency(double fLow, int nDlArfcn, double nOffsetDl){
        // Example: band 1 with channel 300 gives 1920.0 + 0.1 * (300 - 0) = 1950.0. Because 0.1
        // has no exact binary form, the raw double can differ slightly from the decimal result,
        // and the caller passes it through AppUtils.roundTo before storing it.
        return (fLow + (0.1 * (double)(nDlArfcn - nOffsetDl)));
    }
    /**
     * Reads the channel from the arfcn field and computes everything from it and the matched enum
     * constant alone. Calling it again with the same channel writes the same values, so repeated
     * selectBand calls are harmless.
     */
    private void updateBandInfo(){
        int arfcn = this.arfcn;
        LteBand matchedBand = null;
        // Bounds are inclusive on both ends and the loop stops at the first hit, so declaration
        // order would decide between overlapping ranges; the shown ranges ascend without overlap.
        // Channels in gaps between ranges, for example 4950 to 5009 or anything above 262143,
        // match nothing.
        for (LteBand band : LteBand.values()) {
            int startArfcn = band.startDLEARFCN;
            int endArfcn = band.endDLEARFCN;
            if ((arfcn >= startArfcn) && (arfcn <= endArfcn)) {
                matchedBand = band;
                break;
            }
        }
        if (matchedBand != null) {
            // Every constant's nOffsetDL equals its startDLEARFCN, so a band's first channel maps
            // exactly to fUL_Low. Example: channel 5230 in band 13 gives 777.0 + 0.1 * (5230 -
            // 5180) = 782.0.
            uplinkFreq = AppUtils.roundTo(calcFrequency(matchedBand.fUL_Low, arfcn, matchedBand.nOffsetDL), 1);
            // The separation is added to the already rounded uplinkFreq and the sum is rounded
            // again. Example: band 1 channel 300 gives 1950.0 + 190 = 2140.0; band 13 channel 5230
            // gives 782.0 + (-31) = 751.0.
            downlinkFreq = AppUtils.roundTo(uplinkFreq + matchedBand.seperation, 1);
            // This runs after downlinkFreq has been computed, so only uplinkFreq is zeroed for
            // these bands.
            if (noUplinkBands.contains(matchedBand.bandNo)) {
                // Example: channel 9700 in band 29 gives 717.0 + 0.1 * 40 = 721.0 for both values
                // at first, then uplinkFreq becomes 0.0 while downlinkFreq keeps 721.0.
                uplinkFreq = 0.0;
            }
            // These copies happen only on a match, so a cell keeps whatever band data it held
            // before if a later lookup finds no band.
            bandName = matchedBand.bandName;
            this.bandNo = matchedBand.bandNo;
            this.startArfcn = matchedBand.startDLEARFCN;
            this.endArfcn = matchedBand.endDLEARFCN;
            this.duplexMode = matchedBand.duplexMode;
        }
        else{
            // With no match nothing is written and loadBandwidths is skipped, so candidates also
            // keep their previous value. This return also keeps a null band away from
            // loadBandwidths, whose first equals call would throw on null.
            return;
        }
        // Reached only after a successful match, so the band passed here is never null.
        this.loadBandwidths(matchedBand);
    }
    @Override
    public void selectBand(){
        updateBandInfo();
    }

    /**
     * Builds a new list on every call and always assigns it to candidates, even when it stays
     * empty. The six enum bands without a branch here, 29, 32, 67, 69, 252 and 255, end with an
     * empty list. Being public, it can be called with any band, independent of the cell's channel;
     * a null band throws NullPointerException at the first equals.
     */
    public void loadBandwidths(LteBand band){
        List<Bandwidth> bandwidths = new ArrayList<>();
        // Enum constants are singletons, so equals here is an identity check; each branch lists
        // widths from narrowest to widest.
        if(band.equals(LTE_BAND_1)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_2)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_3)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_4)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_5)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_6)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_7)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_8)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_9)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_10)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_11)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_12)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_13)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_14)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_17)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_18)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
            }
            else if(band.equals(LTE_BAND_19)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
            }
            else if(band.equals(LTE_BAND_20)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_21)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
            }
            else if(band.equals(LTE_BAND_22)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_23)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_24)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_25)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_26)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
            }
            else if(band.equals(LTE_BAND_27)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_28)){
                // Band 28 starts at 3 MHz and offers no 1.4 MHz option, unlike the neighbouring
                // low bands.
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_30)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
            }
            else if(band.equals(LTE_BAND_31)){
                // Band 31 tops out at 5 MHz, the narrowest maximum in this list together with band
                // 72.
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
            }
            else if(band.equals(LTE_BAND_33)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_34)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_35)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_36)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_37)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_38)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_39)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_40)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_41)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_42)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_43)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_44)){
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_45)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_46)){
                // Bands 46 and 47 offer only 10 and 20 MHz, skipping 5 and 15.
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_47)){
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_48)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_65)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_66)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_68)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_70)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_71)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_72)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
            }
            else if(band.equals(LTE_BAND_74)){
                bandwidths.add(BW_1_4_MHz);
                bandwidths.add(BW_3_MHz);
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_75)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
            else if(band.equals(LTE_BAND_76)){
                bandwidths.add(BW_5_MHz);
                bandwidths.add(BW_10_MHz);
                bandwidths.add(BW_15_MHz);
                bandwidths.add(BW_20_MHz);
            }
        // Replaces the previous list rather than adding to it, so candidates reflect only the last
        // band passed in.
        this.candidates = bandwidths;
    }

    /**
     * Each constant's arguments, in order: band number, name, duplex mode, first and last downlink
     * channel, separation in MHz, channel offset and base frequency in MHz. Constants are declared
     * in ascending channel order, and there are no constants for bands 15, 16 or 73 among others.
     */
    public enum LteBand{
        LTE_BAND_1(1, "IMT", DuplexMode.FDD, 0, 599, 190, 0, 1920.0),
        LTE_BAND_2(2, "PCS blocks A-F", DuplexMode.FDD, 600, 1199, 80, 600,1850.0),
        LTE_BAND_3(3, "DCS", DuplexMode.FDD, 1200, 1949, 95, 1200,1710.0),
        LTE_BAND_4(4, "AWS-1", DuplexMode.FDD, 1950, 2399, 400, 1950,1710.0),
        LTE_BAND_5(5, "CLR", DuplexMode.FDD, 2400,2649, 45, 2400,824.0),
        LTE_BAND_6(6, "Reserved", DuplexMode.FDD, 2650, 2749, 45, 2650,830.0),
        LTE_BAND_7(7, "IMT-E", DuplexMode.FDD, 2750, 3449, 120, 2750,2500.0),
        LTE_BAND_8(8, "E-GSM", DuplexMode.FDD, 3450, 3799, 45, 3450, 880.0),
        LTE_BAND_9(9, "UMTS 1700", DuplexMode.FDD, 3800, 4149, 95, 3800,1749.9),
        LTE_BAND_10(10, "E-AWS blocks A-I", DuplexMode.FDD, 4150, 4749,400,4150,1710.0),
        LTE_BAND_11(11, "Lower PDC", DuplexMode.FDD, 4750, 4949, 48, 4750,1427.9),
        LTE_BAND_12(12, "Lower SMH blocks A/B/C", DuplexMode.FDD, 5010, 5179, 30, 5010,699.0),
        LTE_BAND_13(13, "Upper SMH block C", DuplexMode.FDD, 5180, 5279, -31, 5180,777.0),
        LTE_BAND_14(14, "Upper SMH block D", DuplexMode.FDD, 5280, 5379, -30, 5280,788.0),
        /**
         * The int literal 704 is widened to 704.0 for the double base-frequency parameter; the
         * same happens for band 25 (1850), band 26 (814), band 27 (807) and band 39 (1880).
         */
        LTE_BAND_17(17, "Lower SMH blocks B/C", DuplexMode.FDD, 5730, 5849, 30, 5730,704),
        LTE_BAND_18(18, "Lower 800", DuplexMode.FDD, 5850, 5999, 45, 5850, 815.0),
        LTE_BAND_19(19, "Upper 800", DuplexMode.FDD, 6000, 6149, 45, 6000, 830.0),
        LTE_BAND_20(20, "EU Digital Dividend", DuplexMode.FDD, 6150, 6449, -41, 6150, 832.0),
        LTE_BAND_21(21, "Upper PDC", DuplexMode.FDD, 6450, 6599, 48, 6450,1447.9),
        LTE_BAND_22(22, "3500", DuplexMode.FDD, 6600, 7399, 100, 6600, 3410.0),
        LTE_BAND_23(23, "S-Band AWS-4", DuplexMode.FDD, 7500, 7699, 180, 7500,2000.0),
        /**
         * A fractional negative separation is why seperation is a double. Example: channel 7700
         * gives 1626.5 and 1626.5 - 101.5 = 1525.0.
         */
        LTE_BAND_24(24, "L-Band", DuplexMode.FDD, 7700, 8039, -101.5, 7700,1626.5),
        LTE_BAND_25(25, "E-PCS blocks A-G", DuplexMode.FDD, 8040, 8689, 80, 8040,1850),
        LTE_BAND_26(26, "E-CLR", DuplexMode.FDD, 8690, 9039, 45, 8690,814),
        LTE_BAND_27(27, "SMR", DuplexMode.FDD, 9040, 9209, 45, 9040,807),
        LTE_BAND_28(28, "APT", DuplexMode.FDD, 9210, 9659, 55, 9210,703.0),
        LTE_BAND_29(29, "Lower SMH blocks D/E", DuplexMode.SDL, 9660, 9769, 0, 9660,717),
        LTE_BAND_30(30, "WCS blocks A/B", DuplexMode.FDD, 9770, 9869, 45, 9770,2305.0),
        LTE_BAND_31(31, "IMT", DuplexMode.FDD, 9870, 9919, 10, 9870,452.5),
        /**
         * Downlink-only and TDD bands here use separation 0, so the uplink value always equals the
         * computed frequency.
         */
        LTE_BAND_32(32, "L-Band", DuplexMode.SDL, 9920, 10359, 0, 9920,1452.0),
        /**
         * Bands 33 through 48 are TDD with separation 0, so both frequencies come out equal, and
         * since none is in noUplinkBands their uplink value is kept. Example: channel 36100 gives
         * 1900.0 + 10.0 = 1910.0 for both.
         */
        LTE_BAND_33(33, "Pre-IMT", DuplexMode.TDD, 36000, 36199, 0, 36000,1900.0),
        LTE_BAND_34(34, "IMT", DuplexMode.TDD, 36200, 36349, 0, 36200,2010.0),
        LTE_BAND_35(35, "PCS", DuplexMode.TDD, 36350, 36949, 0, 36350,1850.0),
        LTE_BAND_36(36, "PCS", DuplexMode.TDD, 36950, 37549, 0, 36950,1930.0),
        LTE_BAND_37(37, "PCS", DuplexMode.TDD, 37550, 37749, 0, 37550,1910.0),
        LTE_BAND_38(38, "IMT-E", DuplexMode.TDD, 37750, 38249, 0, 37750,2570.0),
        LTE_BAND_39(39, "DCS-IMT", DuplexMode.TDD, 38250, 38649, 0, 38250,1880),
        LTE_BAND_40(40, "WCS", DuplexMode.TDD, 38650, 39649, 0, 38650,2300.0),
        LTE_BAND_41(41, "BRS/EBS", DuplexMode.TDD, 39650, 41589, 0, 39650, 2496.0),
        LTE_BAND_42(42, "3400", DuplexMode.TDD, 41590, 43589, 0, 41590, 3400.0),
        LTE_BAND_43(43, "3600", DuplexMode.TDD, 43590, 45589, 0, 43590, 3600.0),
        LTE_BAND_44(44, "APT", DuplexMode.TDD, 45590, 46589, 0, 45590, 703.0),
        LTE_BAND_45(45, "B45", DuplexMode.TDD, 46590, 46789, 0, 46590, 1447.0),
        LTE_BAND_46(46, "B46", DuplexMode.TDD, 46790, 54539, 0, 46790, 5150.0),
        LTE_BAND_47(47, "B47", DuplexMode.TDD, 54540, 55239, 0, 54540, 5855.0),
        LTE_BAND_48(48, "B48", DuplexMode.TDD, 55240, 56739, 0, 55240, 3550.0),
        /**
         * Channels from 65536 upward are beyond the 16-bit range and are held in int fields.
         * Example: channel 65536 gives 1920.0 and 1920.0 + 190 = 2110.0.
         */
        LTE_BAND_65(65, "IMT", DuplexMode.FDD, 65536, 66435, 190, 65536, 1920.0),
        LTE_BAND_66(66, "AWS 1-3", DuplexMode.FDD, 66436, 67335, 400, 66436, 1710.0),
        LTE_BAND_67(67, "700MHz CA", DuplexMode.SDL, 67336, 67535, 0, 67336, 738.0),
        LTE_BAND_68(68, "700MHz EU", DuplexMode.FDD, 67536, 67835, 55, 67536, 698.0),
        LTE_BAND_69(69, "2500MHz CA", DuplexMode.SDL, 67836, 68335, 0, 67836, 2570.0),
        LTE_BAND_70(70, "AWS-4", DuplexMode.FDD, 68336, 68585, 300, 68336, 1695.0),
        /**
         * Band 71 starts right after band 70's downlink channels. Example: channel 68586 gives
         * 663.0, and 663.0 - 46 = 617.0.
         */
        LTE_BAND_71(71, "600MHz US Digital Dividend", DuplexMode.FDD, 68586, 68935, -46, 68586, 663.0),
        LTE_BAND_72(72, "B72", DuplexMode.FDD, 68936, 68985, 10, 68936, 451.0),
        LTE_BAND_74(74, "B74",DuplexMode.FDD, 69036, 69465, 48, 69036, 1427.0),
        LTE_BAND_75(75, "B75", DuplexMode.SDL, 69466, 70315, 0, 69466, 1432.0),
        LTE_BAND_76(76, "B76", DuplexMode.SDL, 70316, 70365, 0, 70316, 1427.0),
        /**
         * The two highest bands cover 255144 to 256143 and 260894 to 262143, both downlink-only.
         * Example: channel 255144 gives 5150.0 for downlinkFreq and 0.0 for uplinkFreq.
         */
        LTE_BAND_252(252, "Band 252", DuplexMode.SDL, 255144, 256143, 0, 255144, 5150.0),
        LTE_BAND_255(255, "Band 255",DuplexMode.SDL, 260894, 262143, 0, 260894, 5725.0);

        /**
         * Fields are package-private and not final, so any code in this package that changes one
         * alters every later lookup for that band.
         */
        int bandNo;
        String bandName;
        DuplexMode duplexMode;
        /**
         * Inclusive lower bound of the match test in updateBandInfo, and the value copied into the
         * cell's startArfcn.
         */
        int startDLEARFCN;
        /**
         * Inclusive upper bound of the match test, copied into the cell's endArfcn.
         */
        int endDLEARFCN;
        /**
         * The amount in MHz added to the rounded computed frequency to get downlinkFreq. It may be
         * negative or zero.
         */
        double seperation;
        /**
         * Subtracted from the channel before scaling by 0.1 MHz; widened to double when passed to
         * calcFrequency.
         */
        int nOffsetDL;
        /**
         * Frequency in MHz that channel nOffsetDL maps to; calcFrequency counts upward from it,
         * and the result becomes uplinkFreq.
         */
        double fUL_Low;

        /**
         * Copies each argument into its field as given, with no checks between start, end and
         * offset.
         */
        LteBand(int bandNo, String bandName, DuplexMode duplexMode, int startDLEARFCN, int endDLEARFCN, double seperation, int nOffsetDL, double fUL_Low){
            this.bandNo = bandNo;
            this.bandName = bandName;
            this.duplexMode = duplexMode;
            this.startDLEARFCN = startDLEARFCN;
            this.endDLEARFCN = endDLEARFCN;
            this.seperation = seperation;
            this.nOffsetDL = nOffsetDL;
            this.fUL_Low = fUL_Low;
        }
    }
}
