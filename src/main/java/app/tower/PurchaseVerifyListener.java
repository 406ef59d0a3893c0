/*
 * Handles the server's answer to one purchase-verification request. Success requires both an OKAY
 * status and an OKAY gPlayResponseCode; it shows a message and refreshes the user info. Any other
 * reply schedules RetryVerifyRunnable eight seconds later to resend the same token and product.
 * Retries therefore continue until a reply succeeds or cannot be read. A parse failure, or a
 * missing gPlayResponseCode, lands in the catch, which shows a generic error and schedules no
 * retry.
 */
package app.tower;

import android.os.Handler;

import teldetix.net.teldetix.JSONResponse;
import teldetix.net.teldetix.R;
import teldetix.net.teldetix.AppGlobals;
import teldetix.net.teldetix.AppUtils;

import com.google.gson.Gson;

import com.google.gson.internal.LinkedTreeMap;

class PurchaseVerifyListener implements com.android.volley.Response.Listener {
    final PremiumFragment fragment;
    final String token;
    final String product;

    PurchaseVerifyListener(PremiumFragment fragment, String token, String product)
    {
        this.fragment=fragment;
        this.token=token;
        this.product=product;
    }
    public void handleResponse(String result)
    {
        try
        {
            JSONResponse response =  new Gson().fromJson(result,JSONResponse.class);
            LinkedTreeMap output = (LinkedTreeMap) response.responseJSON;
            if (response.statusCode.equals(JSONResponse.StatusCode.OKAY) && output.get("gPlayResponseCode").toString().equals("OKAY") )
            {
                AppUtils.showMessage("",AppGlobals.appContext.getString(R.string.premium_subscription_successful),true,false);
                fragment.userManager.fetchUserInfo();
            }
            else
            {
                // Retry the verification after a delay
                Handler handler = new Handler();
                RetryVerifyRunnable r = new RetryVerifyRunnable(this);
                handler.postDelayed(r, 8000);
            }
        }
        catch (Exception e)
        {
            AppUtils.showMessage("",AppGlobals.appContext.getString(R.string.premium_subscription_generic_error),true,false);
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object o) {
        // The cast relies on the request being a StringRequest, whose listener receives the
        // response body as a String.
        this.handleResponse((String)o);
    }


}
