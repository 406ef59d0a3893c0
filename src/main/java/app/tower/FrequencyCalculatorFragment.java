/*
 * Turns a channel number typed by the user into band details for the radio technology chosen in a
 * spinner. onCreateView binds the views and shows the CDMA band class spinner or the region
 * spinner to match the chosen technology. It also makes Enter in the input field press the
 * calculate button. A click maps the region text to a RadioCell.Region, parses the number and
 * builds the band object for the technology. It then sets the band's region, selects the band and
 * writes its name, number, downlink, uplink and duplex mode into the result views. Empty,
 * non-numeric or failing input puts "?" in every result field through clearResults.
 */
package app.tower;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.R;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.CdmaBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.GsmBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.IdenBand;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LteBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.NrBandInfo;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.RadioCell;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.UmtsBand;

import java.util.List;

public class FrequencyCalculatorFragment extends Fragment {
    
    Spinner countrySpinner;
    Spinner ratSpinner;
    Spinner bandClassSpinner;
    EditText inputField;
    Button calculateButton;
    
    TextView bandNameView;
    TextView bandNumberView;
    TextView downlinkView;
    TextView uplinkView;
    TextView duplexingView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frequency_calculator_fragment, container, false);

        bandNameView = (TextView) view.findViewById(R.id.textview_calculator_band_name);
        bandNumberView = (TextView) view.findViewById(R.id.textview_calculator_band_number);
        downlinkView = (TextView) view.findViewById(R.id.textview_calculator_downlink);
        uplinkView = (TextView) view.findViewById(R.id.textview_calculator_uplink);
        duplexingView = (TextView) view.findViewById(R.id.textview_calculator_duplexing);
        countrySpinner = (Spinner) view.findViewById(R.id.spinner_calculator_country);
        ratSpinner = (Spinner) view.findViewById(R.id.spinner_calculator_rat);
        bandClassSpinner = (Spinner) view.findViewById(R.id.spinner_calculator_cdma_band_class);

        // CDMA shows only the band class spinner. GSM, UMTS and NR show only the region spinner.
        // LTE or any other value hides both.
        ratSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String rat = ratSpinner.getSelectedItem().toString();
                if (rat.equals("CDMA")) {
                    // Make the band class spinner visible
                    bandClassSpinner.setVisibility(View.VISIBLE);
                } else {
                    // Hide the band class spinner
                    bandClassSpinner.setVisibility(View.GONE);
                }
                if (rat.equals("GSM") || rat.equals("UMTS") || rat.equals("NR")) {
                    // Show the spinner
                    countrySpinner.setVisibility(View.VISIBLE);
                } else {
                    // Hide the spinner
                    countrySpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                bandClassSpinner.setVisibility(View.GONE);
            }
        });
        // If listing the band classes throws, the trace is printed and the band class spinner is
        // left without an adapter. The rest of the view is still set up.
        try {
            List<CdmaBand.BandClassEntry> bandClasses = CdmaBand.listBandClasses();

            // Items are shown through each BandClassEntry's toString, which is the text
            // ArrayAdapter puts in a simple_spinner_item row.
            ArrayAdapter adapter = new ArrayAdapter(AppGlobals.appContext, android.R.layout.simple_spinner_item, bandClasses) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Drop-down rows are built with super.getView, so they get the same row
                    // layout, white text and 5-pixel padding as the closed spinner.
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.WHITE);
                    tv.setPadding(5, 5, 5, 5);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.WHITE);
                    tv.setPadding(5, 5, 5, 5);
                    return view;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bandClassSpinner.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        calculateButton = (Button) view.findViewById(R.id.button_calculator_calculate);
        
        inputField = (EditText) view.findViewById(R.id.editText_calculator_input);
        // Only a key-down of Enter is consumed and turned into a calculate click. Every other key
        // returns false, so normal typing goes on.
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                    calculateButton.performClick();
                    return true;
                }
                return false;
            }
        });
        
        calculateButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                String ratString = ratSpinner.getSelectedItem().toString();
                // The region is read even while its spinner is hidden, so its last selection still
                // feeds setRegion for LTE, CDMA and iDEN.
                String countryString = countrySpinner.getSelectedItem().toString();

                // Stays 0 for every technology except CDMA, where it comes from the selected
                // BandClassEntry.
                int bandClass = 0;
                if (ratString.equals("CDMA")) {
                    CdmaBand.BandClassEntry bandClassEntry = (CdmaBand.BandClassEntry) (bandClassSpinner.getSelectedItem());
                    bandClass = bandClassEntry.bandClass;
                }

                // Text that matches no case leaves the default WORLD region.
                RadioCell.Region targetRegion = RadioCell.Region.WORLD;
                // Get the selected country from the string
                switch (countryString) {
                    case "APAC":
                        targetRegion = RadioCell.Region.APAC;
                        break;
                    case "EMEA":
                        targetRegion = RadioCell.Region.EMEA;
                        break;
                    case "North America":
                        targetRegion = RadioCell.Region.NORTH_AMERICA;
                        break;
                    case "China":
                        targetRegion = RadioCell.Region.CHINA;
                        break;
                    case "Japan":
                        targetRegion = RadioCell.Region.JAPAN;
                        break;
                    case "World":
                        targetRegion = RadioCell.Region.WORLD;
                        break;
                    default:
                        break;
                }
                
                // Gracefully exit if the text box is empty
                if (inputField.getText().toString().trim().equals("")) {
                  clearResults();
                  return;
                }
                
                // Gracefully exit if the input is not a number
                int arfcn;
                try {
                    // The untrimmed text is parsed. " 12" or "12a" throws NumberFormatException
                    // and clears the results, while "12" gives arfcn 12.
                    arfcn = Integer.valueOf(inputField.getText().toString());   // This is the ARFCN/EARFCN/UARFCN/etc for the technology
                } catch (Exception e) {
                    clearResults();
                    return;
                }
                
                RadioCell band = null;
                // Use the bandClass number for CDMA
                switch (ratString) {
                    case "GSM":
                        band = new GsmBand(arfcn);
                        break;
                    case "UMTS":
                        band = new UmtsBand(arfcn);
                        break;
                    case "LTE":
                        band = new LteBandInfo(arfcn);
                        break;
                    case "NR":
                        band = new NrBandInfo(arfcn);
                        break;
                    case "CDMA":
                        band = new CdmaBand(bandClass, arfcn);
                        break;
                    case "iDEN":
                        band = new IdenBand(arfcn);
                    default:
                        break;
                }
                
                // Use ARFCN to calculate band name and frequencies
                try {
                    // The region is set before selectBand runs, and the result fields are read
                    // only after it has run.
                    band.setRegion(targetRegion);
                    band.selectBand();
                    
                    bandNameView.setText(band.bandName);
                    bandNumberView.setText(String.valueOf(band.bandNo));
                    downlinkView.setText(String.valueOf(band.downlinkFreq));
                    uplinkView.setText(String.valueOf(band.uplinkFreq));
                    duplexingView.setText(band.duplexMode.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    clearResults();
                    return;
                }
            }

        });
        
        // clear results on default
        clearResults();
        
        // Requires AppGlobals.mainActivity to be set and to have a support action bar.
        AppGlobals.mainActivity.getSupportActionBar().setTitle(R.string.menu_text_frequency_calculator);
        
        return view;
    }

    /**
     * Puts "?" in every result field; the band class spinner stays only while CDMA is selected.
     */
    public void clearResults() {
        bandNameView.setText("?");
        bandNumberView.setText("?");
        downlinkView.setText("?");
        uplinkView.setText("?");
        duplexingView.setText("?");
        // A null selection becomes the text "null", so it hides the spinner instead of throwing.
        bandClassSpinner.setVisibility("CDMA".equals(String.valueOf(ratSpinner.getSelectedItem())) ? View.VISIBLE : View.GONE);
    }
    
}
