/*
 * Looks up the unit on tileIndex and passes a focus point to onGameActionResolved. No unit is
 * passed as the third argument. The fourth is a UnitBonusCallback carrying the three amounts and
 * the source name. Nothing on the unit is changed in this class. Exceptions, such as from an
 * out-of-range tile index, are reported through uiContext.onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import org.lwjgl.util.vector.Vector3f;

/**
 * Resolves a buff on the unit at tileIndex, focusing 0.1 above the unit. The stat changes run
 * later in UnitBonusCallback.
 */
class UnitBonusAction implements Runnable
{
	/**
	 * The amounts are handed on unchanged. Note that the constructor takes supportDamage before
	 * damage and health.
	 */
	private final int tileIndex;
	private final String sourceName;
	private final int damage;
	private final int health;
	private final int supportDamage;
	final MatchEventListener outer;

	UnitBonusAction(
		final MatchEventListener outer,
		final int tileIndex,
		final int supportDamage,
		final int damage,
		final int health,
		final String sourceName )
	{
		super(  );

		this.outer = outer;
		this.tileIndex = tileIndex;
		this.supportDamage = supportDamage;
		this.damage = damage;
		this.health = health;
		this.sourceName = sourceName;
	}

	public void run(  )
	{
		try
		{
			final MatchScreen.MatchScreenState.UnitState unit =
				this.outer.state.tiles.get( this.tileIndex ).getUnit(  );

			// The unit object, not the tile, goes into the callback, so the bonus applies to this
			// unit even if the tile changes before the callback runs.
			this.outer.state.onGameActionResolved(
				true,
				new Vector3f(
					unit.getMapLocation(  ).getX(  ),
					unit.getMapLocation(  ).getY(  ) + 0.1f,
					unit.getMapLocation(  ).getZ(  ) ),
				null,
				new UnitBonusCallback(
					this,
					this.supportDamage,
					unit,
					this.damage,
					this.health,
					this.sourceName ) );
		}
		catch( final Exception e )
		{
			this.outer.state.uiContext.onError( e );
		}

		return;
	}
}
