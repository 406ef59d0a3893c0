/*
 * Derives GSM downlink and uplink frequencies from a channel number by testing fixed channel
 * ranges in turn. matchChannel, reached through selectBand, computes both frequencies for the
 * first range that holds the channel. It hands them, with a band name and number, to applyBand,
 * which stores them in the inherited fields. The constructor sets only the radio type and FDD
 * mode, so band fields are filled once selectBand or matchChannel runs.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.AppUtils.RadioType;

public class GsmBand extends RadioCell
{
    public GsmBand(int arfcn)
    {
        super(arfcn, RadioType.GSM);
        duplexMode = DuplexMode.FDD;
    }

    /**
     * Always returns true, so each branch of matchChannel can return its result directly. Both
     * frequencies go through AppUtils.roundTo with 1 as the second argument.
     */
    private boolean applyBand(double downlinkFreq, double uplinkFreq, double matchedArfcn, String bandName, int bandNo)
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
        double matchedArfcn;
        String bandName;
        double channel = arfcn;
        // Needs a non-null region. The value is 302 in North America and 0 elsewhere, and it only
        // decides between PCS 1900 and DCS 1800 below.
        int mccNA = region.equals(Region.NORTH_AMERICA) ? 302 : 0;
        // Ranges are inclusive and tried in this order, and the first hit returns. Example:
        // channel 259 gives 450.6 up and 460.6 down.
        if (channel >= 259. && channel <= 293.)
        {
            uplinkFreq = 450.6 + (channel - 259.) * 0.2;
            downlinkFreq = uplinkFreq + 10.;
            matchedArfcn = arfcn;
            String band = "GSM 450";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, band, 450);
        }
            else if (channel >= 306. && channel <= 340.)
        {
            uplinkFreq = 479. + (channel - 306.) * 0.2;
            downlinkFreq = uplinkFreq + 10.;
            matchedArfcn = arfcn;
            bandName = "GSM 480";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 480);
        }
            else if (channel >= 438. && channel <= 511.)
        {
            // Here the downlink is computed first and the uplink lies 30 above it: channel 438
            // gives 747.2 down and 777.2 up.
            downlinkFreq = 747.2 + (channel - 438.) * 0.2;
            uplinkFreq = downlinkFreq + 30.;
            matchedArfcn = arfcn;
            bandName = "GSM 750";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 750);
        }
            else if (channel >= 128. && channel <= 251.)
        {
            uplinkFreq = 824.2 + (channel - 128.) * 0.2;
            downlinkFreq = uplinkFreq + 45.;
            matchedArfcn = arfcn;
            bandName = "GSM 850";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 850);
        }
            else if (channel >= 0 && channel <= 124)
        {
            // Channels 0..124 are offset from 890 MHz with no start subtraction, so channel 1
            // gives 890.2.
            uplinkFreq = 890. + channel * 0.2;
            downlinkFreq = uplinkFreq + 45.;
            matchedArfcn = arfcn;
            bandName = "E/P-GSM 900";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 900);
        }
            else if (channel >= 975. && channel <= 1023.)
        {
            // Counting back from 1024 puts these below 890: channel 975 gives 880.2 up and 925.2
            // down.
            uplinkFreq = 890. + (channel - 1024.) * 0.2;
            downlinkFreq = uplinkFreq + 45.;
            matchedArfcn = arfcn;
            bandName = "E-GSM 900";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 900);
        }
            else if (mccNorthAmerica.contains(mccNA) && (channel >= 512. && channel <= 810.))
        {
            uplinkFreq = 1850.2 + (channel - 512.) * 0.2;
            downlinkFreq = uplinkFreq + 80.;
            matchedArfcn = arfcn;
            bandName = "PCS 1900";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 1900);
        }
            else if (channel >= 512. && channel <= 885.)
        {
            uplinkFreq = 1710.2 + (channel - 512.) * 0.2;
            downlinkFreq = uplinkFreq + 95.;
            matchedArfcn = arfcn;
            bandName = "DCS 1800";
            return applyBand(downlinkFreq, uplinkFreq, matchedArfcn, bandName, 1800);
        }
        // No range matched, and the band and frequency fields are left as they were.
        return false;
    }
}
