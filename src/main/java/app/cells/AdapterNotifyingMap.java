/*
 * Keeps cell records keyed by Integer in a concurrent map. After each put or remove, it posts
 * notifyDataSetChanged to the main activity's UI thread so the list adapter redraws.
 */
package app.cells;

import android.app.Activity;
import android.widget.BaseAdapter;

import teldetix.net.teldetix.AppGlobals;

import java.util.concurrent.ConcurrentHashMap;

public class AdapterNotifyingMap extends ConcurrentHashMap {
    private BaseAdapter adapter;

    public AdapterNotifyingMap(BaseAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    private void notifyAdapter() {
        Activity activity = AppGlobals.mainActivity;

        // No notification is sent while AppGlobals.mainActivity is null.
        if (activity != null) {
            // The refresh is posted rather than called directly because map writes may come from
            // any thread, while adapter refreshes must run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public Object put(Object key, Object value) {
        // Keys must be Integer and values CellRecord; anything else throws ClassCastException
        // before the map changes.
        return this.putRecord((Integer) key, (CellRecord) value);
    }

    public CellRecord putRecord(Integer key, CellRecord value) {
        CellRecord toReturn = (CellRecord) super.put(key, value);

        notifyAdapter();
        return toReturn;
    }

    @Override
    public CellRecord remove(Object key) {
        Object toReturn = super.remove(key);
        notifyAdapter();

        return (CellRecord) toReturn;
    }
}
