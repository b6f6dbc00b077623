/*
 * Animates a summoned unit back to its resting height, one frame at a time. Each frame moves the
 * unit from the fixed offset height along spawnDirection by a share of spawnDistance that matches
 * the elapsed fraction. The result is copied to the unit and support display locations, and camera
 * anchors are refreshed. On expiry, Y snaps to the original map height while X and Z stay as they
 * are.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

class UnitSummonRiseEvent extends FrameEngineEvent
{
	private final Vector3f originalOffsetLocation;
	private final float spawnDistance;
	private final long summonDuration;
	private final Vector3f spawnDirection;
	private final Vector3f originalMapLocation;
	private final MatchScreen.MatchScreenState.UnitState unit;
	private long timeElapsed;
	final UnitSummonAction outer;

	UnitSummonRiseEvent(
		final UnitSummonAction outer,
		final long duration,
		final MatchScreen.MatchScreenState.UnitState unit,
		final Vector3f originalOffsetLocation,
		final Vector3f spawnDirection,
		final float spawnDistance,
		final long summonDuration,
		final Vector3f originalMapLocation )
	{
		super( duration );

		this.outer = outer;
		this.unit = unit;
		this.originalOffsetLocation = originalOffsetLocation;
		this.spawnDirection = spawnDirection;
		this.spawnDistance = spawnDistance;
		this.summonDuration = summonDuration;
		this.originalMapLocation = originalMapLocation;
	}

	public void onFrame( final long timeElapsed )
	{
		// With summonDuration 1000, spawnDistance 1.25 and 500 ms elapsed, the unit is 0.625 along
		// the direction.
		this.timeElapsed +=
			timeElapsed;
		// Each frame starts from the stored offset Y rather than the current one, so movement does
		// not stack across frames. Current X and Z are kept.
		this.unit.getMapLocation(  )
			.set(
				PhotonUtils.translateInDirection(
					new Vector3f(
						this.unit.getMapLocation(  )
							.getX(  ),
						this.originalOffsetLocation.getY(  ),
						this.unit.getMapLocation(  )
							.getZ(  ) ),
					this.spawnDirection,
					this.spawnDistance *
						( (float)this.timeElapsed / this.summonDuration ) ) );

		// The display locations copy the map location, so the unit and its support are drawn where
		// the map location now points.
		this.unit.getUnitDisplayLocation(  )
			.set(
				this.unit.getMapLocation(  ) );
		this.unit.getSupportDisplayLocation(  )
			.set(
				this.unit.getMapLocation(  ) );

		// Camera anchors are refreshed each frame because the unit's position changes.
		this.outer.outer.state.updateCameraAnchors(  );

		return;
	}

	public void onExpiry(  )
	{
		// Setting the exact original Y ends the unit at its resting height, however the frame
		// times added up.
		this.unit.getMapLocation(  )
			.set(
				new Vector3f(
					this.unit.getMapLocation(  )
						.getX(  ),
					this.originalMapLocation.getY(  ),
					this.unit.getMapLocation(  )
						.getZ(  ) ) );

		this.unit.getUnitDisplayLocation(  )
			.set(
				this.unit.getMapLocation(  ) );
		this.unit.getSupportDisplayLocation(  )
			.set(
				this.unit.getMapLocation(  ) );

		this.outer.outer.state.updateCameraAnchors(  );

		return;
	}
}
