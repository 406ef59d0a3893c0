package app.tower;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import teldetix.net.teldetix.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that shows HTML update text. Call setHtmlText before the dialog is created, because
 * the text is read only in onCreateDialog; a sheet the system recreates gets it back from its saved
 * state.
 */
public class AppUpdateBottomSheetDialogFragment extends BottomSheetDialogFragment {
    String htmlText = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (savedInstanceState != null) {
            htmlText = savedInstanceState.getString("htmlText");
        }
        // Inflated without a parent because the view becomes the dialog's content. Padding is 10
        // pixels on each side.
        View view = dialog.getLayoutInflater().inflate(R.layout.bottom_sheet_appupdates, null);
        view.setPadding(10, 10, 10, 10);
        TextView updateDetails = (TextView) view.findViewById(R.id.textViewAppUpdateText);
        updateDetails.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
        // Lets links in the HTML be tapped.
        updateDetails.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setContentView(view);
        return dialog;
    }

    public void setHtmlText(String text) {
        this.htmlText = text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("htmlText", htmlText);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
