/*
 * Shows a bottom sheet where the user picks a country, one of the operators seen in it, and a
 * network type. On apply it writes the choice to its own static fields and to AppGlobals, then
 * asks the native map fragment, if there is one, to refresh. The static mcc, mnc and networkType
 * persist between openings of the sheet, and while mcc is not positive they are filled from
 * AppGlobals' selection. Choosing a country rebuilds the operator spinner from
 * AppGlobals.providerNames, so the operator list and whether apply is enabled both follow the
 * selected country.
 */
package teldetix.net.teldetix;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.Country;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.Operator;

/**
 * Picks the provider the map shows: a country, one of the operators seen in it, and the network
 * type. The choice stays in the static fields, which the map saves and restores.
 */
public class ChangeProviderDialog extends BottomSheetDialogFragment {
    /**
     * -1 means no provider has been chosen yet; onCreateDialog treats any value of 0 or less this
     * way and copies AppGlobals' selection instead.
     */
    public static int mcc = -1;
    public static int mnc = -1;
    public static String networkType = "UMTS";

    private Spinner operatorSpinner;
    private Button applyButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Without a chosen provider, the one the map shows
        if (mcc <= 0) {
            mcc = AppGlobals.selectedMcc;
            mnc = AppGlobals.selectedMnc;
            // A null global type keeps the earlier networkType, which is UMTS at first.
            if (AppGlobals.selectedNetworkType != null) networkType = AppGlobals.selectedNetworkType;
        }
        View view = dialog.getLayoutInflater().inflate(R.layout.change_provider, null);
        final Spinner countrySpinner = view.findViewById(R.id.spinner_provider_country);
        final Spinner ratSpinner = view.findViewById(R.id.spinner_provider_rat);
        operatorSpinner = view.findViewById(R.id.spinner_provider_operator);
        applyButton = view.findViewById(R.id.button_provider_apply);

        final List<Country> countries = Country.getAllCountries();
        // The listener below looks up countries.get(position) in this same sorted list, so the
        // spinner rows and the lookup stay aligned.
        Collections.sort(countries);
        countrySpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, countries));
        for (int i = 0; i < countries.size(); i++) {
            // There is no break, so if several countries share the mcc the last match is selected;
            // with no match the first row stays selected.
            if (countries.get(i).mcc == mcc) countrySpinner.setSelection(i);
        }
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                showOperators(countries.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        ratSpinner.setSelection(AppUtils.findSpinnerPosition(ratSpinner, networkType));

        applyButton.setOnClickListener(v -> {
            // The cast expects a filled operator adapter; showOperators disables the button
            // whenever the list is empty.
            Operator operator = (Operator) operatorSpinner.getSelectedItem();
            mcc = operator.mcc;
            mnc = operator.networkCode;
            networkType = ratSpinner.getSelectedItem().toString();
            // These are copied to AppGlobals so the map and later openings of the sheet use the
            // same provider.
            AppGlobals.selectedMcc = mcc;
            AppGlobals.selectedMnc = mnc;
            AppGlobals.selectedNetworkType = networkType;
            AppGlobals.selectedOperatorName = operator.operatorName;
            if (AppGlobals.nativeMapFragment != null) AppGlobals.nativeMapFragment.refreshMap(true, true);
            dismiss();
        });
        dialog.setContentView(view);
        return dialog;
    }

    /** The operators of the country whose cells the app has seen (AppGlobals.providerNames). */
    private void showOperators(Country country) {
        List<Operator> operators = new ArrayList<>();
        for (Object key : AppGlobals.providerNames.keySet()) {
            // Keys have the form mcc-mnc, so 262-1 splits into [262, 1]. Keys that do not split
            // into exactly two parts are skipped, and the mcc is compared as text.
            String[] codes = ((String) key).split("-");
            if (codes.length == 2 && codes[0].equals(String.valueOf(country.mcc))) {
                operators.add(new Operator(country.mcc, country.countryName, Integer.parseInt(codes[1]), (String) AppGlobals.providerNames.get(key)));
            }
        }
        Collections.sort(operators);
        operatorSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, operators));
        for (int i = 0; i < operators.size(); i++) {
            // Keeps the earlier mnc selected if this country still has it; as with countries, the
            // last match wins.
            if (operators.get(i).networkCode == mnc) operatorSpinner.setSelection(i);
        }
        // An empty country leaves nothing to apply, which also keeps the click handler from
        // reading a null selected item.
        applyButton.setEnabled(!operators.isEmpty());
    }
}
