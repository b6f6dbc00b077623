/*
 * Returns textures by file path and can drop every theme texture in one call.
 */
package com.jalrilin.kd.client.art.graphics;

import com.jalrilin.photon.texture.Texture;

public interface TextureCache
{
    Texture get(String filePath);
    
    void unloadThemeTextures();
}
