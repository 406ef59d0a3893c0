// Stand-in for MaterialShowcaseView (com.github.deano2390:MaterialShowcaseView), which is not
// served here: a dimmed overlay over the activity that shows a text beside its target view and
// goes away at its button, or at a touch when dismissOnTouch is set.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    View target;
    boolean dismissOnTouch;
    Runnable onDismissed;
    final TextView contentView;
    final Button dismissButton;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        // The whole overlay is dimmed with no cut-out, so the target is not highlighted, unlike
        // the library, which draws a shape (a circle by default) around the target.
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        dismissButton = new Button(activity);
        dismissButton.setOnClickListener(v -> dismiss());
        box.addView(contentView);
        box.addView(dismissButton);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the overlay to the activity's window with the text just below the target. */
    void show(Activity activity) {
        int[] location = new int[2];
        if (target != null) target.getLocationInWindow(location);
        View box = getChildAt(0);
        LayoutParams params = (LayoutParams) box.getLayoutParams();
        params.gravity = Gravity.TOP;
        // The text always goes just below the target, unlike the library, which places it above or
        // below depending on where the target sits on screen.
        params.topMargin = location[1] + (target != null ? target.getHeight() : 0);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) { view.target = target; return this; }
        public Builder setDismissText(CharSequence text) { view.dismissButton.setText(text); return this; }
        public Builder setContentText(CharSequence text) { view.contentView.setText(text); return this; }
        public Builder setDismissOnTouch(boolean dismissOnTouch) { view.dismissOnTouch = dismissOnTouch; return this; }
        public MaterialShowcaseView build() { return view; }
    }
}
