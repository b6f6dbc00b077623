/*
 * Handle for one texture: its id, the TextureSource that supplies its pixels, and the backend
 * reference held while it is loaded. A new texture starts unloaded with a null reference, and
 * TextureManager's load and unload set those two fields through the protected setters. As a Sprite
 * it draws itself.
 */
package com.jalrilin.photon.texture;

import com.jalrilin.photon.sprite.Sprite;

public class Texture implements Sprite
{

    private String        id;
    private TextureSource source;
    private TextureReference reference;
    private boolean       loaded;

    public Texture(String id, TextureSource source)
    {
        this.id = id;
        this.source = source;
        this.reference = null;
        this.loaded = false;
    }

    public String getId()
    {
        return id;
    }

    public TextureSource getSource()
    {
        return source;
    }

    public TextureReference getReference()
    {
        return reference;
    }

    protected void setReference(TextureReference reference)
    {
        this.reference = reference;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    protected void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }
    
    @Override
    public Texture getCurrentTexture()
    {
        return this;
    }

}
