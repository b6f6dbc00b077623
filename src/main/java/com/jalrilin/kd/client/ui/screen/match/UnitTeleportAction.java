/*
 * Logs the request, then looks up both tiles and takes the unit on the source tile. Unlike the
 * bonus and upgrade actions, it passes that unit itself as the third argument to
 * onGameActionResolved. The tiles, not their indices, go to the callback. Exceptions, such as from
 * an out-of-range index or a null unit, are reported through uiContext.onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import org.lwjgl.util.vector.Vector3f;

/**
 * First teleport stage. It focuses on the unit at the source tile and hands the move to the
 * UnitTeleportCallback.
 */
class UnitTeleportAction implements Runnable
{
	private final int sourceTileIndex;
	private final int destinationTileIndex;
	final MatchEventListener outer;

	UnitTeleportAction(
		final MatchEventListener outer,
		final int sourceTileIndex,
		final int destinationTileIndex )
	{
		super(  );

		this.outer = outer;
		this.sourceTileIndex = sourceTileIndex;
		this.destinationTileIndex = destinationTileIndex;
	}

	public void run(  )
	{
		// The message is logged before any lookup, so it appears even when the lookup fails.
		this.outer.state.uiContext.log(
			"[PROCESSING ACTION] onUnitTeleported: " +
				this.sourceTileIndex +
				", " +
				this.destinationTileIndex );

		try
		{
			// Both tiles are read here, before any move, so the callback works with the same tile
			// objects.
			final MatchScreen.MatchScreenState.MapTileState sourceTile =
				this.outer.state.tiles.get( this.sourceTileIndex );
			final MatchScreen.MatchScreenState.MapTileState destinationTile =
				this.outer.state.tiles.get( this.destinationTileIndex );

			final MatchScreen.MatchScreenState.UnitState unit = sourceTile.getUnit(  );

			this.outer.state.onGameActionResolved(
				true,
				new Vector3f(
					unit.getMapLocation(  )
						.getX(  ),
					unit.getMapLocation(  )
						.getY(  ) +
						0.1f,
					unit.getMapLocation(  )
						.getZ(  ) ),
				unit,
				new UnitTeleportCallback(
					this,
					sourceTile,
					destinationTile ) );
		}
		catch( final Exception e )
		{
			this.outer.state.uiContext.onError( e );
		}

		return;
	}
}
