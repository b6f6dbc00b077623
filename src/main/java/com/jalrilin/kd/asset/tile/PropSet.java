package com.jalrilin.kd.asset.tile;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Props placed together on a tile of one type. Castle tiles take the set "castle_" followed by the
 * owner's faction name in lower case.
 */
public class PropSet implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private int tileType;
    private List<PropPlacement> props;

    /**
     * Leaves props null, since only the public constructor creates the list.
     */
    protected PropSet() {
    }

    public PropSet(String id, int tileType) {
        this.id = id;
        this.tileType = tileType;

        this.props = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }

    public int getTileType() {
        return tileType;
    }

    /**
     * Returns the live list, not a copy. Placements are added through it.
     */
    public List<PropPlacement> getProps() {
        return props;
    }

    /**
     * One PropModel id placed at a direction and distance from the tile centre, raised by yOffset,
     * turned by rotation relative to the tile and scaled.
     */
    public static class PropPlacement implements Transferable {

        private static final long serialVersionUID = 1L;

        private String prop;
        private float scale;
        private float directionFromOriginX;
        private float directionFromOriginY;
        private float directionFromOriginZ;
        private float distanceFromOrigin;
        private float yOffset;
        private float rotation;

        protected PropPlacement() {
        }

        public PropPlacement(String prop, float scale, float directionFromOriginX, float directionFromOriginY, float directionFromOriginZ, float distanceFromOrigin, float yOffset, float rotation) {
            this.prop = prop;
            this.scale = scale;
            this.directionFromOriginX = directionFromOriginX;
            this.directionFromOriginY = directionFromOriginY;
            this.directionFromOriginZ = directionFromOriginZ;
            this.distanceFromOrigin = distanceFromOrigin;
            this.yOffset = yOffset;
            this.rotation = rotation;
        }

        public String getProp() {
            return prop;
        }

        public float getScale() {
            return scale;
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

        public float getYOffset() {
            return yOffset;
        }

        public float getRotation() {
            return rotation;
        }
    }
}
