/*
 * Holds one fixed string resource id, set at class load.
 */
package app.resources.ids;

public abstract class StringIds {
    public static final int defaultStringId;

    static {
        defaultStringId = 2131755008;
    }
}
