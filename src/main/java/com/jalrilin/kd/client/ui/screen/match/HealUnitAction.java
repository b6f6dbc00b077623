/*
 * Heals the unit on a tile. It logs a unitHealed event, then resolves the action 0.1 above the
 * unit's map location with a HealUnitCallback that applies the heal. Any exception, such as a tile
 * with no unit, goes to the UI error handler.
 */
package com.jalrilin.kd.client.ui.screen.match;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector3f;

class HealUnitAction implements Runnable
{
	final MatchScreenStateListener owner;
	
	private final int tileIndex;
	private final int amount;
	
	HealUnitAction(final MatchScreenStateListener owner,final int tileIndex,final int amount)
	{
		this.owner=owner;
		this.tileIndex=tileIndex;
		this.amount=amount;
	}
	
	@Override
	public void run()
	{
		try {
			MatchScreen.MatchScreenState.UnitState unit=owner.state.tiles.get(tileIndex).getUnit();
			
			// Figures are read before the heal, which happens only when the callback runs; the
			// damage shown uses the same ceil formula as castle attacks.
			owner.state.events.add(MatchScreen.GameLogEvent.unitHealed(unit.getPlayerIndex(),new MatchScreen.GameLogEvent.Unit(unit.getCard(),(int) Math.ceil((unit.getArmyProperties().getStatistics().getDamage()+unit.getDamageBonus())*unit.getDamageDealtFactor()),unit.getDamageBonus(),unit.getRemainingHealth(),unit.getHealthBonus(),amount,new ArrayList<>(unit.getTraits()))));
			
			owner.state.onGameActionResolved(true,new Vector3f(unit.getMapLocation().getX(),unit.getMapLocation().getY()+0.1f,unit.getMapLocation().getZ()),null,new HealUnitCallback(this,unit,amount));
		}
		
		catch (Exception ex) {
			owner.state.uiContext.onError(ex);
		}
	}
}
