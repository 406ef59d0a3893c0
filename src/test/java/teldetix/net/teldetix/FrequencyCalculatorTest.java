/*
 * Drives the frequency calculator screen through its widgets under Robolectric. It checks the band
 * name, band number, downlink, uplink and duplexing shown for several radio types and channels.
 * The helper sets the radio-type spinner and then the band-class spinner, types the channel and
 * presses calculate. It then joins the five result fields with "|" so each case is a single string
 * comparison. The test first opens the screen from the side menu, and the helpers rely on the
 * activity field that the test sets there.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrequencyCalculatorTest {
    /**
     * Assigned by the test before calculate or text is called; the helpers fail on it while it is
     * still null.
     */
    private MainActivity activity;

    /**
     * rat and bandClass are spinner positions passed to setSelection. The band class is set even
     * for types whose band-class spinner ends up hidden, as calculate(2, 0, ...) does.
     */
    private String calculate(int rat, int bandClass, String channel) throws Exception {
        ((Spinner) activity.findViewById(R.id.spinner_calculator_rat)).setSelection(rat);
        // Lets the screen handle the radio-type choice before the band class is set, so the
        // band-class spinner is shown or hidden to match the chosen type.
        Device.run(100);
        ((Spinner) activity.findViewById(R.id.spinner_calculator_cdma_band_class)).setSelection(bandClass);
        ((EditText) activity.findViewById(R.id.editText_calculator_input)).setText(channel);
        activity.findViewById(R.id.button_calculator_calculate).performClick();
        // For radio-type position 2, band class 0 and channel "1300" this yields
        // "DCS|3|1815.0|1720.0|FDD". Cleared results read "?" in all five fields.
        return text(R.id.textview_calculator_band_name) + "|" + text(R.id.textview_calculator_band_number) + "|"
                + text(R.id.textview_calculator_downlink) + "|" + text(R.id.textview_calculator_uplink) + "|"
                + text(R.id.textview_calculator_duplexing);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void calculatorFromTheMenuGivesBandAndFrequencies() throws Exception {
        Device.reset();
        activity = Device.launch().get();
        // Row 10 of the side menu is the calculator, which the title check confirms.
        MainActivityTest.tapMenuRow(activity, 10);
        assertEquals("Frequency calculator", activity.getSupportActionBar().getTitle().toString());

        // Positions 2, 3 and 4 of the radio-type spinner are covered. Only the position-4 case
        // uses a band class (position 1), giving 1931.25 MHz down for channel 25.
        assertEquals("DCS|3|1815.0|1720.0|FDD", calculate(2, 0, "1300"));
        assertEquals("IMT-2000|1|2140.0|1950.0|FDD", calculate(3, 0, "428000"));
        assertEquals("1900 PCS|1|1931.25|1851.25|FDD", calculate(4, 1, "25"));

        // Harmless mistakes clear the results; the band class stays while CDMA is chosen
        assertEquals("?|?|?|?|?", calculate(4, 1, ""));
        // With the CDMA position still chosen, an empty channel clears the results but leaves the
        // band-class spinner visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_calculator_cdma_band_class).getVisibility());
        assertEquals("?|?|?|?|?", calculate(2, 0, "12a"));
        // Switching back to position 2 hides the band-class spinner even though the input "12a" is
        // rejected.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_calculator_cdma_band_class).getVisibility());
    }
}
