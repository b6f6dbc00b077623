package com.jalrilin.kd.asset.map;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * A match map: rows of hexes and the hexes castles may stand on. Tile indexes follow the rows in
 * order. Coordinates are centred on 0; rows with an odd y are shifted half a tile and have no
 * x = 0.
 */
public class Map implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private float defaultCameraRotation;
    private List<List<Hex>> hexes;
    private List<HexReference> startingHexes;

    /**
     * Leaves both lists null, since only the public constructor creates them.
     */
    protected Map() {
    }

    public Map(String id, float defaultCameraRotation) {
        this.id = id;
        this.defaultCameraRotation = defaultCameraRotation;

        this.hexes = new ArrayList<>();
        this.startingHexes = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }

    public float getDefaultCameraRotation() {
        return defaultCameraRotation;
    }

    /**
     * Returns the live list of rows, not a copy. Rows are added through it.
     */
    public List<List<Hex>> getHexes() {
        return hexes;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<HexReference> getStartingHexes() {
        return startingHexes;
    }

    /**
     * One hex: its position, type (0 grass, 1 forest, 2 river, 6 castle, 7 village, ...), the ids
     * of its TileModel and TileTexture, its level, its rotation in 60 degree steps and its props.
     */
    public static class Hex implements Transferable {

        private static final long serialVersionUID = 1L;

        private int x;
        private int y;
        private int type;
        private String tileModel;
        private String tileTexture;
        private float level;
        private int rotation;
        private List<PropAttachment> props;

        protected Hex() {
        }

        public Hex(int x, int y, int type, String tileModel, String tileTexture, float level, int rotation) {
            this.x = x;
            this.y = y;
            this.type = type;
            this.tileModel = tileModel;
            this.tileTexture = tileTexture;
            this.level = level;
            this.rotation = rotation;

            this.props = new ArrayList<>();
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getType() {
            return type;
        }

        public String getTileModel() {
            return tileModel;
        }

        public String getTileTexture() {
            return tileTexture;
        }

        public float getLevel() {
            return level;
        }

        public int getRotation() {
            return rotation;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<PropAttachment> getProps() {
            return props;
        }
    }

    /**
     * Names a hex by its row (y) and column (x).
     */
    public static class HexReference implements Transferable {

        private static final long serialVersionUID = 1L;

        private int row;
        private int col;

        protected HexReference() {
        }

        public HexReference(int row, int col) {
            this.row = row;
            this.col = col;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }
    }

    /**
     * A prop placed on a hex: a direction and distance from the hex centre, a rotation, a scale,
     * and the ids of its PropModel and TileTexture.
     */
    public static class PropAttachment implements Transferable {

        private static final long serialVersionUID = 1L;

        private float directionFromOriginX;
        private float directionFromOriginY;
        private float directionFromOriginZ;
        private float distanceFromOrigin;
        private float rotation;
        private float scale;
        private String modelId;
        private String textureId;

        protected PropAttachment() {
        }

        public PropAttachment(float directionFromOriginX, float directionFromOriginY, float directionFromOriginZ, float distanceFromOrigin, float rotation, float scale, String modelId, String textureId) {
            this.directionFromOriginX = directionFromOriginX;
            this.directionFromOriginY = directionFromOriginY;
            this.directionFromOriginZ = directionFromOriginZ;
            this.distanceFromOrigin = distanceFromOrigin;
            this.rotation = rotation;
            this.scale = scale;
            this.modelId = modelId;
            this.textureId = textureId;
        }

        public float getDirectionFromOriginX() {
            return directionFromOriginX;
        }

        public float getDirectionFromOriginY() {
            return directionFromOriginY;
        }

        public float getDirectionFromOriginZ() {
            return directionFromOriginZ;
        }

        public float getDistanceFromOrigin() {
            return distanceFromOrigin;
        }

        public float getRotation() {
            return rotation;
        }

        public float getScale() {
            return scale;
        }

        public String getModelId() {
            return modelId;
        }

        public String getTextureId() {
            return textureId;
        }
    }
}
