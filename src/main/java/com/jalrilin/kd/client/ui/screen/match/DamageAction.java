/*
 * Animates the outward half of a strike. Each frame it pushes the attacker's unit or support
 * display location further from origin along direction, keeps the plate entity raised above its
 * map location and refreshes camera anchors. On expiry it applies the damage to the target and
 * queues a DamageReturnEvent that slides the figure back.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class DamageAction extends FrameEngineEvent
{
	final MatchScreenStateListener owner;

	private final int damage;
	private final boolean support;
	private final float distance;
	private final MatchScreen.MatchScreenState.UnitState source;
	private final Vector3f origin;
	private final Vector3f direction;
	private final MatchScreen.MatchScreenState.UnitState unit;
	private float currentDistance;

	DamageAction(
		final MatchScreenStateListener owner,
		final long duration,
		final float distance,
		final boolean support,
		final MatchScreen.MatchScreenState.UnitState source,
		final Vector3f origin,
		final Vector3f direction,
		final int damage,
		final MatchScreen.MatchScreenState.UnitState unit)
	{
		super(duration);

		this.owner=owner;
		this.distance=distance;
		this.support=support;
		this.source=source;
		this.origin=origin;
		this.direction=direction;
		this.damage=damage;
		this.unit=unit;
	}

	@Override
	public void onFrame(long delta)
	{
		// The step is distance * delta / 200, so 200 ms of frames covers the full distance; e.g. a
		// distance of 0.5 and a delta of 50 adds 0.125.
		currentDistance+=(distance*((float) delta/200f));
		
		(support?source.getSupportDisplayLocation():source.getUnitDisplayLocation()).set(PhotonUtils.translateInDirection(origin,direction,currentDistance));
		
		source.getPlateEntity().getLocation().set(PhotonUtils.translateInDirection(source.getMapLocation(),PhotonUtils.UP_VECTOR,0.12f));
		source.getPlateEntity().recalculateMatrix();
        
		owner.state.updateCameraAnchors();
	}

	@Override
	public void onExpiry()
	{
		// A negative damage value means the strike deals no damage
		if (damage>=0) {
			unit.onDamage(damage);
		}

		// Damage lands before the return starts, at the furthest point of the strike, and the
		// return always lasts 200 ms.
		owner.state.graphicsContext.getEngine().addEngineEvent(new DamageReturnEvent(
			this,
			200l,
			distance,
			support,
			source,
			origin,
			direction));
	}
}
