/*
 * One shared instance whose only question, isWide, is answered by ScreenLayout on every call, so
 * nothing is cached here.
 */
package app.manager;

import app.layout.ScreenLayout;

/**
 * Layout switches the game scene reads.
 */
public final class LayoutFlags {

    public static final LayoutFlags instance = new LayoutFlags();

    /**
     * True on the wide screen ratios (4:3 to 16:9), where the win line sits above the menu button.
     */
    public boolean isWide() {
        return ScreenLayout.getInstance().isWideRatio();
    }
}
