/*
 * Exposes AndroidApplication's protected initializeForView as a public method, so a launcher can
 * create the game's GL view and add it to a layout it builds itself.
 */
package base;

import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * The libGDX activity the launcher builds on. The game's view is not made the content view here:
 * the launcher places it in its own layout, next to the ads.
 */
public abstract class BaseLauncher extends AndroidApplication {

    /** Starts the game on its GL view and returns that view. */
    public View initializeView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        return initializeForView(listener, config);
    }
}
