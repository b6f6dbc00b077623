/*
 * Applies a stat bonus to one unit and records it. First it writes statIncrease game-log events
 * that snapshot the unit's stats as they stand before the change. Then it adds the amounts to the
 * bonus fields and remaining health and rebuilds the affected entities. Finally it appends
 * readable effect lines to the unit's or the support's description list. It reaches shared match
 * state through outer.outer.state.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.CardArt;

import java.util.ArrayList;

class UnitBonusCallback implements Runnable
{
	private final MatchScreen.MatchScreenState.UnitState unit;
	private final String sourceName;
	private final int damage;
	private final int health;
	private final int supportDamage;
	final UnitBonusAction outer;

	UnitBonusCallback(
		final UnitBonusAction outer,
		final int supportDamage,
		final MatchScreen.MatchScreenState.UnitState unit,
		final int damage,
		final int health,
		final String sourceName )
	{
		super(  );

		this.outer = outer;
		this.supportDamage = supportDamage;
		this.unit = unit;
		this.damage = damage;
		this.health = health;
		this.sourceName = sourceName;
	}

	public void run(  )
	{
		// A support event is logged only when a support exists and the amount is positive. The
		// snapshot damage is ceil((base + supportBonus) * factor). For example, base 3, bonus 1
		// and factor 1.5 give ceil(6.0) = 6.
		if( ( this.supportDamage > 0 ) &&
			( this.unit.getSupport(  ) != null ) )
		{
			this.outer.outer.state.events.add( MatchScreen.GameLogEvent.statIncrease(
				this.unit.getPlayerIndex(  ),
				new MatchScreen.GameLogEvent.Unit(
					this.unit.getSupport(  ),
					(int)Math.ceil(
						( this.unit.getSupportProperties(  ).getStatistics(  ).getDamage(  ) +
							this.unit.getSupportDamageBonus(  ) ) *
							this.unit.getDamageDealtFactor(  ) ),
					this.unit.getSupportDamageBonus(  ),
					this.unit.getRemainingHealth(  ),
					this.unit.getHealthBonus(  ),
					0,
					new ArrayList<Integer>( this.unit.getTraits(  ) ) ),
				this.supportDamage,
				0 ) );
		}

		// A positive damage or health amount logs one event for the unit's own card. The two
		// increases are passed as the last two arguments.
		if( ( this.damage > 0 ) ||
			( this.health > 0 ) )
		{
			this.outer.outer.state.events.add( MatchScreen.GameLogEvent.statIncrease(
				this.unit.getPlayerIndex(  ),
				new MatchScreen.GameLogEvent.Unit(
					this.unit.getCard(  ),
					(int)Math.ceil(
						( this.unit.getArmyProperties(  ).getStatistics(  ).getDamage(  ) +
							this.unit.getDamageBonus(  ) ) *
							this.unit.getDamageDealtFactor(  ) ),
					this.unit.getDamageBonus(  ),
					this.unit.getRemainingHealth(  ),
					this.unit.getHealthBonus(  ),
					0,
					new ArrayList<Integer>( this.unit.getTraits(  ) ) ),
				this.damage,
				this.health ) );
		}

		// Amounts are added whatever their sign, so negative values lower stats even though no log
		// event was written for them. The health bonus also raises remaining health by the same
		// amount.
		this.unit.setSupportDamageBonus( this.unit.getSupportDamageBonus(  ) + this.supportDamage );
		this.unit.setDamageBonus( this.unit.getDamageBonus(  ) + this.damage );
		this.unit.setHealthBonus( this.unit.getHealthBonus(  ) + this.health );
		this.unit.setRemainingHealth( this.unit.getRemainingHealth(  ) + this.health );

		// Entities are rebuilt on any nonzero change, negative ones included, so the display
		// matches the new numbers.
		if( ( this.damage != 0 ) ||
			( this.health != 0 ) )
		{
			this.unit.resetUnitEntity(  );
		}

		// The support entity is rebuilt separately, only when the support amount changed.
		if( this.supportDamage != 0 )
		{
			this.unit.resetSupportEntity(  );
		}

		// Fall back to the raw source name if no card art is found
		String displayName = this.sourceName;
		// Any failure in the art lookup leaves displayName as the raw source name, and no error is
		// reported.
		try
		{
			displayName =
				this.outer.outer.state.services.getAssetService(  ).get(
					CardArt.class,
					this.sourceName ).getName(  );
		}
		catch( final Exception e )
		{
		}

		// Description lines are written only for positive amounts. For example, damage 2 and
		// health 0 give "Name: +2 damage".
		if( ( this.damage > 0 ) &&
			( this.health > 0 ) )
		{
			this.unit.getPermanentEffectDescriptionList(  )
				.add( displayName + ": +" + this.damage + " damage and +" + this.health + " health" );
		}
		else if( this.damage > 0 )
		{
			this.unit.getPermanentEffectDescriptionList(  )
				.add( displayName + ": +" + this.damage + " damage" );
		}
		else if( this.health > 0 )
		{
			this.unit.getPermanentEffectDescriptionList(  )
				.add( displayName + ": +" + this.health + " health" );
		}

		// Support bonuses go to a separate description list from the unit's own.
		if( this.supportDamage > 0 )
		{
			this.unit.getPermanentEffectDescriptionListSupport(  )
				.add( displayName + ": +" + this.supportDamage + " damage" );
		}
	}
}
