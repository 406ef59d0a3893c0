/*
 * Creates state flows and holds two shared marker symbols. A null starting value is replaced with
 * a placeholder, so ValueFlowImpl never receives null. The markers are created once, at class
 * load, and the getters return those same instances.
 */
package app.flow;

import markers.MarkerSymbol;
import placeholders.NullPlaceholder;

public abstract class StateFlowKt {

    private static final MarkerSymbol pendingMarker;
    private static final MarkerSymbol noneMarker;

    public static MutableValueFlow createStateFlow(Object value) {
        if (value == null) {
            value = NullPlaceholder.VALUE;
        }
        return new ValueFlowImpl(value);
    }

    public static MarkerSymbol getPendingMarker() {
        return pendingMarker;
    }

    public static MarkerSymbol getNoneMarker() {
        return noneMarker;
    }

    static {
        pendingMarker = new MarkerSymbol("PENDING");
        noneMarker = new MarkerSymbol("NONE");
    }
}
