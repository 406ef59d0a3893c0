/*
 * Checks the screen that shows the web map inside a WebView under Robolectric. setUp builds a
 * device with a location fix and one serving LTE cell, logs an account in on the test server, then
 * hands the running MainActivity a view intent for a map link, so every test starts with that link
 * loaded. The tests read back what the WebView was last asked to load, the cookies set for the
 * site, preferences, started intents, dialogs and toasts. They also call the JavaScript bridge
 * object directly.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;

@RunWith(RobolectricTestRunner.class)
public class WebMapTest {
    /**
     * A map link that already has a query; the app appends its own parameters, so the expected
     * URLs below are this string plus a suffix.
     */
    private static final String LINK = "https://www.teldetix.net/map?latitude=52.5&longitude=13.4";
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
        StandInServer.start().addAccount("alice", "secret");
        controller = Device.launch();
        Device.reportLocation(52.52, 13.405);
        Device.reportCells("26201", Device.lteCell(true, "262", "01", 25600513, 101, 4711, 1300, -95));
        // Logging in before the link is delivered, and waiting for it, is what lets the first test
        // find the session hash and session id in the site's cookies.
        LoginManager.getInstance().login("alice", "secret", null);
        Device.run(2000);
        // newIntent hands the link to the activity that is already running, instead of starting a
        // new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        Device.run(500);
        webView = controller.get().findViewById(R.id.mapWebView);
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void mapLinkOpensWithTheConnectedCellsAndTheSession() throws Exception {
        // The app adds app=true and restorestate=true, then the MCC and MNC of the serving cell;
        // the MNC given to reportCells as "01" appears as 1.
        assertEquals(LINK + "&app=true&restorestate=true&MCC=262&MNC=1", shadowOf(webView).getLastLoadedUrl());
        String cookies = android.webkit.CookieManager.getInstance().getCookie("https://www.teldetix.net");
        assertTrue(cookies, cookies.contains("hash=" + AppUtils.getSessionHash()));
        assertTrue(cookies, cookies.contains("JSESSIONID=" + AppUtils.getSessionId()));

        // After 8100 ms the page is handed the serving cell through a javascript: URL; the values
        // given to reportCells (262, 1, 4711, 25600513) reappear in it in a different order.
        Device.run(8100);
        assertEquals("javascript:app_handle_cell(262,1,4711,25600513,'LTE');", lastLoaded());

        // The page's own URL is saved once with the app flag
        shadowOf(webView).getWebViewClient().onPageFinished(webView, LINK + "&app=true");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, LINK + "&app=true");
        // Finishing the same URL twice must not leave a doubled app flag in the stored
        // last_map_url.
        assertFalse(Device.preferences().getString("last_map_url", "").contains("app=true&app=true"));
    }

    @Test
    public void linksWithoutAQueryOpenAndPlainHttpLinksStayOutside() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.teldetix.net/map")));
        Device.run(500);
        webView = controller.get().findViewById(R.id.mapWebView);
        // With no query in the link, the added parameters start with ? instead of &.
        assertEquals("https://www.teldetix.net/map?app=true&restorestate=true&MCC=262&MNC=1", lastLoaded());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.teldetix.net/map?latitude=1&longitude=2")));
        Device.run(500);
        webView = controller.get().findViewById(R.id.mapWebView);
        // The http link does not replace the page: the WebView still shows an https map URL.
        assertTrue(lastLoaded(), lastLoaded().startsWith("https://www.teldetix.net/map?"));
        // Returning true from shouldOverrideUrlLoading means the WebView does not load the http
        // URL itself.
        assertTrue("sent to the browser", shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.teldetix.net/map?x=1"));
    }

    @Test
    public void menuItemsCallThePageOrOpenTheBrowser() {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_changeProvider);
        // These menu items load javascript: URLs, which ask the page already shown to open the
        // named modal instead of loading a new page.
        assertEquals("javascript:toggleModal('modal_select_provider')", lastLoaded());
        shadowOf(controller.get()).clickMenuItem(R.id.MapFilterbands);
        assertEquals("javascript:toggleModal('modal_filters_details')", lastLoaded());
        shadowOf(controller.get()).clickMenuItem(R.id.OpenMapInbrowser);
        // The browser item starts an ACTION_VIEW activity instead, and its URL must not carry
        // app=true.
        Intent browser = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertFalse(browser.getDataString().contains("app=true"));
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        // The bridge object the page calls is taken from AppGlobals and called directly here, as
        // the page's JavaScript would call it.
        app.tower.MapFragment.WebAppInterface bridge = AppGlobals.webAppInterface;
        bridge.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The latitude returned is the one reported in setUp.
        assertEquals(52.52, bridge.getLatitude(), 0);
        assertFalse(bridge.showHexValues());

        // setGeoFence stores the fence and switches the enable_geofencing preference on; the
        // getters read the same values back, and disableGeofence turns the flag off again.
        bridge.setGeoFence(52.5, 13.4, 150);
        assertTrue(Device.preferences().getBoolean("enable_geofencing", false));
        assertTrue(bridge.isGeofenceEnabled());
        assertEquals(52.5, bridge.getGeofenceLatitude(), 0);
        assertEquals(150, bridge.getGeofenceRadius(), 0);
        bridge.disableGeofence();
        assertFalse(bridge.isGeofenceEnabled());
    }

    @Test
    public void serverAskingForACaptchaGetsTheClientsToken() throws Exception {
        // Logged off, so the requests that follow carry no session.
        LoginManager.getInstance().logOff();
        Device.run(1000);
        // A busy anonymous client, such as the page polling for towers
        for (int i = 0; i <= 100; i++) {
            // The loop makes 101 anonymous requests (i from 0 to 100 inclusive) before the call
            // that meets the captcha; getResponseCode forces each request to be sent, and
            // disconnect releases it.
            HttpURLConnection request = (HttpURLConnection) new URL("https://api.teldetix.net/v6/getSite?MCC=262&MNC=1&Site=1&RAT=LTE").openConnection();
            request.getResponseCode();
            request.disconnect();
        }
        // The dialog text after this call shows the captcha the server asked for was answered
        // successfully.
        AppUtils.sendOverrideData(262, 1, 4711, null, 100002, "LTE", 52.6, 13.5);
        Device.run(2000);
        assertEquals("CAPTCHA Successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A token the server does not accept gives a failure dialog and makes the app ask the page
        // to show its own captcha dialog through a javascript: URL.
        AppUtils.submitCaptcha("not-a-token");
        Device.run(1500);
        assertEquals("CAPTCHA Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("javascript:showMapCaptchaDialog()", lastLoaded());
    }
}
