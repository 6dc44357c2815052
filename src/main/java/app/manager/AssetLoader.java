/*
 * Reads the main and secondary bitmap fonts through the AssetManager's resolver and assigns them
 * straight to ResourcesManager's fields, replacing whatever those fields held.
 */
package app.manager;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Loads the two fonts ResourcesManager draws text with. ResourcesManager.disposeResources disposes
 * them, so every call builds new ones rather than keeping them in the AssetManager.
 */
public class AssetLoader {

    static final String MAIN_FONT = "fonts/main_font.fnt";
    static final String SECONDARY_FONT = "fonts/secondary_font.fnt";

    public void load(AssetManager assetManager) {
        // Only the manager's resolver is borrowed, so the font paths resolve the same way as the
        // manager's other assets.
        FileHandleResolver resolver = assetManager.getFileHandleResolver();
        ResourcesManager resources = ResourcesManager.getInstance();
        resources.mainFont = new BitmapFont(resolver.resolve(MAIN_FONT));
        resources.secondaryFont = new BitmapFont(resolver.resolve(SECONDARY_FONT));
    }
}
