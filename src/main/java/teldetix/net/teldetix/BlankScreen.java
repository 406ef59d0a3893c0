/*
 * Shows a full-screen black window at low brightness that stays over the lock screen, hides the
 * status and navigation bars in immersive mode, and swallows power and end-call key presses.
 * Volume keys are also swallowed while preferences are loaded and override_volume is not turned
 * off. The window is then passed to the shared background service to apply brightness; if that
 * throws, the error is logged and the screen still opens.
 */
package teldetix.net.teldetix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BlankScreen extends Activity {
    private void hideSystemUi(){
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content is set on the activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The value is a fraction from 0 to 1 and applies only while this window is shown.
        params.screenBrightness = 0.1f;
        window.setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        hideSystemUi();
        try {
            AppGlobals.backgroundService.applyBrightness(getWindow());
        } catch (Exception e) {
            Log.e("BlankScreen", "Cannot dim buttons");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the power and end-call keys
        if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_ENDCALL) {
            return true;
        }
        // Disable volume keys
        if (AppGlobals.preferences != null && AppGlobals.preferences.getBoolean("override_volume", true)
                && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
