/*
 * Animates the return half of a strike begun by DamageAction, moving the same display location
 * from the full distance back toward origin. The plate entity and camera anchors are kept in step
 * each frame. Its expiry ends the game action by clearing gameActionRunning.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class DamageReturnEvent extends FrameEngineEvent
{
	final DamageAction action;
	
	private final float distance;
	private final boolean support;
	private final MatchScreen.MatchScreenState.UnitState source;
	private final Vector3f origin;
	private final Vector3f direction;
	private float currentDistance;
	
	DamageReturnEvent(final DamageAction action,final long duration,final float distance,final boolean support,final MatchScreen.MatchScreenState.UnitState source,final Vector3f origin,final Vector3f direction)
	{
		super(duration);
		this.action=action;
		
		// Starting at the full distance makes the walk back mirror the outward step.
		currentDistance=distance;
		this.distance=distance;
		this.support=support;
		this.source=source;
		this.origin=origin;
		this.direction=direction;
	}
	
	@Override
	public void onFrame(long delta)
	{
		currentDistance-=(distance*((float) delta/200f));
		
		(support?source.getSupportDisplayLocation():source.getUnitDisplayLocation()).set(PhotonUtils.translateInDirection(origin,direction,currentDistance));
		
		source.getPlateEntity().getLocation().set(PhotonUtils.translateInDirection(source.getMapLocation(),PhotonUtils.UP_VECTOR,0.12f));
		source.getPlateEntity().recalculateMatrix();
        
		action.owner.state.updateCameraAnchors();
	}

	@Override
	public void onExpiry()
	{
		(support?source.getSupportDisplayLocation():source.getUnitDisplayLocation()).set(origin);
		
		source.resetPlateEntity();
        
		action.owner.state.updateCameraAnchors();
        
        action.owner.state.gameActionRunning=false;
	}
}
