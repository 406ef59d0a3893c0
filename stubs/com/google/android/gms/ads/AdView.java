// Stand-in for Google's ads banner (com.google.android.gms:play-services-ads), which is not served
// here: a plain bar where the banner goes. It loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Empty here, whereas the real AdView releases its ad on destroy.
     */
    public void destroy() {
    }
}
