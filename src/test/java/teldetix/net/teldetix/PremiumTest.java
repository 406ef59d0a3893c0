/*
 * Tests the premium screen's status text and its subscribe and cancel buttons, and checks
 * purchases against StandInServer. setUp starts the server with the account alice and launches the
 * app. Tests open menu row 11, log in when needed, and hand billing results straight to the
 * fragment's private purchaseListener through reflection. Outcomes are read from the latest alert
 * dialog or toast, LoginManager, the server's premium flag and the activity's banner.
 */
package teldetix.net.teldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import app.tower.PremiumFragment;
import server.StandInServer;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Device.grantPermissions();
        server = StandInServer.start();
        server.addAccount("alice", "secret");
        activity = Device.launch().get();
        Device.run(1000);
    }

    private void openPremium() throws Exception {
        MainActivityTest.tapMenuRow(activity, 11);
        Device.run(500);
    }

    private void logIn() throws Exception {
        LoginManager.getInstance().login("alice", "secret", null);
        Device.run(2000);
    }

    /** The Play Store's answer to a purchase, delivered to the app's listener. */
    private void storeAnswers(int responseCode, String purchaseToken) throws Exception {
        // Reflection reaches the private listener; renaming that field makes getDeclaredField
        // throw NoSuchFieldException.
        Field listener = PremiumFragment.class.getDeclaredField("purchaseListener");
        listener.setAccessible(true);
        // The premium screen must be shown, otherwise the cast fails.
        PremiumFragment premium = (PremiumFragment) MainActivityTest.shownFragment(activity);
        // An unacknowledged purchase in state 0; only the token varies, which lets the server tell
        // a recorded paid token from an unknown one.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"premium_subscription_android_v1\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"" + purchaseToken + "\",\"acknowledged\":false}", "signature");
        ((PurchasesUpdatedListener) listener.get(premium)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(responseCode).build(), Collections.singletonList(purchase));
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void statusFollowsTheLoginAndSubscribingWithoutAStoreFails() throws Exception {
        openPremium();
        assertEquals("Premium", activity.getSupportActionBar().getTitle().toString());
        // While logged out the screen asks for a login and keeps the subscribe button disabled.
        assertEquals("Log in to subscribe to premium", ((TextView) activity.findViewById(R.id.premium_status_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.premium_subscribe_button).isEnabled());

        logIn();
        // Opens the screen again after logging in so it reflects the new session.
        openPremium();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.premium_status_text).getVisibility());
        activity.findViewById(R.id.premium_subscribe_button).performClick();
        Device.run(2000);
        // With no store connection, subscribing ends in a failure message and alice stays without
        // premium.
        assertEquals("The purchase failed", lastMessage());
        assertFalse(server.isPremium("alice"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndRemovesTheBanner() throws Exception {
        logIn();
        openPremium();
        // The token is recorded as paid before the store's answer arrives, so the check against
        // the server succeeds.
        server.recordPaidPurchase("paid-token");
        storeAnswers(BillingClient.BillingResponseCode.OK, "paid-token");
        Device.run(2000);

        assertEquals("Thank you for subscribing!", lastMessage());
        assertTrue(server.isPremium("alice"));
        assertTrue(LoginManager.getInstance().premium);
        assertFalse(activity.findViewById(R.id.premium_subscribe_button).isEnabled());
        // After a further 1600 ms the activity has dropped its banner for the premium user.
        Device.run(1600);
        assertNull("no ads for premium users", activity.bannerView);
    }

    @Test
    public void anUnpaidPurchaseIsAskedAboutAgain() throws Exception {
        logIn();
        openPremium();
        storeAnswers(BillingClient.BillingResponseCode.OK, "unpaid-token");
        Device.run(1000);
        assertFalse(server.isPremium("alice"));
        // An unrecorded token leaves alice without premium. After eight more seconds the app shows
        // "Please wait..." while it asks about the purchase again, and the banner stays.
        Device.run(8000);
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginManager.getInstance().premium);
        assertTrue("the banner stays", activity.bannerView != null);

        // ITEM_ALREADY_OWNED for the same token produces the already-subscribed message.
        storeAnswers(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "unpaid-token");
        Device.run(500);
        assertEquals("You are already subscribed", lastMessage());
    }

    @Test
    public void cancelOpensTheStoresSubscriptions() throws Exception {
        openPremium();
        // Cancel works without a login and opens the store's subscription page.
        activity.findViewById(R.id.premium_cancel_button).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(Device.app()).getNextStartedActivity().getDataString());
    }
}
