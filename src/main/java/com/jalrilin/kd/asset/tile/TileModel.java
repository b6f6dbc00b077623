/*
 * Holds only file names, not geometry. Each Map.Hex refers to a model by this id, and the
 * generated map gives every hex the single model "hex".
 */
package com.jalrilin.kd.asset.tile;

import com.jalrilin.kd.asset.Asset;

/**
 * The mesh files of a hex tile and of the column beneath it.
 */
public class TileModel implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String modelFile;
    private String columnModelFile;

    /**
     * Leaves all three fields null.
     */
    protected TileModel() {
    }

    public TileModel(String id, String modelFile, String columnModelFile) {
        this.id = id;
        this.modelFile = modelFile;
        this.columnModelFile = columnModelFile;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getModelFile() {
        return modelFile;
    }

    public String getColumnModelFile() {
        return columnModelFile;
    }
}
