/*
 * Tracks the login session as an Observable singleton whose state, statistics and statusMessage
 * are written by Volley callbacks and read by observers. login posts credentials as form fields. A
 * good reply sets LOGGED_IN and calls checkLoggedIn, which on a confirmed session sets LOGIN_OK
 * and calls fetchUserInfo to fill the stats, build statusMessage and notify again. logOff
 * notifies, clears the stored values and sends a logOff request. Every notification goes through
 * setState.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import android.os.Handler;

import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.JSONResponse;
import teldetix.net.teldetix.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

import com.google.gson.internal.LinkedTreeMap;

public class LoginManager extends Observable{
  /**
   * Created on the first getInstance call and reused afterwards, so all callers read and write the
   * same fields.
   */
  static LoginManager instance = null;

  /**
   * LOGIN_NOTLOGGEDIN is the starting value and also the result of a parse failure in
   * checkLoggedIn. LOGGED_IN follows a successful login reply, LOGIN_OK a confirmed session check,
   * LOGIN_ERROR a failed or empty check, and LOGGED_OFF a call to logOff.
   */
  public enum LoginState {
    LOGGED_IN,
    LOGGED_OFF,
    LOGIN_OK,
    LOGIN_ERROR,
    LOGIN_NOTLOGGEDIN
  }

  /**
   * Stays null until a check error, a login error or a user-info reply writes it. getStatusMessage
   * returns it as is, so callers must allow for null.
   */
  String statusMessage = null;
  public int points;
  public int cells;
  public int towers;
  public String userName;
  public boolean premium = false;
  public boolean contributor = false;

  /**
   * Set while a delayed retry of checkLoggedIn is pending, so repeated calls made while the queue
   * is missing schedule only one retry at a time.
   */
  boolean retryScheduled = false;

  LoginState state = LoginState.LOGIN_NOTLOGGEDIN;

  public static LoginManager getInstance() {
    if (instance == null) instance = new LoginManager();
    return instance;
  }



  /**
   * Observers are notified before the fields are reset, so an observer reading the stats during
   * that callback still sees the old values.
   */
  public void logOff() {
    setState(LoginState.LOGGED_OFF);

    //reset values
    points = 0;
    cells = 0;
    towers = 0;
    userName = null;
    premium = false;
    contributor = false;
    // Both the reply handler and the error handler clear cookies, so local cookies go whatever the
    // server answers. The state and fields were already reset above.
    String loginURL = AppUtils.getBaseUrl() + "api.teldetix.net/v6/logOff";
    JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, loginURL, null,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                //clear cookies
                AppUtils.clearCookies();
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        //clear cookies
        AppUtils.clearCookies();
      }
    });

    AppGlobals.requestQueue.add(loginRequest);
  }

  //  login states
  public void checkLoggedIn() {
    // The reply decides the state. LOGIN_OK needs a parsed OKAY envelope whose
    // loginCheckResponseCode is LOGGEDIN. An empty body or any other code gives LOGIN_ERROR, and
    // an exception while parsing or casting gives LOGIN_NOTLOGGEDIN.
    String loginURL = AppUtils.getBaseUrl() + "api.teldetix.net/v6/getIsLoggedIn";
    StringRequest loginRequest = new StringRequest(Request.Method.GET, loginURL,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String jsonResponse) {
                try {
                  //YE-OLD GSON
                  Gson parser = new Gson();
                  JSONResponse response = null;
                  boolean check = false;
                  //make sure we have something
                  if (jsonResponse != null && jsonResponse.length() != 0) {
                    //attempt to parse
                    response = parser.fromJson(jsonResponse, JSONResponse.class);

                    //check if the JSONResponse object has data AND if the response code is OKAY
                    check = response != null &&
                            response.statusCode != null &&
                            response.statusCode.equals(JSONResponse.StatusCode.OKAY) ?
                            ((LinkedTreeMap) response.responseJSON).get("loginCheckResponseCode").equals("LOGGEDIN") : false;

                    // Stats are fetched only after a confirmed session, so fetchUserInfo runs once
                    // for each successful check.
                    if(check){
                      setState(LoginState.LOGIN_OK);
                      //check user info
                      fetchUserInfo();
                    }else{
                      setState(LoginState.LOGIN_ERROR);
                    }
                  }else{
                    setState(LoginState.LOGIN_ERROR);
                  }
                } catch (Exception e) {
                  setState(LoginState.LOGIN_NOTLOGGEDIN);
                  e.printStackTrace();
                }
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        //set error message
        if(error!= null && error.getMessage() != null) statusMessage =  AppGlobals.appContext.getString(R.string.activity_login_login_error) + ": " + error.getMessage();
        //TODO: Proper error handling
        setState(LoginState.LOGIN_ERROR);
        error.printStackTrace();
      }
    }) {
    };
    //we need this call if the requestQueue is not yet initialized
    RequestQueue queue = AppGlobals.requestQueue;
    if(queue != null){
      queue.add(loginRequest);
    }else if(!retryScheduled){
      retryScheduled = true;
      // The no-argument Handler posts to the calling thread's Looper, so this branch needs a
      // thread that has one. The retry runs after 5000 ms.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // The flag is cleared before the retry call, so a retry that again finds no queue
          // schedules another.
          retryScheduled = false;
          checkLoggedIn();
        }
      }, 5000);
    }
  }

  //  login method
  public void login(final String user, final String pass, String codeSET) {
    //clear any previous cookie data
    AppUtils.clearCookies();
    // Cookies are cleared before this request is built. On a good login, observers see two
    // notifications: LOGGED_IN from this reply, then LOGIN_OK or an error state from the check it
    // starts.
    StringRequest loginRequest = new StringRequest(Request.Method.POST, AppUtils.getBaseUrl() + "api.teldetix.net/v6/login",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String jsonResponse) {
                try {
                  //YE-OLD GSON
                  Gson parser = new Gson();
                  //attempt to parse
                  JSONResponse response = parser.fromJson(jsonResponse, JSONResponse.class);
                  LinkedTreeMap jsonMap = (LinkedTreeMap) response.responseJSON;

                  // Success needs both an OKAY envelope and a loginResponseCode whose string form
                  // is OKAY. A missing key throws and lands in the catch, which shows the same
                  // error dialog as a rejected login.
                  if (response.statusCode.equals(JSONResponse.StatusCode.OKAY) && jsonMap.get("loginResponseCode").toString().equals("OKAY")) {
                    //login worked
                    setState(LoginState.LOGGED_IN);
                    AppGlobals.mainActivity.showMessageDialog("Login", AppGlobals.appContext.getString(R.string.activity_login_login_ok), false);

                    //check login state and user info
                    checkLoggedIn();
                  } else {
                    //login failed
                    AppGlobals.mainActivity.showMessageDialog(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.activity_user_error_logging_in), false);
                  }
                } catch (Exception e) {
                  // Neither failure path calls setState. The state and the observers stay as they
                  // were, and only the dialog reports the problem.
                  AppGlobals.mainActivity.showMessageDialog(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.activity_user_error_logging_in), false);

                  e.printStackTrace();
                }
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        AppGlobals.mainActivity.showMessageDialog(AppGlobals.appContext.getString(R.string.text_error), AppGlobals.appContext.getString(R.string.activity_user_error_logging_in) + ": " + error.getMessage(), false);
        //TODO: Proper error handling
        error.printStackTrace();
        // Sets statusMessage without notifying observers, so the text appears only when something
        // next reads it.
        statusMessage =  AppGlobals.appContext.getString(R.string.activity_login_login_error) + ": " + error.getMessage();
      }
    }) {
      @Override
      public String getBodyContentType() {
        // Volley encodes the map from getParams into the request body, which matches this form
        // content type.
        return "application/x-www-form-urlencoded; charset=UTF-8";
      }

      @Override
      protected Map<String, String> getParams() {
        // The server receives four form fields: User and Pass from the method's arguments, plus
        // fixed code and channel values.
        Map<String, String> params = new HashMap<>();
        String codeSET = "APP_CODE_PLACEHOLDER";
        String channel = "androidapp";
        try {
          params.put("User", user);
          params.put("Pass", pass);
          params.put("code", codeSET);
          params.put("channel", channel);
        } catch (Exception e) {
        }
        return params;
      }
    };

    AppGlobals.requestQueue.add(loginRequest);
  }

  public LoginState getState() {
    return state;
  }

  public String getLoginStatusText(){
    // Only LOGIN_ERROR and LOGIN_OK have their own text. LOGGED_IN, LOGGED_OFF and
    // LOGIN_NOTLOGGEDIN all return the not-logged-in string.
    if (state.equals(LoginManager.LoginState.LOGIN_ERROR)) {
      return AppGlobals.appContext.getString(R.string.activity_login_login_error);
    } else if (state.equals(LoginManager.LoginState.LOGIN_OK)) {
      return AppGlobals.appContext.getString(R.string.activity_login_login_ok);
    } else {
      return AppGlobals.appContext.getString(R.string.activity_login_not_logged_in);
    }
  }

  public void fetchUserInfo() {
    StringRequest userInfoRequest = new StringRequest(Request.Method.GET, AppUtils.getBaseUrl() + "api.teldetix.net/v6/getUserInfo",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String jsonResponse) {
                try {
                  JSONResponse response = new Gson().fromJson(jsonResponse, JSONResponse.class);
                  if (response.statusCode.equals(JSONResponse.StatusCode.OKAY)) {
                    //cast
                    LinkedTreeMap jsonMap = (LinkedTreeMap) response.responseJSON;
                    // Gson reads JSON numbers into a LinkedTreeMap as Double, hence the cast.
                    // intValue truncates, so 12.9 becomes 12. A missing key gives null, which
                    // throws into the catch.
                    points = ((Double) jsonMap.get("totalPoints")).intValue();
                    cells = ((Double) jsonMap.get("totalCells")).intValue();
                    towers = ((Double) jsonMap.get("totalLocatedTowers")).intValue();
                    userName = (String) jsonMap.get("userName");

                    //a "premium" flag may be returned at getUserInfo,
                    //otherwise fall back to the "contributor" flag
                    if(jsonMap.containsKey("premium")){
                      premium = (boolean)jsonMap.get("premium");
                    }else if(jsonMap.containsKey("contributor")){
                      contributor = (boolean)jsonMap.get("contributor");
                    }
                    //if we have premium or contributor
                    //store the update time
                    if(premium == true || contributor == true){
                      // The time is stored in whole seconds, so 5250 ms becomes 5. commit writes
                      // synchronously and returns after the preference is saved.
                      AppGlobals.preferences.edit().putLong("last_update_check", (long) (System.currentTimeMillis() / 1000L)).commit();
                    }
                  }
                  // This text is built even when the envelope is not OKAY, from whatever the
                  // fields held before. A null userName prints as null.
                  statusMessage = AppGlobals.appContext.getString(R.string.activity_user_username) + ": " + userName +
                          "\n" + AppGlobals.appContext.getString(R.string.activity_user_total_points) + ": " + points +
                          "\n" + AppGlobals.appContext.getString(R.string.activity_user_total_cells) + ": " + cells +
                          "\n" + AppGlobals.appContext.getString(R.string.activity_user_total_towers_moved) + ": " + towers + "\n";
                } catch (Exception e) {
                  statusMessage = AppGlobals.appContext.getString(R.string.text_error) + ": " + e.getMessage();
                  e.printStackTrace();
                }
                // The observers (account sheet, premium screen) show the new stats
                refreshState();
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        statusMessage = AppGlobals.appContext.getString(R.string.text_error) + ": " + error.getMessage();
        //TODO: Proper error handling
        error.printStackTrace();
        // Observers are notified on failure too, so they can show the error text now held in
        // statusMessage.
        refreshState();
      }
    }) {
    };

    AppGlobals.requestQueue.add(userInfoRequest);
  }

  public String getStatusMessage(){
    return statusMessage;
  }

  public void refreshState(){
    // Re-sends the current state, so observers refresh after the fields change without a state
    // change.
    setState(state);
  }

  public void setState(LoginState newState) {
    state = newState;
    //tell the observers
    setChanged();
    notifyObservers();
  }
}
