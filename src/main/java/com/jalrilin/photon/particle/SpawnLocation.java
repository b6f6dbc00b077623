package com.jalrilin.photon.particle;

import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

/**
 * Provides a random spawn location within the XZ plane within
 * a circular radius.
 *
 */
public class SpawnLocation
{
	/**
	 * Specifies that the forward direction is the positive X axis.
	 */
	public static final int FORWARD_X = 0;

	/**
	 * Specifies that the forward direction is the positive Y axis.
	 */
	public static final int FORWARD_Y = 1;

	/**
	 * Specifies that the forward direction is the positive Z axis.
	 */
	public static final int FORWARD_Z = 2;

	/**
	 * The radius is drawn uniformly from minRadius up to maxRadius, then multiplied by the morph
	 * scale. When the two are equal, no random number is used for the radius.
	 */
	private float minRadius;
	private float maxRadius;
	/**
	 * The Y offset is added after scaling, so the morph scale does not affect it.
	 */
	private float yOffset;
	private int forwardDirection;

	/**
	 * Creates a new SpawnLocation instance with the forward direction
	 * set to the positive Y axis.
	 *
	 * @param minRadius Specifies the minimum radius of the spawn circle.
	 * @param maxRadius Specifies the maximum radius of the spawn circle.
	 * @param yOffset Specifies the Y offset from the origin of the effect.
	 */
	public SpawnLocation(float minRadius,float maxRadius,float yOffset)
	{
		this(minRadius,maxRadius,yOffset,FORWARD_Y);
	}

	/**
	 * Creates a new SpawnLocation instance.
	 *
	 * @param minRadius Specifies the minimum radius of the spawn circle.
	 * @param maxRadius Specifies the maximum radius of the spawn circle.
	 * @param yOffset Specifies the Y offset from the origin of the effect.
	 * @param forwardDirection Specifies the forward direction of the effect. Can
	 * be one of the predefined constants SpawnLocation.FORWARD_X,
	 * SpawnLocation.FORWARD_Y or SpawnLocation.FORWARD_Z.
	 */
	public SpawnLocation(float minRadius,float maxRadius,float yOffset,int forwardDirection)
	{
		this.minRadius = minRadius;
		this.maxRadius = maxRadius;
		this.yOffset = yOffset;
		this.forwardDirection = forwardDirection;
	}

	/**
	 * Creates a random spawn location.
	 *
	 * @param effectContext Specifies the effect context in use.
	 *
	 * @return A random spawn location.
	 */
	public Vector3f createSpawnLocation(ParticleEffectContext effectContext)
	{
		// Get a random radius in the range
		float radius = minRadius != maxRadius ?
				(effectContext.getRandom().nextFloat() * (maxRadius - minRadius)) + minRadius :
				minRadius;

		// Scale radius by morph scale
		radius *= effectContext.getMorphScale();

		// Create forward direction
		Vector3f forwardDirection;
		// The angle is uniform in [0, 2π), where 6.2831855f is 2π as a float. A forwardDirection
		// outside the three constants falls to getForwardDirection.
		switch(this.forwardDirection)
		{
			case FORWARD_X :
			{
				forwardDirection = PhotonUtils.getForwardDirectionX(effectContext.getRandom().nextFloat() * 6.2831855f);
				break;
			}
			case FORWARD_Y :
			{
				forwardDirection = PhotonUtils.getForwardDirectionY(effectContext.getRandom().nextFloat() * 6.2831855f);
				break;
			}
			case FORWARD_Z :
			{
				forwardDirection = PhotonUtils.getForwardDirectionZ(effectContext.getRandom().nextFloat() * 6.2831855f);
				break;
			}
			default :
			{
				forwardDirection = PhotonUtils.getForwardDirection(effectContext.getRandom().nextFloat() * 6.2831855f);
				break;
			}
		}

		// Translate from origin in a random direction
		Vector3f location = PhotonUtils.translateInDirection(effectContext.getEffectOrigin(),forwardDirection,radius);

		// Apply Y offset
		location.setY(location.getY() + yOffset);

		return location;
	}

}
