/*
 * Last step of an upgrade. It asks whichever unit is on the stored tile, at run time, to upgrade
 * to the stored card.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;

class UnitUpgradeCallback implements Runnable
{
	private final MatchScreen.MatchScreenState.MapTileState tile;
	private final Card card;
	final UnitUpgradeAction outer;

	UnitUpgradeCallback(
		final UnitUpgradeAction outer,
		final MatchScreen.MatchScreenState.MapTileState tile,
		final Card card )
	{
		super(  );

		this.outer = outer;
		this.tile = tile;
		this.card = card;
	}

	public void run(  )
	{
		// The unit is fetched from the tile at run time, not when the callback was built.
		this.tile.getUnit(  )
			.onUpgrade( this.card );

		return;
	}
}
