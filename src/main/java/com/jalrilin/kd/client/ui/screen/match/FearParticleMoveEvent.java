/*
 * Moves a shared effect-origin vector along a straight line, once per frame, from source toward
 * direction. The distance covered grows in proportion to the elapsed time divided by time. The
 * vector is changed in place, so any holder of effectOrigin sees each new position. On expiry, a
 * wrapped engine event is removed from the engine and its own expiry is run.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class FearParticleMoveEvent extends FrameEngineEvent
{
	private final Vector3f effectOrigin;
	private final float distance;
	private final Vector3f source;
	private final Vector3f direction;
	private final long time;
	private final FrameEngineEvent event;
	long totalElapsed;
	final UnitFearedAction outer;

	FearParticleMoveEvent(
		final UnitFearedAction outer,
		final long duration,
		final Vector3f effectOrigin,
		final Vector3f source,
		final Vector3f direction,
		final float distance,
		final long time,
		final FrameEngineEvent event )
	{
		super( duration );

		this.totalElapsed = 0;
		this.outer = outer;
		this.effectOrigin = effectOrigin;
		this.source = source;
		this.direction = direction;
		this.distance = distance;
		this.time = time;
		this.event = event;
	}

	public void onFrame( final long elapsed )
	{
		// The offset is distance * (totalElapsed / time). For example, distance 2, time 500 and
		// totalElapsed 250 place the point 1 unit along direction from source.
		this.totalElapsed += elapsed;
		this.effectOrigin.set(
			PhotonUtils.translateInDirection(
				this.source,
				this.direction,
				this.distance * ( (float)this.totalElapsed / this.time ) ) );

		return;
	}

	public void onExpiry(  )
	{
		// The wrapped event is taken out of the engine first, and only then is its onExpiry
		// invoked directly from here.
		this.outer.matchState.graphicsContext.getEngine(  ).removeEngineEvent(
			this.event );
		this.event.onExpiry(  );

		return;
	}
}
