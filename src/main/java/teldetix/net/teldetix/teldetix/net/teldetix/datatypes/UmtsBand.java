/*
 * Converts a UMTS downlink channel number into downlink and uplink frequencies and a band name and
 * number. The constructor fixes a single 5 MHz bandwidth candidate and FDD mode. selectBand
 * delegates to matchChannel, which fills in a default MCC for North America or Japan, divides the
 * channel by 5 to get a base frequency, and tests channel ranges in a fixed order. The first range
 * that matches adds its offset, applies its duplex gap and stores the pair through applyBand. The
 * static lists hold channel numbers that lie outside a band's main range and take a different
 * offset.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.AppUtils.RadioType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UmtsBand extends RadioCell
{
    /**
     * Each list holds channels a band accepts outside its main range, and they get their own
     * offset. For PCS, channel 412 gives 82.4 + 1850.1 = 1932.5 down.
     */
    static final List pcsExtraChannels = Arrays.asList (412, 437, 462, 487, 512, 537, 562, 587, 612, 637, 662, 687);
    static final List aws1ExtraChannels = Arrays.asList (1887, 1912, 1937, 1962, 1987, 2012, 2037, 2062, 2087);
    static final List clrExtraChannels = Arrays.asList (1007, 1012, 1032, 1037, 1062, 1087);
    /**
     * Overlaps clrExtraChannels, so whether 1037 and 1062 become CLR or 850 (Japan) depends on
     * whether mcc is in mccJapan.
     */
    static final List japanExtraChannels = Arrays.asList (1037, 1062);
    static final List imtEExtraChannels = Arrays.asList (2587, 2612, 2637, 2662, 2687, 2712, 2737, 2762, 2787, 2812, 2837,
            2862, 2887, 2912);
    static final List aws1PlusExtraChannels = Arrays.asList (3412, 3437, 3462, 3487, 3512, 3537, 3562, 3587, 3612, 3637,
            3662, 3687);
    static final List lowerSmhExtraChannels = Arrays.asList (3932, 3957, 3962, 3987, 3992);
    static final List upperSmhCExtraChannels = Arrays.asList (4067, 4092);
    static final List upperSmhDExtraChannels = Arrays.asList (4167, 4192);
    static final List japan800ExtraChannels = Arrays.asList (787, 812, 837);
    static final List epcsExtraChannels = Arrays.asList (6292, 6317, 6342, 6367, 6392, 6417, 6442, 6467, 6492, 6517, 6542,
            6567, 6592);
    static final List eclrExtraChannels = Arrays.asList (5937, 5962, 5987, 5992, 6012, 6017, 6037, 6042, 6062, 6067, 6087);
    static final List lBandExtraChannels = Arrays.asList (6837, 6862, 6887, 6912, 6937, 6962, 6987, 7012);


    public UmtsBand(int arfcn)
    {
        super(arfcn, RadioType.UMTS);
        candidates = new ArrayList<>();
        candidates.add(Bandwidth.BW_5_MHz);
        duplexMode = DuplexMode.FDD;
    }

    /**
     * Returns true so each branch of matchChannel can return it directly. Both frequencies go
     * through AppUtils.roundTo with 1 as the second argument.
     */
    private boolean applyBand(double downlinkFreq, double uplinkFreq, int arfcn, String bandName, int bandNo)
    {
        this.bandName = bandName;
        this.bandNo = bandNo;
        this.downlinkFreq = AppUtils.roundTo(downlinkFreq, 1);
        this.uplinkFreq = AppUtils.roundTo(uplinkFreq, 1);
        return true;
    }

    @Override
    public void selectBand()
    {
        matchChannel();
    }

    public boolean matchChannel()
    {
        double downlinkFreq;
        double uplinkFreq;
        // Writes the default into the inherited mcc field, so later reads see 302 or 440 rather
        // than 0; an MCC that is already set is kept. region must be non-null.
        if (region.equals(Region.NORTH_AMERICA) && mcc == 0)
        {
            mcc = 302;
        }
        else if (region.equals(Region.JAPAN) && mcc == 0)
        {
            mcc = 440;
        }
        // This is the base in MHz before any band offset, and fractions are kept: 10563 gives
        // 2112.6.
        double centerFreq = (int)(arfcn) / 5.;
        // Ranges are inclusive and tried top to bottom, and only the first match counts. IMT-2000
        // takes no offset: 10562 gives 2112.4 down and 1922.4 up.
        if (arfcn >= 10562 && arfcn <= 10838)
        {
            // The downlink is the centre computed from the channel, and the uplink is derived by
            // subtracting the duplex gap.
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 190., arfcn, "IMT-2000", 1);
        }
        else if ((arfcn >= 9662 && arfcn <= 9938) || pcsExtraChannels.contains(arfcn))
        {
            // Only the extra PCS channels get an offset. Main channel 9662 stays at 1932.4 down
            // and 1852.4 up.
            if (pcsExtraChannels.contains(arfcn))
            {
                centerFreq += 1850.1;
            }
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 80., arfcn, "PCS", 2);
        }
        else if (arfcn >= 1162 && arfcn <= 1513)
        {
            centerFreq += 1575.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 95., arfcn, "DCS", 3);
        }
        else if ((arfcn >= 1537 && arfcn <= 1738) || aws1ExtraChannels.contains(arfcn))
        {
            // Main channel 1537 gives 307.4 + 1805 = 2112.4 down and 1712.4 up; extra channel 1887
            // gives 377.4 + 1735.1 = 2112.5 down.
            centerFreq += aws1ExtraChannels.contains(arfcn) ? 1735.1 : 1805.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 400., arfcn, "AWS-1", 4);
        }
        else if (!mccJapan.contains(mcc) && ((arfcn >= 4357 && arfcn <= 4458) || clrExtraChannels.contains(arfcn)))
        {
            centerFreq += clrExtraChannels.contains(arfcn) ? 670.1 : 0.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 45., arfcn, "CLR", 5);
        }
        else if (mccJapan.contains(mcc) && ((arfcn >= 4387 && arfcn <= 4413) || japanExtraChannels.contains(arfcn)))
        {
            centerFreq += japanExtraChannels.contains(arfcn) ? 670.1 : 0.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 45., arfcn, "850 (Japan)", 6);
        }
        else if ((arfcn >= 2237 && arfcn <= 2563) || imtEExtraChannels.contains(arfcn))
        {
            centerFreq += imtEExtraChannels.contains(arfcn) ? 2105.1 : 2175.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 120., arfcn, "IMT-E", 7);
        }
        else if (arfcn >= 2937 && arfcn <= 3088)
        {
            centerFreq += 340.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 45., arfcn, "900 GSM", 8);
        }
        else if (arfcn >= 9237 && arfcn <= 9387)
        {
            centerFreq += 0.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 95., arfcn, "1800 (Japan)", 9);
        }
        else if ((arfcn >= 3112 && arfcn <= 3388) || aws1PlusExtraChannels.contains(arfcn))
        {
            centerFreq += aws1PlusExtraChannels.contains(arfcn) ? 1430.1 : 1490.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 400., arfcn, "AWS-1+", 10);
        }
        else if (arfcn >= 3712 && arfcn <= 3787)
        {
            centerFreq += 736.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 48., arfcn, "1500 Lower", 11);
        }
        else if ((arfcn >= 3842 && arfcn <= 3903) || lowerSmhExtraChannels.contains(arfcn))
        {
            // The offsets here are negative: 3842 gives 768.4 − 37 = 731.4 down and 701.4 up.
            centerFreq += lowerSmhExtraChannels.contains(arfcn) ? -54.9 : -37.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 30., arfcn, "Lower SMH-ABC", 12);
        }
        else if ((arfcn >= 4017 && arfcn <= 4043) || upperSmhCExtraChannels.contains(arfcn))
        {
            centerFreq += upperSmhCExtraChannels.contains(arfcn) ? -64.9 : -55.;
            // The uplink sits above the downlink here, since − 31 + 62 nets +31: 4017 gives 748.4
            // down and 779.4 up.
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 31. + 62., arfcn, "Upper SMH-C", 13);
        }
        else if ((arfcn >= 4117 && arfcn <= 4143) || upperSmhDExtraChannels.contains(arfcn))
        {
            centerFreq += upperSmhDExtraChannels.contains(arfcn) ? -72.9 : -63.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 30. + 60., arfcn, "Upper SMH-D", 14);
        }
        else if ((arfcn >= 712 && arfcn <= 763) || japan800ExtraChannels.contains(arfcn))
        {
            centerFreq += japan800ExtraChannels.contains(arfcn) ? 720.1 : 735.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 45., arfcn, "800 (Japan)", 19);
        }
        else if (arfcn >= 4512 && arfcn <= 4638)
        {
            centerFreq += -109.;
            // The uplink is 41 above the downlink: 4512 gives 793.4 down and 834.4 up.
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = 41. + centerFreq, arfcn, "800 EUDD", 20);
        }
        else if (arfcn >= 862 && arfcn <= 912)
        {
            centerFreq += 1326.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 48., arfcn, "UPDC", 21);
        }
        else if (arfcn >= 4662 && arfcn <= 5038)
        {
            centerFreq += 2580.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 100., arfcn, "3500", 22);
        }
        else if ((arfcn >= 5112 && arfcn <= 5413) || epcsExtraChannels.contains(arfcn))
        {
            // Main channel 5112 gives 1022.4 + 910 = 1932.4 down and 1852.4 up.
            centerFreq += epcsExtraChannels.contains(arfcn) ? 674.1 : 910.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 80., arfcn, "EPCS A-G", 25);
        }
        else if ((arfcn >= 5762 && arfcn <= 5913) || eclrExtraChannels.contains(arfcn))
        {
            centerFreq += eclrExtraChannels.contains(arfcn) ? -325.9 : -291.;
            return applyBand(downlinkFreq = centerFreq, uplinkFreq = centerFreq - 45., arfcn, "ECLR", 26);
        }
        else if ((arfcn >= 6617 && arfcn <= 6813) || lBandExtraChannels.contains(arfcn))
        {
            centerFreq += lBandExtraChannels.contains(arfcn) ? 87.1 : 131.;
            // The uplink is passed as 0, since this band is downlink only.
            return applyBand(downlinkFreq = centerFreq, 0, arfcn, "1500 L-Band", 32);
        }
        // No range matched. mcc may already have been defaulted above, but the band and frequency
        // fields are unchanged.
        return false;
    }
}
