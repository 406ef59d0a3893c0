/*
 * Maps a CDMA band class and channel number to downlink and uplink frequencies by looking them up
 * in a fixed table of channel ranges. The constructor stores the band class, marks the cell FDD
 * and runs selectBand. selectBand copies the first table row whose class and inclusive range
 * contain the channel into the inherited band fields. listBandClasses reads the same table to
 * build one display entry per distinct band class.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.AppUtils.RadioType;
import java.util.ArrayList;
import java.util.List;

public class CdmaBand extends RadioCell
{
    private transient int bandClassNumber;

    public CdmaBand(int bandClassNumber, int arfcn)
    {
        super(arfcn, RadioType.CDMA);
        // Must be assigned before selectBand runs below, since that method filters table rows by
        // this value.
        this.bandClassNumber = bandClassNumber;
        this.duplexMode = DuplexMode.FDD;
        selectBand();
    }

    public enum CdmaBandRow
    {
        /**
         * Columns follow the constructor's parameter order, downlink before uplink: class, name,
         * first and last channel, then base, spacing and bias. Example: class 0, channel 100 gives
         * 870.0 + 0.03 × 100 = 873.0 down and 825.0 + 3.0 = 828.0 up.
         */
        CDMA_BC0_1(0  ,  "800 CLR",     1,  799,  870.0,    .03,    0,      825.0,      .03,    0),
        /**
         * A negative bias counts back from the range end, so channel 1000 gives 870.0 + 0.03 ×
         * (1000 − 1023) = 869.31 down. Class 0 channels 800 to 990 fall in no row.
         */
        CDMA_BC0_2(0  ,  "800 CLR",   991, 1023,  870.0,    .03,    -1023,  825.0,      .03,    -1023),
        CDMA_BC0_3(0  ,  "800 CLR",  1024, 1323,  860.04,   .03,    -1024,  815.04,     .03,    -1024),
        CDMA_BC0_4(0  ,  "800 CLR",  1324, 1424,  866.01,   .03,    -1324,  821.01,     .03,    -1324),

        CDMA_BC1_1(1  , "1900 PCS",     0, 1199, 1930.0,    .05,    0,      1850.0,     .05,    0),

        CDMA_BC2_1(2  ,  "900 TACS",    0, 1000,  934.9875, .025,   0,      889.9875,   .025,   0),
        CDMA_BC2_2(2  ,  "900 TACS", 1329, 2047,  916.9875,.025,   -1328,  871.9875,   .025,   -1328),

        ;

        int bandClass;
        String bandName;
        int startChannel;
        int endChannel;
        double uplinkBase;
        double uplinkSpacing;
        int uplinkBias;
        double downlinkBase;
        double downlinkSpacing;
        int downlinkBias;

        CdmaBandRow(int bandClass, String bandName, int startChannel, int endChannel,
                double downlinkBase, double downlinkSpacing, int downlinkBias, double uplinkBase, double uplinkSpacing,
                int uplinkBias)
        {
            this.bandClass = bandClass;
            this.bandName = bandName;
            this.startChannel = startChannel;
            this.endChannel = endChannel;
            this.uplinkBase = uplinkBase;
            this.uplinkSpacing = uplinkSpacing;
            this.uplinkBias = uplinkBias;
            this.downlinkBase = downlinkBase;
            this.downlinkSpacing = downlinkSpacing;
            this.downlinkBias = downlinkBias;
        }
    }

    /**
     * Walks the table in declaration order and keeps the first entry per class, giving Band Class
     * 0, 1 and 2. The contains check drops duplicates through BandClassEntry.equals.
     */
    public static List listBandClasses()
    {
        List list = new ArrayList();
        for (CdmaBandRow band : CdmaBandRow.values())
        {
            BandClassEntry bandClass = new BandClassEntry(band.bandClass, "Band Class " + band.bandClass);
            if (!list.contains(bandClass))
            {
                list.add(bandClass);
            }
        }
        return list;
    }

    @Override
    public void selectBand()
    {
        for (CdmaBandRow band : CdmaBandRow.values())
        {
            // With no matching row the loop ends without changing any frequency or band field.
            if (band.bandClass == bandClassNumber && band.startChannel <= arfcn && arfcn <= band.endChannel)
            {
                this.downlinkFreq = AppUtils.roundTo (band.downlinkBase + band.downlinkSpacing
                        * ((double)(arfcn + band.downlinkBias)), 4);
                this.uplinkFreq = AppUtils.roundTo (band.uplinkBase + band.uplinkSpacing
                        * ((double)(this.arfcn + band.uplinkBias)), 4);
                this.startArfcn = band.startChannel;
                this.endArfcn = band.endChannel;
                this.bandNo = band.bandClass;
                this.bandName = band.bandName;
                break;
            }
        }
    }

    public static class BandClassEntry
    {
        public int bandClass;
        public String bandName;

        public BandClassEntry(int bandClass, String bandName) {
            this.bandClass = bandClass;
            this.bandName = bandName;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof BandClassEntry) {
                // Equality rests on toString, that is on bandName alone; bandClass is not
                // compared.
                return ((BandClassEntry) o).toString().equals(toString());
            }
            else {
                return false;
            }
        }

        @Override
        public String toString() {
            return bandName;
        }
    }
}
