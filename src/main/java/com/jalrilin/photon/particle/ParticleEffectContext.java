/*
 * Carries the per-effect values that ParticleEffect and SpawnLocation read while spawning and
 * morphing particles: origin, direction, random source and two scale factors.
 */
package com.jalrilin.photon.particle;

import java.util.Random;

import org.lwjgl.util.vector.Vector3f;

public class ParticleEffectContext
{
	private Vector3f effectOrigin;
	private Vector3f effectDirection;
	private Random random;
	private float particleScale;
	private float morphScale;

	/**
	 * Sets no direction and both scales to 1.0. The direction is read only by TRANSLATE_DYNAMIC
	 * morphs, which need the five-argument form.
	 */
	public ParticleEffectContext(Vector3f effectOrigin,Random random)
	{
		this(effectOrigin,null,random,1.0f,1.0f);
	}

	public ParticleEffectContext(Vector3f effectOrigin,Vector3f effectDirection,Random random,float particleScale,float morphScale)
	{
		this.effectOrigin = effectOrigin;
		this.effectDirection = effectDirection;
		this.random = random;
		this.particleScale = particleScale;
		this.morphScale = morphScale;
	}

	public Vector3f getEffectOrigin()
	{
		return effectOrigin;
	}

	public Vector3f getEffectDirection()
	{
		return effectDirection;
	}

	public Random getRandom()
	{
		return random;
	}

	public float getParticleScale()
	{
		return particleScale;
	}

	public float getMorphScale()
	{
		return morphScale;
	}

}
