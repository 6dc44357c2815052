/*
 * Lists the images asset folder and returns that path with a trailing slash once any file there
 * ends in .pack. An IOException from the listing passes straight to the caller.
 */
package fendevik.studio.tictactoe.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Binds the launcher to the art the game draws with: the atlases packed in the install's assets.
 * An install without them can show no scene, so artsCreator throws and the launcher shows its
 * error screen instead of starting the game.
 */
public class Binder {

    private static final String ARTS = "images";

    private final Context context;

    public Binder(Context context) {
        this.context = context;
    }

    /** The assets folder of the art; throws when the install holds no atlas there. */
    public String artsCreator() throws IOException {
        String[] files = context.getAssets().list(ARTS);
        // An empty listing skips the loop and lands on the throw; the first .pack match ends the
        // search.
        for (String file : files) {
            if (file.endsWith(".pack")) {
                return ARTS + "/";
            }
        }
        throw new FileNotFoundException("no art in the install's " + ARTS + "/");
    }
}
