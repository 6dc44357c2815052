/*
 * Builds libGDX textures and atlases by resolving each given handle's path again through a
 * resolver the caller supplies. It keeps no state beyond one shared internal resolver, which
 * getResolver hands out, and it cannot be instantiated.
 */
package app.loader;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * Loads textures and atlases, each path resolved through the given resolver (internal files for
 * getResolver()).
 */
public final class TextureLoader {

    private static final FileHandleResolver resolver = new InternalFileHandleResolver();

    private TextureLoader() { }

    public static FileHandleResolver getResolver() {
        return resolver;
    }

    /**
     * A null format keeps the image's own format.
     */
    public static Texture loadTexture(FileHandleResolver resolver, FileHandle file, Pixmap.Format format, boolean mipmaps) {
        // Only file.path() is used, so the handle's own file type is dropped and the resolver
        // decides where the path is read from.
        return new Texture(resolver.resolve(file.path()), format, mipmaps);
    }

    public static TextureAtlas loadAtlas(FileHandleResolver resolver, FileHandle pack, FileHandle imagesDir, boolean flip) {
        return new TextureAtlas(resolver.resolve(pack.path()), resolver.resolve(imagesDir.path()), flip);
    }
}
