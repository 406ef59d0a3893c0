/*
 * Performs one delayed retry: it shows a wait toast over the main activity, then resends the
 * listener's token and product through that listener's fragment.
 */
package app.tower;

import android.widget.Toast;

import teldetix.net.teldetix.AppGlobals;

class RetryVerifyRunnable implements Runnable {
    final PurchaseVerifyListener listener;

    RetryVerifyRunnable(PurchaseVerifyListener listener)
    {
        this.listener=listener;

    }

    public void run() {
        Toast.makeText(AppGlobals.mainActivity, "Please wait...", Toast.LENGTH_LONG).show();
        listener.fragment.sendPurchaseToServer(listener.token,listener.product);
    }
}
