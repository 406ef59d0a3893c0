/*
 * Robolectric tests of the account flow through the side menu's login sheet. Each test starts from
 * reset globals with permissions granted, adds one account to StandInServer, launches MainActivity
 * and lets it run for a second so the start-up login check finishes. The helpers open the sheet
 * through a menu row, type the credentials, press the login/logoff button and read the message of
 * the newest alert dialog. The tests check the login state, the user info, the session hash,
 * logging off, and which cookies SharedPrefsCookieStore keeps across new instances.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpCookie;
import java.net.URI;

import app.tower.LoginDialog;
import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
        StandInServer.start().addAccount("alice", "secret");
        activity = Device.launch().get();
        // Gives the start-up checkLoggedIn call time to finish, so each test begins in LOGIN_ERROR
        // with no session.
        Device.run(1000);
    }

    private Dialog openAccountSheet() throws Exception {
        // Row 4 opens the LoginDialog, which MainActivity adds under the tag bottom_sheet, the tag
        // used in the lookup here.
        MainActivityTest.tapMenuRow(activity, 4);
        return ((LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet")).getDialog();
    }

    private void logIn(String user, String password) throws Exception {
        Dialog sheet = openAccountSheet();
        ((EditText) sheet.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) sheet.findViewById(R.id.editTextPassword)).setText(password);
        sheet.findViewById(R.id.buttonLoginLogoff).performClick();
        // Login is asynchronous, and two seconds of looper and real time let the request and its
        // result dialog complete.
        Device.run(2000);
    }

    private static String lastMessage() {
        // Only the newest alert is read, so this must be called right after the action that showed
        // it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void logInThenTheSessionAndUserInfoAreKnown() throws Exception {
        assertEquals("checked at start", LoginManager.LoginState.LOGIN_ERROR, LoginManager.getInstance().getState());
        logIn("alice", "secret");

        assertEquals("Logged in", lastMessage());
        LoginManager login = LoginManager.getInstance();
        assertEquals(LoginManager.LoginState.LOGIN_OK, login.getState());
        assertEquals("alice", login.userName);
        assertEquals("User: alice\nPoints: 0\nCells: 0\nTowers moved: 0\n", login.getStatusMessage());
        assertNotNull(AppUtils.getSessionHash());

        // Forcing the not-logged-in state and checking again shows that the session outlives the
        // state: the check brings back LOGIN_OK.
        login.setState(LoginManager.LoginState.LOGIN_NOTLOGGEDIN);
        login.checkLoggedIn();
        Device.run(1500);
        assertEquals(LoginManager.LoginState.LOGIN_OK, login.getState());
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() throws Exception {
        logIn("alice", "wrong");
        assertEquals("Could not log in", lastMessage());
        assertEquals(LoginManager.LoginState.LOGIN_ERROR, LoginManager.getInstance().getState());
        assertNull(AppUtils.getSessionHash());
    }

    @Test
    public void logOffEndsTheSessionAndClosesTheSheet() throws Exception {
        logIn("alice", "secret");
        // Points are set to a non-zero value before logoff so the test can show that logoff resets
        // them to 0.
        LoginManager.getInstance().points = 2500;
        Dialog sheet = openAccountSheet();
        // Lets the reopened sheet fill in its status text and button label before they are read.
        Device.run(100);
        Button button = sheet.findViewById(R.id.buttonLoginLogoff);
        assertEquals("Log off", button.getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.textViewLoginStatus)).getText().toString().startsWith("Logged in\nUser: alice"));

        button.performClick();
        Device.run(1500);
        assertEquals(LoginManager.LoginState.LOGGED_OFF, LoginManager.getInstance().getState());
        assertEquals("tower editing is closed again", 0, LoginManager.getInstance().points);
        assertFalse(sheet.isShowing());
        assertNull(AppUtils.getSessionHash());

        // After logoff the check finds no session and reports LOGIN_ERROR, as it did at start.
        LoginManager.getInstance().checkLoggedIn();
        Device.run(1500);
        assertEquals(LoginManager.LoginState.LOGIN_ERROR, LoginManager.getInstance().getState());
    }

    @Test
    public void cookiesOutliveTheStoreExceptTheSession() throws Exception {
        logIn("alice", "secret");
        String hash = AppUtils.getSessionHash();
        assertNotNull(AppUtils.getSessionId());

        URI api = URI.create("https://api.teldetix.net/v6/login");
        // A new store over the same preferences acts like a restarted app, and the cookie saved at
        // login is read back from it.
        SharedPrefsCookieStore restarted = new SharedPrefsCookieStore(Device.app());
        assertEquals(1, restarted.get(api).size());
        assertEquals(hash, ((HttpCookie) restarted.get(api).get(0)).getValue());

        // A new value of a cookie replaces the saved one
        restarted.add(api, new HttpCookie("hash", "renewed"));
        assertEquals(1, restarted.get(api).size());
        SharedPrefsCookieStore again = new SharedPrefsCookieStore(Device.app());
        assertEquals(1, again.get(api).size());
        assertEquals("renewed", ((HttpCookie) again.get(api).get(0)).getValue());
        // Other sites' cookies are not kept
        again.add(URI.create("https://tile.openstreetmap.org/"), new HttpCookie("other", "1"));
        assertEquals(1, again.get(api).size());
        assertEquals(0, again.get(URI.create("https://tile.openstreetmap.org/")).size());
    }
}
