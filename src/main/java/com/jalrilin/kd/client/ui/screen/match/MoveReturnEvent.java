/*
 * Walks a unit's display location back from the full distance to origin over frames for the
 * ProjectileDamageEvent it belongs to, keeping the plate entity raised and the camera anchors
 * updated. On expiry it snaps to origin, resets the plate and clears gameActionRunning on that
 * event's outer state.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class MoveReturnEvent extends FrameEngineEvent
{
	final ProjectileDamageEvent action;
	
	private final float distance;
	private final MatchScreen.MatchScreenState.UnitState source;
	private final Vector3f origin;
	private final Vector3f direction;
	private float currentDistance;
	
	MoveReturnEvent(final ProjectileDamageEvent action,final long duration,final float distance,final MatchScreen.MatchScreenState.UnitState source,final Vector3f origin,final Vector3f direction)
	{
		super(duration);
		this.action=action;
		
		currentDistance=distance;
		this.distance=distance;
		
		this.source=source;
		this.origin=origin;
		this.direction=direction;
	}
	
	@Override
	public void onFrame(long delta)
	{
		// Each frame removes distance * delta / 200, so about 200 ms of frames brings it to
		// origin. Only the unit display location moves, never a support location.
		currentDistance-=(distance*((float) delta/200f));
		
		source.getUnitDisplayLocation().set(PhotonUtils.translateInDirection(origin,direction,currentDistance));

		source.getPlateEntity().getLocation().set(PhotonUtils.translateInDirection(source.getMapLocation(),PhotonUtils.UP_VECTOR,0.12f));
		source.getPlateEntity().recalculateMatrix();
		
		action.outer.state.updateCameraAnchors();
	}
    
	@Override
	public void onExpiry()
	{
		source.getUnitDisplayLocation().set(origin);
		
		source.resetPlateEntity();
		
		action.outer.state.updateCameraAnchors();
	
		action.outer.state.gameActionRunning=false;
	}
}
