package com.jalrilin.kd.server.bot.match;

import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.pathfinder.PathCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the state of a tile on a map in a bot match
 */
public class TileState implements PathCell {
    
    /**
     * A boolean flag indicating if this tile is WEBBED
     */
    private boolean webbed;
    
    /**
     * A boolean flag indicating if this tile has been enchanted by any player
     */
    private boolean enchanted;
    
    /**
     * The type of this tile
     */
    private int tileType;
    
    /**
     * A boolean flag indicating if this tile is on fire
     */
    private boolean wildfire;
    
    /**
     * A boolean flag indicating if this tile is activated by a LEYSTONE
     */
    private boolean leystoneActivated;
    
    /**
     * The amount of gold this tile produces to the player that owns it
     */
    private int gold;
    
    /**
     * The hex that represents this tile in space
     */
    private Map.Hex hex;
    
    /**
     * The index of this tile on the map
     */
    private int tileIndex;
    
    /**
     * A list of tiles that are adjacent to this tile
     */
    private List<TileState> adjacentTiles;
    
    /**
     * The unit that occupies this tile in the match
     */
    private UnitState unit;
    
    /**
     * The index of the player that owns this tile
     */
    private int owner;
    
    /**
     * Constructs a new TileState that maintains state for a tile for a bot match
     * @param hex The hex that represents this tile in space
     * @param tileIndex The index of this tile on the map
     */
    public TileState(final Map.Hex hex, final int tileIndex) {
        // hex must not be null, because its type is read below.
        this.hex = hex;
        this.tileIndex = tileIndex;
        // tileType is copied from the hex. Later changes, such as wildfire turning type 1 into
        // type 0, therefore never modify the hex itself.
        tileType = hex.getType();
        adjacentTiles = new ArrayList<>();
        // -1 is the value used for a tile with no owning player. Gold, unit and the status flags
        // keep their Java defaults of 0, null and false.
        owner = -1;
    }

    /**
     * Gets the index of this tile on the map
     * @return The index of this tile on the map
     */
    public int getTileIndex() {
        return tileIndex;
    }

    /**
     * Gets the hex that represents this tile in space
     * @return The hex that represents this tile in space
     */
    public Map.Hex getHex() {
        return hex;
    }

    /**
     * Gets the type of this tile
     * @return The type of this tile
     */
    public int getTileType() {
        return tileType;
    }
    
    /**
     * Sets the type of this tile
     * @param tileType The type of this tile
     */
    public void setTileType(int tileType) {
        this.tileType = tileType;
    }

    /**
     * Gets the unit that occupies this tile in the match
     * @return The unit that occupies this tile in the match
     */
    public UnitState getUnit() {
        return unit;
    }
    
    /**
     * Sets the unit that occupies this tile in the match
     * @param unit The unit that occupies this tile in the match
     */
    public void setUnit(UnitState unit) {
        // This does not clear the unit from any tile it previously occupied, so moving a unit
        // needs that old tile set to null separately.
        this.unit = unit;
        if(unit != null) {
            // Keeps the unit's tile index in step with the tile that holds it. Passing null
            // empties this tile but leaves the former unit's tile index unchanged.
            unit.setTileIndex(tileIndex);
        }
    }

    /**
     * Gets the index of the player that owns this tile
     * @return The index of the player that owns this tile
     */
    public int getOwner() {
        return owner;
    }
    
    /**
     * Sets the index of the player that owns this tile
     * @param owner The index of the player that owns this tile
     */
    public void setOwner(int owner) {
        this.owner = owner;
    }

    /**
     * Gets a list of direct neighbour tiles to this tile
     * @return A list of direct neighbour tiles to this tile
     */
    public List<TileState> getAdjacentTiles() {
        // This returns the live list, so changes made by callers alter this tile's neighbours
        // directly.
        return adjacentTiles;
    }
    
    /**
     * Adds an adjacent tile to this tile
     * @param adjacentTile The tile that is adjacent to this one to add to the list of adjacent tiles for this tile
     */
    protected void addAdjacentTile(TileState adjacentTile) {
        // Null neighbours are skipped, so the list holds only real tiles. Duplicates are not
        // filtered, and adjacency is one-way unless the other tile also adds this one.
        if(adjacentTile != null) {
            adjacentTiles.add(adjacentTile);
        }
    }

    /**
     * Gets the amount of gold this tile produces to the player that owns it
     * @return The amount of gold this tile produces to the player that owns it
     */
    public int getGold() {
        return gold;
    }

    /**
     * Sets the amount of gold this tile produces to the player that owns it
     * @param gold The amount of gold this tile produces to the player that owns it
     */
    public void setGold(int gold) {
        this.gold = gold;
    }
    
    /**
     * Determines if this tile has been enchanted by either player
     * @return True if this tile is enchanted, false if not
     */
    public boolean isEnchanted() {
        return enchanted;
    }
    
    /**
     * Sets the flag indicating if this tile has been enchanted by either player
     * @param enchanted True if this tile is enchanted or not
     */
    protected void setEnchanted(boolean enchanted) {
        this.enchanted = enchanted;
    }
    
    /**
     * Determines if this tile is ablaze or not
     * @return True if this tile is on fire, false if this tile is not on fire
     */
    public boolean isWildfire() {
        return wildfire;
    }
    
    /**
     * Notifies this tile that wildfire has affected it; only tiles of type 1 catch fire
     */
    protected void onWildfire() {
        // Only type 1 tiles can catch fire; a call on any other type has no effect.
        if(tileType == 1) {
            wildfire = true;
        }
    }
    
    /**
     * Notifies this tile that the wildfire affecting this tile is out
     */
    protected void onWildfireExtinguished() {
        wildfire = false;
    }
    
    /**
     * Notifies the tile that it has been consumed completely by wildfire; a type 1 tile becomes type 0
     */
    protected void onWildfireConsumed() {
        // The fire flag is cleared on any tile, but only a type 1 tile is converted to type 0. A
        // tile whose type changed while burning keeps its new type.
        wildfire = false;
        if(tileType == 1) {
            tileType = 0;
        }
    }

    /**
     * Determines if this tile is covered in web or not
     * @return True if this tile is covered in web, false if this tile is not covered in web
     */
    public boolean isWebbed() {
        return webbed;
    }
    
    /**
     * Sets the flag indicating if this tile is covered in web or not
     * @param webbed True if this tile is covered in web, false if this tile is not covered in web
     */
    protected void setWebbed(boolean webbed) {
        this.webbed = webbed;
    }

    /**
     * Determines if this tile is activated by a LEYSTONE or not
     * @return True if this tile is activated by a LEYSTONE, false if not
     */
    public boolean isLeystoneActivated() {
        return leystoneActivated;
    }
    
    /**
     * Sets the flag indicating if this tile is activated by a LEYSTONE or not
     * @param leystoneActivated True if this tile is activated by a LEYSTONE, false if not
     */
    protected void setLeystoneActivated(boolean leystoneActivated) {
        this.leystoneActivated = leystoneActivated;
    }
    
}
