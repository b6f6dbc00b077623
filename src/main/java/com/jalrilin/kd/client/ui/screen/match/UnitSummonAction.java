/*
 * Places a newly summoned unit and animates it rising into place. It loads the card and art, loads
 * card memory when needed and plays the art's sound. It then adds the unit to state and shifts its
 * map height by the summon offset. A UnitSummonRiseEvent is scheduled to move it back over the
 * summon duration. onGameActionResolved is called right after scheduling, so its focus point is
 * taken from the shifted location.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class UnitSummonAction implements Runnable
{
	private final int playerIndex;
	private final int tileIndex;
	private final String cardId;
	final MatchEventListener outer;

	UnitSummonAction(
		final MatchEventListener outer,
		final int playerIndex,
		final int tileIndex,
		final String cardId )
	{
		super(  );

		this.outer = outer;
		this.playerIndex = playerIndex;
		this.tileIndex = tileIndex;
		this.cardId = cardId;
	}

	public void run(  )
	{
		// The log line comes before any lookup, so the request appears even if a later step
		// throws.
		this.outer.state.uiContext.log(
			"[PROCESSING ACTION] onUnitSummoned: " +
				this.playerIndex +
				", " +
				this.tileIndex +
				", " +
				this.cardId );

		try
		{
			final Card card =
				this.outer.state.services.getAssetService(  ).get(
					Card.class,
					this.cardId );
			final CardArt art =
				this.outer.state.services.getAssetService(  ).get(
					CardArt.class,
					card.getArt(  ) );

			// Loading happens only when the graphics context uses transient card memory and this
			// card id is not already among the loaded cards. This avoids loading the same card
			// twice.
			if( this.outer.state.graphicsContext.usesTransientCardMemory(  ) &&
				!this.outer.state.graphicsContext.getTransientCardMemoryManager(  ).getLoadedCards(  ).contains( this.cardId ) )
			{
				this.outer.state.graphicsContext.getTransientCardMemoryManager(  ).load(
					card,
					art );
			}

			// Null and empty sound names both skip playback.
			if( ( art.getPlaySound(  ) != null ) &&
				!art.getPlaySound(  )
					.isEmpty(  ) )
			{
				this.outer.state.services.getAudioService(  ).playSound(
					art.getPlaySound(  ) );
			}

			// A summon offset of zero in the art means the default of -1.25. With that default,
			// the unit starts 1.25 below its resting height.
			final float offset = ( art.getSummonOffset(  ) == 0f ? -1.25f : art.getSummonOffset(  ) );
			final MatchScreen.MatchScreenState.UnitState unit =
				this.outer.state.addBaseUnit(
					card,
					this.tileIndex,
					this.playerIndex );

			// This copy is taken before the shift, so it keeps the resting position that the rise
			// event restores on expiry.
			final Vector3f originalMapLocation =
				new Vector3f(
					unit.getMapLocation(  ) );

			unit.getMapLocation(  )
				.setY(
					unit.getMapLocation(  )
						.getY(  ) +
						offset );

			// Units with trait 6 get an extra move on the turn they are summoned
			unit.setRemainingMoves( unit.getTraits(  )
				.contains( Integer.valueOf( 6 ) ) ? 3 : 2 );
			unit.resetPlateEntity(  );

			// The direction is the normalised projection vector between the resting and shifted
			// locations. spawnDistance is the absolute offset, so the animation covers the same
			// length as the shift.
			final Vector3f spawnDirection =
				PhotonUtils.normaliseVector(
					PhotonUtils.getProjectionVector(
						originalMapLocation,
						unit.getMapLocation(  ) ) );

			final float spawnDistance =
				Math.abs(
					offset );

			final Vector3f originalOffsetLocation =
				new Vector3f(
					unit.getMapLocation(  ) );

			// A duration of zero in the art means 1000. The same value serves as both the event's
			// lifetime and the divisor for its progress.
			final long summonDuration =
				art.getSummonDuration(  ) == 0 ? 1000 : art.getSummonDuration(  );
			this.outer.state.graphicsContext.getEngine(  ).addEngineEvent( new UnitSummonRiseEvent(
				this,
				summonDuration,
				unit,
				originalOffsetLocation,
				spawnDirection,
				spawnDistance,
				summonDuration,
				originalMapLocation ) );

			// The focus point is 0.1 above the unit's shifted starting location, not its resting
			// one.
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
				null,
				null );
		}
		catch( final Exception ex )
		{
			this.outer.state.uiContext.onError( ex );
		}

		return;
	}
}
