package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import teldetix.net.teldetix.AppUtils.RadioType;

/**
 * iDEN uses one fixed linear mapping over the channel range 0..65535.
 */
public class IdenBand extends RadioCell
{
    public IdenBand(int arfcn)
    {
        super(arfcn, RadioType.iDEN);
    }

    @Override
    public void selectBand()
    {
        bandName = "800";
        bandNo = 0;
        startArfcn = 0;
        endArfcn = 65535;
        duplexMode = DuplexMode.FDD;
        // Both frequencies use 12.5 kHz steps; for example, channel 80 gives 852.0 down and 807.0
        // up.
        downlinkFreq = 0.0125 * arfcn + 851.0;
        uplinkFreq = 0.0125 * arfcn + 806.0;
    }
}
