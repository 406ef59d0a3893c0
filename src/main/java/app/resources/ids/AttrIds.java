/*
 * Fixed integer ids for four custom attributes, assigned once at class load and read elsewhere as
 * constants.
 */
package app.resources.ids;

public abstract class AttrIds {
    public static final int iconSizeAttr;
    public static final int paddingAttr;
    public static final int colorAttr;
    public static final int textSizeAttr;

    static {
        iconSizeAttr = 2130771997;
        paddingAttr = 2130771998;
        colorAttr = 2130771999;
        textSizeAttr = 2130772000;
    }
}
