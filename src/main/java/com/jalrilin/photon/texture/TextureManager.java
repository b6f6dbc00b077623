/*
 * Base for a rendering backend's texture loader: subclasses upload TextureData and delete by
 * reference, while this class tracks which textures are loaded and keeps each Texture's loaded
 * flag and reference in step. The Settings value is handed unchanged to the backend loader.
 */
package com.jalrilin.photon.texture;

import java.util.ArrayList;

public abstract class TextureManager<Settings>
{

    private ArrayList<Texture> loadedTextures = new ArrayList<Texture>();

    public void loadTexture(Texture texture, Settings settings) throws Exception
    {
        if (texture.isLoaded())
        {
            return;
        }

        // The texture is recorded and marked loaded only after buffering and the backend call
        // return, so if either throws it stays unloaded and untracked.
        TextureReference reference = loadTexture(texture.getSource().bufferTextureData(), settings);

        loadedTextures.add(texture);
        texture.setReference(reference);
        texture.setLoaded(true);
    }

    protected abstract TextureReference loadTexture(TextureData data, Settings policy) throws Exception;

    public void unloadTexture(Texture texture) throws Exception
    {
        if (texture.isLoaded())
        {
            loadedTextures.remove(texture);
            deleteTexture(texture.getReference());
            texture.setLoaded(false);
            texture.setReference(null);
        }
    }

    public void unloadAllTextures() throws Exception
    {
        while (!loadedTextures.isEmpty())
        {
            // Each unloadTexture call removes that texture from the list, which is what ends the
            // loop; taking the last entry avoids shifting the rest.
            unloadTexture(loadedTextures.get(loadedTextures.size() - 1));
        }
    }

    protected abstract void deleteTexture(TextureReference reference) throws Exception;

}
