/*
 * Runs the premium subscription screen on top of the Play Billing library. The view first shows
 * the user's premium status from LoginManager, and onViewCreated then builds a BillingClient and
 * starts its connection. The subscribe button queries the single subscription product and launches
 * the purchase flow. Results come back through purchaseListener, which sends each purchased,
 * unacknowledged token, or the token of an already owned subscription, to the server via
 * sendPurchaseToServer. The server's reply goes to PurchaseVerifyListener, which refreshes the
 * user info on success or schedules a resend.
 */
package app.tower;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import teldetix.net.teldetix.AppUtils;
import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.R;
import teldetix.net.teldetix.teldetix.net.teldetix.datatypes.LoginManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PremiumFragment extends Fragment {

    /**
     * Set in onCreateView. Both the purchase listener and PurchaseVerifyListener call
     * fetchUserInfo on it, so they rely on the view having been created.
     */
    LoginManager userManager;
    TextView introText;
    Button subscribeButton;
    Button cancelButton;
    TextView statusText;
    /**
     * Created and connected in onViewCreated, which runs after onCreateView, so the client exists
     * whenever the subscribe button can be pressed.
     */
    private BillingClient billingClient;


    /**
     * Receives every purchase result from the billing client. It also receives the null-list call
     * that launchBillingFlow makes when no product is found. Example: that call carries the
     * query's own result, so even an OK code with a null list skips the first branch. Unless the
     * code is USER_CANCELED or ITEM_ALREADY_OWNED, it ends in the transaction-failed message.
     */
    private PurchasesUpdatedListener purchaseListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            verifyPendingPurchase(purchase);
                        }
                        // Disabled after a successful purchase so that a second flow is not
                        // started from this view.
                        subscribeButton.setEnabled(false);
                    } else if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.USER_CANCELED) {
                        AppUtils.showMessage("",AppGlobals.appContext.getString(R.string.premium_subscribe_cancelled_signup),true,false);
                    } else if (billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        AppUtils.showMessage("",AppGlobals.appContext.getString(R.string.premium_subscribed_already),true,false);
                        // For an existing subscription, the owned purchases are queried again so a
                        // token can be verified; only the first purchase returned is sent.
                        QueryPurchasesParams subscriptionsParams = QueryPurchasesParams.newBuilder()
                                .setProductType("subs")
                                .build();
                        BillingClient billingClientTmp = billingClient;
                        billingClientTmp.queryPurchasesAsync(subscriptionsParams, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                if (purchases.size()>0) {
                                    String token = purchases.get(0).getPurchaseToken();
                                    sendPurchaseToServer(token, "premium_subscription_android_v1");
                                }
                            }
                        });
                        // Called right after the query starts rather than in its callback, so the
                        // refresh can run before the server has received the token.
                        userManager.fetchUserInfo();
                    } else {
                        // Handle any other error codes.
                        AppUtils.showMessage("",AppGlobals.appContext.getString(R.string.premium_transaction_failed),true,false);

                    }
                }
            };

    /**
     * Posts the purchase token, the product id and the app package name as a form-encoded body to
     * the verification endpoint. A reply goes to a new PurchaseVerifyListener that holds the same
     * token and product, so a retry can resend them. A network error is only printed and triggers
     * no retry.
     */
    final void sendPurchaseToServer(final String token, final String product)
    {
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                AppUtils.getBaseUrl() + "api.teldetix.net/v6/verifyGPlayPurchase",
                new PurchaseVerifyListener(this,token,product),
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            // Volley form-encodes this map into the request body, which matches the content type
            // declared above.
            @Override
            protected Map getParams()
            {
                Map params = new HashMap<>();
                try
                {
                    params.put("token", token);
                    params.put("product", product);
                    params.put("package", AppGlobals.appContext.getApplicationContext().getPackageName());
                }
                catch (Exception e)
                {

                }
                return params;
            }
        };

        // The request runs asynchronously on the shared queue, and this method returns at once.
        AppGlobals.requestQueue.add(postRequest);



    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are sent; pending and
     * already acknowledged purchases are skipped here.
     */
    private void verifyPendingPurchase(Purchase purchase) {
        //if purchase state is PURCHASED
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        sendPurchaseToServer(purchase.getPurchaseToken(),"premium_subscription_android_v1");
                    }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_premium, container, false);
        introText=rootView.findViewById(R.id.premium_intro_text);
        statusText=rootView.findViewById(R.id.premium_status_text);
        subscribeButton=rootView.findViewById(R.id.premium_subscribe_button);

        subscribeButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                        launchBillingFlow();
                                               }
                                           }
        );

        // Opens the Play Store subscription management page so the user can cancel there; this
        // screen cancels nothing itself.
        cancelButton=rootView.findViewById(R.id.premium_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Intent viewIntent =
                                                          new Intent("android.intent.action.VIEW",
                                                                  Uri.parse("https://play.google.com/store/account/subscriptions"));
                                                  startActivity(viewIntent);
                                              }
                                          }
        );

        // get user status, premium or not, and display appropriately
        userManager=LoginManager.getInstance();
        // Logged-in premium users see the status text with subscribing disabled, and other
        // logged-in users get a hidden status and an enabled button. Users without a session see
        // the requirements text and cannot subscribe. Any other state keeps the layout's defaults.
        if (userManager.getState()==LoginManager.LoginState.LOGGED_IN || userManager.getState()==LoginManager.LoginState.LOGIN_OK)
        {
            if (userManager.premium)
            {
                statusText.setText(R.string.premium_status_text);
                subscribeButton.setEnabled(false);
            }
            else
            {
                statusText.setVisibility(View.INVISIBLE);
            }
        }
        else if (userManager.getState()==LoginManager.LoginState.LOGGED_OFF || userManager.getState()==LoginManager.LoginState.LOGIN_ERROR || userManager.getState()==LoginManager.LoginState.LOGIN_NOTLOGGEDIN)
        {
            statusText.setText(R.string.premium_requirements_text);
            subscribeButton.setEnabled(false);
        }
        AppGlobals.mainActivity.getSupportActionBar().setTitle(R.string.premium_text);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Built on the application context with purchaseListener attached, so every purchase
        // update of this client reaches that listener. Pending purchases are enabled for one-time
        // products.
        billingClient=
                BillingClient.newBuilder(AppGlobals.appContext)
                        .setListener(purchaseListener)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup result is read but not kept, and the disconnect callback has an empty
                // body.
                billingResult.getResponseCode();
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Requests the details of the one subscription product, then launches the purchase flow in the
     * callback with that product's first subscription offer. The flow's outcome arrives through
     * purchaseListener, not here.
     */
    void launchBillingFlow() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("premium_subscription_android_v1")
                        .setProductType("subs")
                        .build()
        );

        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsList) {
                List<ProductDetails> product = productDetailsList.getProductDetailsList();
                // With no product (no store, or the connection not ready) the purchase listener
                // reports the failure.
                if (product == null || product.size() == 0)
                    purchaseListener.onPurchasesUpdated(billingResult, null);
                else
                {
                    // Only the first returned product and the token of its first subscription
                    // offer are used.
                    ProductDetails prod=product.get(0);
                    List lst = new ArrayList();
                    lst.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(prod)
                                    .setOfferToken(prod.getSubscriptionOfferDetails().get(0).getOfferToken())
                                    .build()
                    );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(lst).build();
                    // The purchase screen is launched over the main activity.
                    billingClient.launchBillingFlow(AppGlobals.mainActivity, billingFlowParams);
                }
            }
        };

        billingClient.queryProductDetailsAsync(productDetailsParams, productDetailsResponseListener);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }








}
