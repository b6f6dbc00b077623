/*
 * Hands the unit on a tile to another player, zeroes its remaining moves and resets its plate. It
 * may then play a tame or mind control animation before resolving the action just above the unit
 * with no callback. Any exception goes to the UI error handler.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.art.animation.AnimationSequenceInstance;

import org.lwjgl.util.vector.Vector3f;

class UnitControlAction implements Runnable
{
	final MatchScreenStateListener owner;
	
	private final int tileIndex;
	private final int playerIndex;
	
	UnitControlAction(final MatchScreenStateListener owner,final int tileIndex,final int playerIndex)
	{
		this.owner=owner;		
		this.tileIndex=tileIndex;
		this.playerIndex=playerIndex;
	}
	
	@Override
	public void run()
	{
		try {
			MatchScreen.MatchScreenState.UnitState unit=owner.state.tiles.get(tileIndex).getUnit();
			unit.setPlayerIndex(playerIndex);
			unit.setRemainingMoves(0);
			unit.resetPlateEntity();
			
			// Animations play only while no card is recorded as last played; card type 1 uses the
			// tame sequence, type 0 the mind control one, and other types none.
			if (unit.getCard().getType()==1 && owner.state.lastPlayedCard==null) {
				AnimationSequenceInstance animation=owner.state.graphicsContext.getAnimationProvider().createAnimationSequenceInstance("tame");
				// The sequence sound is played only when it is non-null and non-empty.
				if (animation.getSequence().getSound()!=null && !animation.getSequence().getSound().isEmpty()) {
					owner.state.services.getAudioService().playSound(animation.getSequence().getSound());
				}
				// Both location arguments are the unit's map location.
				animation.initialise(owner.state.graphicsContext.getEngine(),owner.state.universe,new TameLayerProvider(this),unit.getMapLocation(),unit.getMapLocation(),owner.state.graphicsRandom);
			}
            
			else if (unit.getCard().getType()==0 && owner.state.lastPlayedCard==null) {
				AnimationSequenceInstance animation=owner.state.graphicsContext.getAnimationProvider().createAnimationSequenceInstance("mind_control");
				if (animation.getSequence().getSound()!=null && !animation.getSequence().getSound().isEmpty()) {
					owner.state.services.getAudioService().playSound(animation.getSequence().getSound());
				}
				animation.initialise(owner.state.graphicsContext.getEngine(),owner.state.universe,new MindControlLayerProvider(this),unit.getMapLocation(),unit.getMapLocation(),owner.state.graphicsRandom);
			}
			
			owner.state.onGameActionResolved(true,new Vector3f(unit.getMapLocation().getX(),unit.getMapLocation().getY()+0.1f,unit.getMapLocation().getZ()),null,null);
		}
		
		catch (Exception ex) {
			owner.state.uiContext.onError(ex);
		}
	}
}
