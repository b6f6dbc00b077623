package com.jalrilin.kd.asset.tile;

import com.jalrilin.kd.asset.Asset;

/**
 * The texture file of a hex tile, also used by the props on it.
 */
public class TileTexture implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String textureFile;

    protected TileTexture() {
    }

    public TileTexture(String id, String textureFile) {
        this.id = id;
        this.textureFile = textureFile;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTextureFile() {
        return textureFile;
    }
}
