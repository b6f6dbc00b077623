package com.jalrilin.photon.particle;

import com.jalrilin.photon.texture.TextureAnimation;

import java.util.List;

/**
 * Provides the definition of a particle for use in a particle effect.
 *
 */
public class Particle
{
	/**
	 * The list must not be empty, and each animation must have at least one texture. A random
	 * index is drawn from each with Random.nextInt, which throws when the bound is zero.
	 */
	private List<TextureAnimation> animationCandidates;
	/**
	 * The size is multiplied by the context's particle scale when the sprite is created.
	 */
	private float size;
	private float translucency;
	/**
	 * This sets the length of the particle's own engine event. With fadeOut, that event can
	 * outlive the effect.
	 */
	private long lifespan;
	/**
	 * The morph sequence is shared by every particle spawned from this definition.
	 */
	private MorphSequence morphSequence;

	/**
	 * Creates a new Particle instance.
	 *
	 * @param animationCandidates Specifies the animation candidates to
	 * use for the particle.
	 * @param size Specifies the size of the particle.
	 * @param translucency Specifies the translucency of the particle.
	 * @param lifespan Specifies the lifespan of the particle (in milliseconds).
	 * @param morphSequence Specifies the morph sequence to execute on the particle.
	 */
	public Particle(List<TextureAnimation> animationCandidates,float size,float translucency,long lifespan,MorphSequence morphSequence)
	{
		this.animationCandidates = animationCandidates;
		this.size = size;
		this.translucency = translucency;
		this.lifespan = lifespan;
		this.morphSequence = morphSequence;
	}

	/**
	 * Gets the animation candidates to use for the particle.
	 *
	 * @return The animation candidates to use for the particle.
	 */
	public List<TextureAnimation> getAnimationCandidates()
	{
		return animationCandidates;
	}

	/**
	 * Gets the size of the particle.
	 *
	 * @return The size of the particle.
	 */
	public float getSize()
	{
		return size;
	}

	/**
	 * Gets the lifespan of the particle (in milliseconds).
	 *
	 * @return The lifespan of the particle (in milliseconds).
	 */
	public long getLifespan()
	{
		return lifespan;
	}

	/**
	 * Gets the translucency of the particle.
	 *
	 * @return The translucency of the particle.
	 */
	public float getTranslucency()
	{
		return translucency;
	}

	/**
	 * Gets the morph sequence to execute on the particle.
	 *
	 * @return The morph sequence to execute on the particle.
	 */
	public MorphSequence getMorphSequence()
	{
		return morphSequence;
	}

}
