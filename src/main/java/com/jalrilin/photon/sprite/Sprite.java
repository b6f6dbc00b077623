/*
 * Reports the texture to draw now; Texture returns itself, animations their current frame.
 */
package com.jalrilin.photon.sprite;

import com.jalrilin.photon.texture.Texture;

public interface Sprite
{

    public Texture getCurrentTexture();
}
