/*
 * Model carrying a sprite and a shine value, both replaceable after construction; the sprite can
 * be a fixed Texture or an animation event whose frame changes over time.
 */
package com.jalrilin.photon.sprite;

import com.jalrilin.photon.Model;

public class SpriteModel extends Model
{

    private Sprite sprite;
    private float  shineValue;

    public SpriteModel(String modelId, Sprite diffuse, float shineValue)
    {
        super(modelId);
        this.sprite = diffuse;
        this.shineValue = shineValue;
    }

    public Sprite getSprite()
    {
        return sprite;
    }

    public void setSprite(Sprite diffuse)
    {
        this.sprite = diffuse;
    }

    public float getShineValue()
    {
        return shineValue;
    }

    public void setShineValue(float shineValue)
    {
        this.shineValue = shineValue;
    }

}
