/*
 * Starts upgrading the unit on tileIndex to the card newCardId. It loads the card and its art, and
 * plays the art's sound when one is named. It then calls onGameActionResolved with a point 0.1
 * above the unit and a UnitUpgradeCallback holding the tile and the new card. A failed asset
 * lookup stops before the sound and resolution and is reported through onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;

import org.lwjgl.util.vector.Vector3f;

class UnitUpgradeAction implements Runnable
{
	private final int tileIndex;
	private final String newCardId;
	final MatchEventListener outer;

	UnitUpgradeAction(
		final MatchEventListener outer,
		final String newCardId,
		final int tileIndex )
	{
		super(  );

		this.outer = outer;
		this.newCardId = newCardId;
		this.tileIndex = tileIndex;
	}

	public void run(  )
	{
		try
		{
			final Card card =
				this.outer.state.services.getAssetService(  ).get(
					Card.class,
					this.newCardId );
			final CardArt art =
				this.outer.state.services.getAssetService(  ).get(
					CardArt.class,
					card.getArt(  ) );

			// Unlike summoning, no transient card memory load is done before the sound and
			// resolution.
			if( ( art.getPlaySound(  ) != null ) &&
				!art.getPlaySound(  )
					.isEmpty(  ) )
			{
				this.outer.state.services.getAudioService(  ).playSound(
					art.getPlaySound(  ) );
			}

			// The tile, not its unit, is handed to the callback, so the unit is read again when
			// the callback runs.
			final MatchScreen.MatchScreenState.MapTileState tile =
				this.outer.state.tiles.get( this.tileIndex );
			// The upgrade happens inside the UnitUpgradeCallback passed here, not in this method.
			this.outer.state.onGameActionResolved(
				true,
				new Vector3f(
					tile.getUnit(  )
						.getMapLocation(  )
						.getX(  ),
					tile.getUnit(  )
						.getMapLocation(  )
						.getY(  ) +
						0.1f,
					tile.getUnit(  )
						.getMapLocation(  )
						.getZ(  ) ),
				null,
				new UnitUpgradeCallback(
					this,
					tile,
					card ) );
		}
		catch( final Exception ex )
		{
			this.outer.state.uiContext.onError( ex );
		}

		return;
	}
}
