package com.jalrilin.photon.particle;

/**
 * Provides a definition for some part of a morph of a particle in a
 * particle effect.
 *
 */
public class Morph
{
	/**
	 * Translate the particle towards the positive X axis.
	 */
	public static final int TRANSLATE_X = 0;

	/**
	 * Translate the particle towards the positive Y axis.
	 */
	public static final int TRANSLATE_Y = 1;

	/**
	 * Translate the particle towards the positive Z axis.
	 */
	public static final int TRANSLATE_Z = 2;

	/**
	 * Scale the particle.
	 */
	public static final int SCALE = 3;

	/**
	 * Translate the particle towards the particle effect origin.
	 */
	public static final int TRANSLATE_TOWARDS_ORIGIN = 4;

	/**
	 * Translate the particle around the particle effect origin.
	 */
	public static final int TRANSLATE_AROUND_ORIGIN = 5;

	/**
	 * Increase the translucency of the particle.
	 */
	public static final int INCREASE_TRANSLUCENCY = 6;

	/**
	 * Translate the particle in context effect direction.
	 */
	public static final int TRANSLATE_DYNAMIC = 7;

	/**
	 * The type is one of the constants above. MorphState has no default case, so any other value
	 * changes nothing.
	 */
	private int type;
	/**
	 * The change per frame is speed times elapsed time. For TRANSLATE_AROUND_ORIGIN this change is
	 * an angle in radians.
	 */
	private float speed;
	/**
	 * Acceleration is relative to speed: each frame, speed is multiplied by (1 + acceleration *
	 * elapsed). A speed of zero therefore stays zero.
	 */
	private float acceleration;

	/**
	 * Creates a new Morph instance.
	 *
	 * @param type Specifies the type of the morph.
	 * @param speed Specifies the speed of the morph.
	 * @param acceleration Specifies the acceleration of the morph.
	 */
	public Morph(int type,float speed,float acceleration)
	{
		this.type = type;
		this.speed = speed;
		this.acceleration = acceleration;
	}

	/**
	 * Gets the type of the morph.
	 *
	 * @return The type of the morph.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Gets the speed of the morph.
	 *
	 * @return The speed of the morph.
	 */
	public float getSpeed()
	{
		return speed;
	}

	/**
	 * Gets the acceleration of the morph.
	 *
	 * @return The acceleration of the morph.
	 */
	public float getAcceleration()
	{
		return acceleration;
	}

}
