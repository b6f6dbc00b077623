package com.jalrilin.kd.server.bot.ai;

import com.jalrilin.kd.server.match.MatchActions;

/**
 * Represents an action that moves a unit from its current tile to a destination tile
 */
public class BotAIMoveUnitAction implements BotAIAction {
    
    /**
     * The index of the tile that the unit is moving from
     */
    private int unitTileIndex;
    
    /**
     * The index of the tile that the unit is moving to
     */
    private int destinationTileIndex;
    
    /**
     * Constructs a new MoveUnitAction that will move a unit from the specified tile to the destination tile index
     * @param unitTileIndex The index of the tile that the unit is moving from
     * @param destinationTileIndex The index of the tile that the unit is moving to
     */
    public BotAIMoveUnitAction(final int unitTileIndex, final int destinationTileIndex) {
        // Both indices are stored as given, with no range check, so an invalid pair is not
        // rejected when the action is built.
        this.unitTileIndex = unitTileIndex;
        this.destinationTileIndex = destinationTileIndex;
    }
    
    /**
     * Processes the action of moving a unit on the tiles from the unit's current tile to the destination tile
     * @param actions The interface allowing access into certain match functions from the AI
     * @throws Exception An exception is thrown if an exception occurs processing the action
     */
    @Override
    public void process(MatchActions actions) throws Exception {
        // The unit is identified by the tile it stands on, not by a reference to it. The action
        // therefore assumes the board has not changed between creating and processing it.
        actions.moveUnit(unitTileIndex, destinationTileIndex);
    }
    
}
