/*
 * Shows the account screen: it inflates the login layout, wires the login, logout and register
 * buttons to listener objects, and fills a status line. The login listener receives this fragment
 * and both input fields, and the other two receive only the fragment. The stored "login_hash"
 * preference decides what the status line shows. A user who is not logged in gets a prompt.
 * Otherwise CheckLoginTask is started to check the stored login.
 */
package teldetix.net.teldetix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LoginForm extends Fragment {

	/**
	 * Assigned on each onCreateView and null before the first one, so anything writing to it must
	 * run after the view exists.
	 */
	TextView loginStatus = null;
	String statusMessage = "";

	public LoginForm() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Any failure here is swallowed, such as a host that is not MainActivity or has no support
        // action bar, so the title is simply left unchanged.
        try {
			((MainActivity) getActivity()).getSupportActionBar().setTitle(
					R.string.menu_text_account);
		} catch (Exception ex) {
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance outlives activity recreation, and onCreateView runs again, so
		// loginStatus is rebound to the new view each time.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		super.onCreate(savedInstanceState);
	    rootView = inflater.inflate(R.layout.activity_login, container,
				false);
	    
		final EditText username = (EditText) rootView.findViewById(R.id.editTextUsername);
		final EditText password = (EditText) rootView.findViewById(R.id.editTextPassword);
		loginStatus = (TextView) rootView.findViewById(R.id.textViewLoginStatus);
		
		Button loginBtn = (Button) rootView.findViewById(R.id.buttonLogin);
		loginBtn.setOnClickListener(new LoginClickListener(this,username, password));
		
		Button logoutBtn = (Button) rootView.findViewById(R.id.buttonLogout);
		logoutBtn.setOnClickListener(new LogoutClickListener(this));

		Button registerBtn = (Button) rootView.findViewById(R.id.buttonRegister);
		registerBtn.setOnClickListener(new RegisterClickListener(this));

		// This text is overwritten just below when no login is stored, so it only stays visible
		// while a stored login is being checked.
		loginStatus.setText(AppState.loginStatusText);
		
		// A missing key yields the default "NOTLOGGEDIN", so a fresh install takes the log-in
		// branch.
		String login = AppState.preferences.getString("login_hash","NOTLOGGEDIN");
		if (login.equals("NOTLOGGEDIN")) {
			loginStatus.setText("Please log in below.");
		} else {			
			// login check
			new CheckLoginTask().execute();
		}

	    return rootView;
	}

	
}
