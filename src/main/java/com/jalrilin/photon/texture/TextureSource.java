/*
 * Supplies a texture's pixel data on demand; TextureManager.loadTexture calls bufferTextureData
 * each time it loads a texture.
 */
package com.jalrilin.photon.texture;

public abstract class TextureSource
{

    public abstract TextureData bufferTextureData() throws Exception;

}
