/*
 * Second step of a teleport. It marks a game action as running and animates the unit's move from
 * the source tile to the destination tile. It then resolves the action with a focus 0.1 above the
 * destination tile entity and no further callback. A failure while resolving is logged with its
 * stack trace and also passed to onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.infinity.Utils;

import org.lwjgl.util.vector.Vector3f;

class UnitTeleportCallback implements Runnable
{
	private final MatchScreen.MatchScreenState.MapTileState sourceTile;
	private final MatchScreen.MatchScreenState.MapTileState destinationTile;
	final UnitTeleportAction outer;

	UnitTeleportCallback(
		final UnitTeleportAction outer,
		final MatchScreen.MatchScreenState.MapTileState sourceTile,
		final MatchScreen.MatchScreenState.MapTileState destinationTile )
	{
		super(  );

		this.outer = outer;
		this.sourceTile = sourceTile;
		this.destinationTile = destinationTile;
	}

	public void run(  )
	{
		// The flag is set to true before the move animation starts.
		this.outer.outer.state.gameActionRunning = true;
		// The arguments -1, null, false, false and 0L are passed as they stand. The move is driven
		// only by the two tiles.
		this.outer.outer.state.animateUnitMove(
			-1,
			this.sourceTile,
			this.destinationTile,
			null,
			false,
			false,
			0L );

		// Only the resolve step is guarded. An exception from animateUnitMove leaves run without
		// reaching onError.
		try
		{
			this.outer.outer.state.onGameActionResolved(
				true,
				new Vector3f(
					this.destinationTile.tileEntity.getLocation(  )
						.getX(  ),
					this.destinationTile.tileEntity.getLocation(  )
						.getY(  ) +
						0.1f,
					this.destinationTile.tileEntity.getLocation(  )
						.getZ(  ) ),
				null,
				null );
		}
		catch( final Exception e )
		{
			this.outer.outer.state.uiContext.log( Utils.printThrowable( e ) );
			this.outer.outer.state.uiContext.onError( e );
		}

		return;
	}
}
