/*
 * Holds one fixed integer identifier for a drawable resource, kept as a compile-time constant.
 */
package app.res;

public final class IconRes {

    public static final int drawableId = 2131230838;
}
