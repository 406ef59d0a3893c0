/*
 * Turns an NR-ARFCN channel number into a 5G NR band, a band name and downlink and uplink
 * frequencies in MHz. The NrBand table lists each band's channel ranges, raster step, duplex mode,
 * up/down separation and region. selectBand collects every band whose downlink range holds the
 * channel and whose region fits the cell's region. It then drops less likely overlaps using MCC
 * and MNC rules, trims the list to the region and hands the lowest-numbered survivor to applyBand.
 * setMcc and setMnc must be called before selectBand, because the region and every rule read them.
 * With no match, bandNo stays -1 and both frequencies stay 0.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import teldetix.net.teldetix.AppUtils;

public class NrBandInfo extends RadioCell {
    /**
     * Read only by the last two overlap rules in selectBand, which settle n7, n38 and n41
     * differently depending on whether the MCC is listed.
     */
    private static ArrayList<Integer> nrCapableMccs = new ArrayList<Integer>(Arrays.asList(
        202, 204, 214, 216, 222, 226, 230, 231, 232, 234, 238, 240, 244, 246, 247, 248, 260, 
        262, 268, 272, 276, 280, 293, 450, 505, 525, 530));

    /**
     * Only the downlink range decides whether a band matches. SUL entries have a 0..0 downlink
     * range, so they match only channel 0. Where the uplink range is 0, the SDL/TDD entries are
     * still matched by their downlink range.
     */
    public enum NrBand {
        // BandNo, refOffs, band name, duplex mode, startULNRARFCN, endULNRARFCN, ULstepSize,
        // startDLNRARFCN, endDLNRARFCN, DLstepSize, seperation, region
        n1 (1, 5, "IMT-2000", DuplexMode.FDD, 
            384000, 396000, 20, 422000, 434000, 20, 190.0, Region.WORLD),
        n2 (2, 5, "PCS", DuplexMode.FDD, 
            370000, 382000, 20, 386000, 398000, 20, 80.0, Region.NORTH_AMERICA),
        n3 (3, 5, "DCS", DuplexMode.FDD, 
            342000, 357000, 20, 361000, 376000, 20, 95.0, Region.WORLD),
        n5 (5, 5, "CLR", DuplexMode.FDD, 
            164800, 169800, 20, 173800, 178800, 20, 45.0, Region.NORTH_AMERICA),
        n7 (7, 5, "IMT-E", DuplexMode.FDD, 
            500001, 513999, 3, 524001, 537999, 3, 120.0, Region.WORLD),
        n8 (8, 5, "E-GSM", DuplexMode.FDD, 
            176000, 183000, 20, 185000, 192000, 20, 45.0, Region.EMEA),
        n12 (12, 5, "Lower SMH blocks A/B/C", DuplexMode.FDD, 
             139800, 143200, 20, 145800, 149200, 20, 30.0, Region.NORTH_AMERICA),
        n14 (14, 5, "700 PS", DuplexMode.FDD, 
            157600, 159600, 20, 151600, 153600, 20, -30.0, Region.NORTH_AMERICA),
        n18 (18, 5, "800 Lower", DuplexMode.FDD, 
            163000, 166000, 20, 172000, 175000, 20, 45.0, Region.JAPAN),
        n20 (20, 5, "EU Digital Dividend", DuplexMode.FDD, 
            166400, 172400, 20, 158200, 164200, 20, -41.0, Region.EMEA),
        n25 (25, 5, "E-PCS", DuplexMode.FDD, 
            370000, 383000, 20, 386000, 399000, 20, 80.0, Region.NORTH_AMERICA),
        n26 (26, 5, "E-CLR", DuplexMode.FDD, 
            162800, 169800, 20, 171800, 178800, 20, 45.0, Region.NORTH_AMERICA),
        n28 (28, 5, "APT", DuplexMode.FDD, 
            140600, 149600, 20, 151600, 160600, 20, 55.0, Region.WORLD),
        n30 (30, 5, "WCS", DuplexMode.FDD, 
            461000, 463000, 20, 470000, 472000, 20, 45.0, Region.NORTH_AMERICA),
        n29 (29, 5, "700d", DuplexMode.SDL, 
            0, 0, 0, 143400, 145600, 20, 0.0, Region.NORTH_AMERICA),        
        n34 (34, 5, "IMT+", DuplexMode.TDD, 
            0, 0, 0, 402000, 405000, 20, 0.0, Region.EMEA),
        n38 (38, 5, "IMT-E", DuplexMode.TDD, 
            0, 0, 0, 514000, 524000, 3, 0.0, Region.EMEA),
        n39 (39, 5, "DCS-IMT", DuplexMode.TDD, 
            0, 0, 0, 376000, 384000, 20, 0.0, Region.CHINA),
        n40 (40, 5, "WCS", DuplexMode.TDD, 
            0, 0, 0, 460000, 480000, 20, 0.0, Region.WORLD),
        n41 (41, 5, "BRS/EBS", DuplexMode.TDD, 
            499200, 537999, 3, 499200, 537999, 3, 0.0, Region.WORLD),
        n48 (48, 15, "3600", DuplexMode.TDD, 
             636667, 646666, 1, 636667, 646666, 1, 0.0, Region.NORTH_AMERICA),
        n50 (50, 5, "1500+", DuplexMode.TDD, 
            286400, 303400, 20, 286400, 303400, 20, 0.0, Region.WORLD),
        n51 (51, 5, "1500", DuplexMode.TDD, 
            285400, 286400, 20, 285400, 286400, 20, 0.0, Region.WORLD),
        n53 (53, 5, "TD 2500", DuplexMode.TDD, 
            496700, 499000, 20, 496700, 499000, 20, 0.0, Region.WORLD),
        n65 (65, 5, "IMT+", DuplexMode.FDD, 
            384000, 402000, 20, 422000, 440000, 20, 190.0, Region.WORLD),
        n66 (66, 5, "AWS-3", DuplexMode.FDD, 
            342000, 356000, 20, 422000, 440000, 20, 400.0, Region.NORTH_AMERICA),
        n70 (70, 5, "AWS-4", DuplexMode.FDD, 
            339000, 342000, 20, 399000, 404000, 20, 300.0, Region.NORTH_AMERICA),
        n71 (71, 5, "600MHz", DuplexMode.FDD, 
            132600, 139600, 20, 123400, 130400, 20, -46.0, Region.NORTH_AMERICA),
        n74 (74, 5, "L Band", DuplexMode.FDD, 
            285400, 294000, 20, 295000, 303600, 20, 48.0, Region.EMEA),
        n75 (75, 5, "1500+ SDL", DuplexMode.SDL, 
            0, 0, 0, 286400, 303400, 20, 0.0, Region.NORTH_AMERICA),
        n76 (76, 5, "1500 SDL", DuplexMode.SDL, 
            0, 0, 0, 285400, 286400, 20, 0.0, Region.NORTH_AMERICA),
        n77 (77, 15, "3700", DuplexMode.TDD, 
             620000, 680000, 1, 620000, 680000, 1, 0.0, Region.WORLD),
        n78 (78, 15, "3500", DuplexMode.TDD, 
             620000, 653333, 1, 620000, 653333, 1, 0.0, Region.WORLD),
        n79 (79, 15, "4500", DuplexMode.TDD, 
             693334, 733333, 1, 693334, 733333, 1, 0.0, Region.WORLD),
        n80 (80, 15, "1800 UL", DuplexMode.SUL, 
             342000, 357000, 20, 0, 0, 0, 0.0, Region.WORLD),
        n81 (81, 15, "900 UL", DuplexMode.SUL, 
            176000, 183000, 20, 0, 0, 0, 0.0, Region.WORLD),
        n82 (82, 15, "800 UL", DuplexMode.SUL, 
             166400, 172400, 20, 0, 0, 0, 0.0, Region.EMEA),
        n83 (83, 15, "700 UL", DuplexMode.SUL, 
             140600, 149600, 20, 0, 0, 0, 0.0, Region.WORLD),
        n84 (84, 15, "2000 UL", DuplexMode.SUL, 
             384000, 396000, 20, 0, 0, 0, 0.0, Region.WORLD),
        n86 (86, 15, "AWS UL", DuplexMode.SUL, 
             342000, 356000, 20, 0, 0, 0, 0.0, Region.NORTH_AMERICA),
        n89 (89, 15, "850 UL", DuplexMode.SUL, 
            164800, 169800, 20, 0, 0, 0, 0.0, Region.NORTH_AMERICA),
        n90 (90, 15, "TDD 2600+", DuplexMode.TDD, 
             499200, 537999, 1, 499200, 537999, 1, 0.0, Region.WORLD),
        n91 (91, 5, "1500 lower", DuplexMode.FDD, 
             166400, 172400, 20, 285400, 286400, 20, 595.0, Region.NORTH_AMERICA),
        n92 (92, 5, "1500 upper", DuplexMode.FDD, 
             166400, 172400, 20, 286400, 303400, 20, 600.0, Region.NORTH_AMERICA),
        n93 (93, 5, "1500 lower", DuplexMode.FDD, 
             176000, 183000, 20, 285400, 286400, 20, 547.0, Region.NORTH_AMERICA),
        n94 (94, 5, "1500 lower", DuplexMode.FDD, 
             176000, 183000, 20, 286400, 303400, 20, 547.0, Region.NORTH_AMERICA),
        n95 (95, 15, "UL 2000", DuplexMode.SUL, 
             402000, 405000, 20, 0, 0, 0, 0.0, Region.WORLD),
        n257 (257, 60, "28GHz", DuplexMode.TDD, 
              0, 0, 0, 2054167, 2104166, 20, 0.0, Region.WORLD),
        n258 (258, 60, "26GHz", DuplexMode.TDD, 
              0, 0, 0, 2016667, 2070833, 20, 0.0, Region.WORLD),
        n260 (260, 60, "39GHz", DuplexMode.TDD, 
              0, 0, 0, 2229166, 2279165, 20, 0.0, Region.WORLD),
        n261 (261, 60, "28GHz", DuplexMode.TDD, 
              0, 0, 0, 2070833, 2084999, 20, 0.0, Region.NORTH_AMERICA);

        
        //Ranges of NR for each band
        int bandNo, REFOffs, startULNRARFCN, endULNRARFCN, startDLNRARFCN = 0, endDLNRARFCN;
        int ULstepSize, DLstepSize;
        /**
         * Downlink minus uplink in MHz. Negative values, as in n14, n20 and n71, put the uplink
         * above the downlink. TDD entries use 0.0.
         */
        double seperation;
        String bandName;
        DuplexMode duplexMode;
        Region region;

        NrBand(int bandNo, int REFOffs, String bandName, DuplexMode duplexMode, 
            int startULNRARFCN, int endULNRARFCN, int ULstepSize, int startDLNRARFCN, 
            int endDLNRARFCN, int DLstepSize, double seperation, Region region) {
            this.bandNo = bandNo;
            this.REFOffs = REFOffs;
            this.bandName = bandName;
            this.duplexMode = duplexMode;
            this.startULNRARFCN = startULNRARFCN;
            this.endULNRARFCN = endULNRARFCN;
            this.ULstepSize = ULstepSize;
            this.startDLNRARFCN = startDLNRARFCN;
            this.endDLNRARFCN = endDLNRARFCN;
            this.DLstepSize = DLstepSize;
            this.seperation = seperation;
            this.region = region;
        }

        public String getBandName() {
            return bandName;
        }
    };

    /**
     * The region starts as WORLD from the superclass, and band fields keep their defaults until
     * selectBand applies a band.
     */
    public NrBandInfo(int arfcn) {
        super(arfcn, AppUtils.RadioType.NR5G);
        candidates = new ArrayList<NrBand>();
    }

    /**
     * Frequency = refFreq + REFOffs * (arfcn - refArfcn) / 1000. Example: n78 at channel 636666
     * gives 3000 + 15 * 36666 / 1000 = 3549.99 MHz. Example: n1 at 428000 falls below 600000, so
     * refFreq and refArfcn are 0 and the result is 5 * 428000 / 1000 = 2140.0 MHz. The band's own
     * step (REFOffs) is used, not a fixed step per range.
     */
    private void applyBand(NrBand band, int arfcn) {
        double refFreq;
        int refArfcn = 0; 

        // Reference frequency and NR-ARFCN offset of the raster range
        if (arfcn >= 600000 && arfcn <= 2016666) {
            refFreq = 3000f;
            refArfcn = 600000;
        }
        else if (arfcn >= 2016667 && arfcn <= 3279165) {
            refFreq = 24250.08;
            refArfcn = 2016667;
        }
        else {
            // Channels outside both ranges, including those under 600000, are measured from 0 MHz
            // with refArfcn left at 0.
            refFreq = 0f;
        }

        this.bandName = band.bandName;
        this.bandNo = band.bandNo;
        this.region = band.region;
        // Records the band's downlink channel range, not the uplink one.
        this.startArfcn = band.startDLNRARFCN;
        this.endArfcn = band.endDLNRARFCN; 
        this.duplexMode = band.duplexMode;
        // The product stays in int: the largest value, 60 * (3279165 - 2016667), is about 75.7
        // million, well within range. Dividing by 1000.0 then makes the result a double.
        this.downlinkFreq = refFreq + (band.REFOffs * (arfcn - refArfcn)) / 1000.0;
        
        // The else branch below recomputes TDD uplink as downlink minus seperation. Every TDD
        // entry has 0.0 there, so the value stays equal to downlink.
        if(this.duplexMode.equals(DuplexMode.TDD)) {
            this.uplinkFreq = this.downlinkFreq;
        }

        if (this.duplexMode.equals(DuplexMode.SDL)) {
            this.uplinkFreq = 0; //no uplink on these bands
        }
        else {
            // Example: n1 at 2140.0 gives an uplink of 2140.0 - 190.0 = 1950.0. Example: n20 at
            // 800.0 gives 800.0 - (-41.0) = 841.0, above the downlink.
            this.uplinkFreq = this.downlinkFreq - band.seperation;
        }

        // Rounds both values to 3 decimals, which removes noise such as 3549.99.
        this.uplinkFreq = AppUtils.roundTo(this.uplinkFreq, 3);
        this.downlinkFreq = AppUtils.roundTo(this.downlinkFreq, 3);
    }

    /**
     * Reads this.arfcn, this.region and the MCC/MNC, so setMcc and setMnc must have run first.
     * Example: channel 636666 with MCC 262 (region EMEA) matches n77 and n78, both WORLD. The n77
     * rule removes n77 because 262 < 310, leaving n78 at 3549.99 MHz.
     */
    public void selectBand() {
        int arfcn = this.arfcn;
        // A local list, built anew on each call, so repeated calls do not add to each other's
        // results.
        ArrayList<NrBand> candidates = new ArrayList();

        for (NrBand band : NrBand.values()) {
            int startArfcn, endArfcn;
            startArfcn = band.startDLNRARFCN;
            endArfcn = band.endDLNRARFCN;
            // Both ends are inclusive, so a channel on a range edge matches that band.
            if (arfcn >= startArfcn && arfcn <= endArfcn) {
                //Only bands of this region or worldwide bands
                if (this.region.equals(band.region) || 
                    band.region.equals(Region.WORLD)) {
                    candidates.add(band);
                }
            }
        }

        // With no candidate, nothing is applied and the cell keeps its earlier band fields.
        if (candidates.size() == 0) return;

        //Sort highest to lowest
        Collections.sort(candidates, new Comparator<NrBand>() {
            public int compare(NrBand b1, NrBand b2) {
                return b2.bandNo - b1.bandNo;
            }
        });

        //Remove less likely bands 
        if (candidates.size() > 1 && candidates.contains(NrBand.n77) && 
            candidates.contains(NrBand.n78) && (getMcc() < 310 || getMcc() >= 334)) {
            candidates.remove(NrBand.n77);
        }

        // For MCC 302 only, n48 gives way when n77 or n78 also matches.
        if (candidates.size() > 1 && candidates.contains(NrBand.n48) && (
                candidates.contains(NrBand.n78) || candidates.contains(NrBand.n77)) &&
                getMcc() == 302) {
            candidates.remove(NrBand.n48);
        }

        // For MCC 310 with MNC 260 only, n25 is kept over n2.
        if (candidates.size() > 1 && candidates.contains(NrBand.n2) && 
            candidates.contains(NrBand.n25) && getMcc() == 310 && getMnc() == 260) {
            candidates.remove(NrBand.n2);
        }

        // For MCC 234 with MNC 30 only, n7 is kept over n41.
        if (candidates.size() > 1 && candidates.contains(NrBand.n7) && 
            candidates.contains(NrBand.n41) && getMcc() == 234 && getMnc() == 30) {
            candidates.remove(NrBand.n41);
        }

        // For an MCC not in nrCapableMccs, n7 gives way to n38 or n41.
        if (candidates.size() > 1 && !nrCapableMccs.contains(getMcc()) && 
            candidates.contains(NrBand.n7) && (candidates.contains(NrBand.n41) || 
                candidates.contains(NrBand.n38))) {
            candidates.remove(NrBand.n7);
        }

        // For an MCC in nrCapableMccs, n41 gives way to n7 or n38. This is the reverse of the rule
        // above.
        if (candidates.size() > 1 && nrCapableMccs.contains(getMcc()) && 
           (candidates.contains(NrBand.n7) || 
                candidates.contains(NrBand.n38)) && candidates.contains(NrBand.n41)) {
            candidates.remove(NrBand.n41);
        }            

        //Remove any band that does not match region, keeping at least one
        if (candidates.size() > 1 && !region.equals(Region.WORLD)) {
            Iterator i = candidates.iterator();
            while (i.hasNext()) {
                NrBand b = (NrBand)i.next();
                if (!b.region.equals(region) && candidates.size() > 1) {
                    i.remove();
                }
            }
        }

        //Sort low band to high band
        Collections.sort(candidates, new Comparator<NrBand>() {
            public int compare(NrBand b1, NrBand b2) {
                return b1.bandNo - b2.bandNo;
            }
        });

        // Take the lowest remaining band
        NrBand band = candidates.get(0);
        if (band != null) {
            applyBand(band, arfcn);
        }
    }
}
