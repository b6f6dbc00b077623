package com.jalrilin.kd.asset.tile;

import com.jalrilin.kd.asset.Asset;

/**
 * The mesh of a prop. With overrideTexture set the prop uses its own texture (the model file with
 * ".tba" for ".obj") instead of the tile's.
 */
public class PropModel implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String modelFile;
    private boolean overrideTexture;
    private float yOffset;

    protected PropModel() {
    }

    public PropModel(String id, String modelFile, boolean overrideTexture, float yOffset) {
        this.id = id;
        this.modelFile = modelFile;
        this.overrideTexture = overrideTexture;
        this.yOffset = yOffset;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getModelFile() {
        return modelFile;
    }

    public boolean isOverrideTexture() {
        return overrideTexture;
    }

    public float getYOffset() {
        return yOffset;
    }
}
