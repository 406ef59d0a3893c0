/*
 * Base type for a radio channel. It holds the channel number, the radio type, the MCC and MNC, and
 * the band results that a subclass fills in through selectBand. setMcc works out the region from
 * fixed MCC lists and ranges. Those checks run in order, so the earlier lists win over the ranges
 * that overlap them.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import java.util.Arrays;
import java.util.List;

import teldetix.net.teldetix.AppUtils;

public abstract class RadioCell {
    static final List mccNorthAmerica = Arrays.asList(302, 310, 311, 312, 313, 314, 315, 330, 316);
    static final List mccJapan = Arrays.asList(440, 441);
    static final List mccEmea = Arrays.asList(401, 418, 420, 421, 417, 424, 425, 416, 
        425, 415, 422, 419, 427, 426, 432);
    static final List mccChina = Arrays.asList(460, 461);

    public static enum DuplexMode {TDD, FDD, TDMA, CDMA, SDL, SUL};

    public static enum Region {
        WORLD, NORTH_AMERICA, JAPAN, EMEA, APAC, CHINA
    }; 

    public static enum Bandwidth {
        BW_UNKNOWN(0.0), BW_1_4_MHz(1.4), BW_3_MHz(3.0), BW_5_MHz(5.0), 
        BW_10_MHz(10.0), BW_15_MHz(15.0), BW_20_MHz(20.0); 

        double bw;
        Bandwidth(double bw) {
            this.bw = bw;
        }
    };

    /**
     * Both stay -1 until a subclass applies a band.
     */
    int startArfcn = -1;
    int endArfcn = -1;
    int arfcn; //Channel number
    public Region region; 
    List candidates = null;
    public String bandName = null;
    public int bandNo = -1;
    public double downlinkFreq = 0;
    public double uplinkFreq = 0;
    AppUtils.RadioType rat;
    public DuplexMode duplexMode;
    /**
     * Zero until setMcc runs, so the region stays WORLD as set by the constructor.
     */
    int mcc = 0;
    int mnc = 0;

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    // Super constructors
    public RadioCell(int arfcn, AppUtils.RadioType rat) {
        this.rat = rat;
        this.arfcn = arfcn;
        region = RadioCell.Region.WORLD;
    }

    /**
     * The first match wins. 440 and 441 are caught as JAPAN, and 460 and 461 as CHINA, before the
     * APAC range 440..555. Example: 505 gives APAC, 262 gives EMEA, and 724 falls through to
     * WORLD.
     */
    public void setMcc(int mcc) {
        this.mcc = mcc;
        if (mccNorthAmerica.contains(this.mcc)) {
            setRegion(RadioCell.Region.NORTH_AMERICA);
            return;
        }

        if (mccJapan.contains(this.mcc)) {
            setRegion(RadioCell.Region.JAPAN);
            return;
        }

        if (mccChina.contains(this.mcc)) {
            setRegion(RadioCell.Region.CHINA);
            return;
        }

        if ((this.mcc >= 200 && this.mcc <= 299) || (this.mcc >= 600 && this.mcc <= 699) ||
            mccEmea.contains(this.mcc)) {
            setRegion(RadioCell.Region.EMEA);
            return;
        }

        if (this.mcc >= 440 && this.mcc <= 555) {
            setRegion(RadioCell.Region.APAC);
            return;
        }

        setRegion(RadioCell.Region.WORLD);
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    /**
     * Overrides the region that setMcc derived, and a later setMcc overrides it again.
     */
    public void setRegion(Region region) {
        this.region = region;
    }

    public abstract void selectBand();
}
