// Stand-in for MaterialShowcaseView (com.github.deano2390:MaterialShowcaseView), which is not
// served here: shows its items one after another, each after the configured delay, and only
// until the sequence has run to its end once (kept per sequence id in the app's preferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public void start() {
        if (!preferences().getBoolean(sequenceId, false)) showItem(0);
    }

    private void showItem(final int index) {
        if (index >= items.size()) {
            preferences().edit().putBoolean(sequenceId, true).apply();
            return;
        }
        MaterialShowcaseView item = items.get(index);
        item.onDismissed = () -> showItem(index + 1);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing()) item.show(activity);
        }, config.delay);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("showcase_sequences", Activity.MODE_PRIVATE);
    }
}
