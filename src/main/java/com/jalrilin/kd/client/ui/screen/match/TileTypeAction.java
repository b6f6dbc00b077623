/*
 * Changes a tile's type, then reports the action resolved just above the tile entity, passing a
 * ReleaseGameAction to clear gameActionRunning afterwards.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.MapTileState;

import org.lwjgl.util.vector.Vector3f;

class TileTypeAction implements Runnable {

	private final MatchScreenState matchState;
	private final int tileIndex;
	private final int tileType;

	TileTypeAction(MatchScreenState matchState, int tileIndex, int tileType) {
		this.matchState = matchState;
		this.tileIndex = tileIndex;
		this.tileType = tileType;
	}

	@Override
	public void run() {
		MapTileState mapTile = matchState.tiles.get(tileIndex);
		mapTile.setTileType(tileType);
		// The type is set before the try block, so it stays changed even when the resolution call
		// throws and the error is reported.
		try {
			matchState.onGameActionResolved(true, new Vector3f(mapTile.tileEntity.getLocation().getX(), mapTile.tileEntity.getLocation().getY() + 0.1f,
					mapTile.tileEntity.getLocation().getZ()), null, new ReleaseGameAction(matchState));
		} catch (Exception exception) {
			matchState.uiContext.onError(exception);
		}
	}

}
