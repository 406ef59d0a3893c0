/*
 * Fixed ids for the bubble layout, its text view and its rotation layout, set once at class load.
 */
package app.resources.ids;

public abstract class ViewIds {
    public static final int bubbleLayoutId;
    public static final int textViewId;
    public static final int rotationLayoutId;

    static {
        bubbleLayoutId = 2131361794;
        textViewId = 2131361834;
        rotationLayoutId = 2131361846;
    }
}
