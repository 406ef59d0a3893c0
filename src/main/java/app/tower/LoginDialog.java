/*
 * Shows a bottom sheet that logs the user in or out through the shared LoginManager. When the
 * sheet is built, its layout depends on the manager's current state. The logged-out states get the
 * credential fields and the register and reset links, and every other state gets only a log-off
 * button. The dialog observes the manager, and each notification rewrites the status text.
 * Reaching LOGGED_IN or LOGGED_OFF stops the observation and dismisses the sheet.
 */
package app.tower;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.R;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager.LoginState;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Observable;
import java.util.Observer;

public class LoginDialog extends BottomSheetDialogFragment implements Observer {

    /**
     * These view references are filled in onCreateDialog and stay null before it runs, which is
     * why update() checks statusText before writing to it.
     */
    TextView statusText=null;
    TextView registerLink=null;
    TextView resetLink=null;
    LoginManager loginManager=null;
    /**
     * Passed as the third argument of login(); this class never assigns it.
     */
    String sessionToken=null;
    String dialogTag="LoginModal";
    static LoginDialog instance=null;

    /**
     * Returns the stored instance when the static field is set; otherwise each call builds a new
     * dialog that is not stored.
     */
    public static LoginDialog getInstance() {
        if (instance != null) return instance;
        else return new LoginDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Inflated without a parent because the sheet receives the view through setContentView at
        // the end.
        final View loginView =  dialog.getLayoutInflater().inflate(R.layout.activity_login, null);
        loginView.setPadding(10,10,10,10);
        final EditText usernameText = loginView.findViewById(R.id.editTextUsername);
        final EditText passwordText = loginView.findViewById(R.id.editTextPassword);
        statusText = loginView.findViewById(R.id.textViewLoginStatus);
        registerLink=loginView.findViewById(R.id.textView_login_register);
        resetLink=loginView.findViewById(R.id.textView_login_reset);

        loginManager=LoginManager.getInstance();
        // Registered on every dialog creation and removed in update() once login or logoff
        // completes, or when the sheet's view goes.
        loginManager.addObserver(this);

        final Button button=loginView.findViewById(R.id.buttonLoginLogoff);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the three states where no session exists, the button submits the typed
                // credentials. In any other state, such as LOGGED_IN or LOGIN_OK, the same button
                // logs off. The outcome arrives later through update(), not here.
                if (loginManager == null || loginManager.getState().equals(LoginState.LOGIN_ERROR) || loginManager.getState().equals(LoginState.LOGIN_NOTLOGGEDIN) || loginManager.getState().equals(LoginState.LOGGED_OFF)) {
                    String username = usernameText.getText().toString();
                    String password = passwordText.getText().toString();
                    loginManager.login(username, password, sessionToken);

                } else {
                    loginManager.logOff();
                }

            }
        });


        // Pressing "Done" on the password field triggers the login button
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    button.performClick();
                    // Returning true consumes the Done action; any other action returns false so
                    // the default handling still applies.
                    return true;
                }
                return false;
            }
        });

        // The anchor only gives the text its link styling and points at a blank page. The click
        // listener below opens the real registration page, with the app version as a query
        // parameter.
        registerLink.setText(Html.fromHtml("<a href=\"about:blank\"><big>"+getString(R.string.activity_user_register)+"</big></a>"));
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getBaseUrl() + "www.teldetix.net/register?v="+AppGlobals.versionName));
                startActivity(browserIntent);
                return;
            }
        });

        resetLink.setText(Html.fromHtml("<a href=\"about:blank\">"+getString(R.string.activity_user_reset)+"</a>"));
        resetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getBaseUrl() + "www.teldetix.net/reset?v="+AppGlobals.versionName));
                startActivity(browserIntent);
                return;
            }
        });


        // Uses the same three no-session states as the button check, so the visible layout and the
        // button's action agree when the sheet opens.
        if (loginManager.getState().equals(LoginState.LOGIN_ERROR) || loginManager.getState().equals(LoginState.LOGIN_NOTLOGGEDIN) || loginManager.getState().equals(LoginState.LOGGED_OFF)) {
            statusText.setText(R.string.activity_user_login_below);
            passwordText.setVisibility(View.VISIBLE);
            usernameText.setVisibility(View.VISIBLE);
            button.setText(R.string.activity_user_login);
            registerLink.setVisibility(View.VISIBLE);
            resetLink.setVisibility(View.VISIBLE);
        }
        else {
            // Only the logged-in layout refreshes the state, once the sheet exists; the result
            // arrives through update().
            loginView.post(loginManager::refreshState);
            passwordText.setVisibility(View.GONE);
            usernameText.setVisibility(View.GONE);
            button.setText(R.string.activity_user_logoff);
            registerLink.setVisibility(View.GONE);
            resetLink.setVisibility(View.GONE);

        }

        dialog.setContentView(loginView);

        return dialog;

    }

    @Override
    public void onDestroyView() {
        // Covers a sheet closed before login or logoff completes, so notifications stop reaching a
        // dialog that is gone.
        LoginManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the two finished states close the sheet. LOGIN_ERROR and the other states keep it
        // open so the user can read the message and try again.
        if (loginManager.getState().equals(LoginState.LOGGED_IN) || loginManager.getState().equals(LoginState.LOGGED_OFF)) {
            LoginManager.getInstance().deleteObserver(this);
            if (getDialog()!=null)
                getDialog().dismiss();
        }
        // Runs on every notification, including the one that dismisses the sheet. It writes the
        // manager's login status and its status message on two lines.
        if (statusText!=null)
            statusText.setText(loginManager.getLoginStatusText()+"\n"+loginManager.getStatusMessage());
    }
}
