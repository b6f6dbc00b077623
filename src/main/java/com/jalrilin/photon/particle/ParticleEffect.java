package com.jalrilin.photon.particle;

import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.TextureAnimation;
import com.jalrilin.photon.texture.TextureAnimationEvent;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

/**
 * Provides a representation of a particle effect.
 *
 */
public class ParticleEffect
{
	/**
	 * This is the lifetime of each event this effect creates. Spawning stops when that time runs
	 * out.
	 */
	private long duration;
	private boolean fadeOut;
	/**
	 * The spawn entries are shared between events, but each event builds its own spawn timers. One
	 * effect can therefore run several times at once, and the runs do not interfere.
	 */
	private ParticleSpawn[] particleSpawnEntries;

	/**
	 * Creates a new ParticleEffect instance.
	 *
	 * @param duration Specifies the duration of the particle effect.
	 * @param fadeOut Specifies whether the particles associated with this effect
	 * should persist when it expires.
	 * @param particleSpawnEntries Specifies the particle spawn entries of the effect.
	 */
	public ParticleEffect(long duration,boolean fadeOut,ParticleSpawn ... particleSpawnEntries)
	{
		this.duration = duration;
		this.fadeOut = fadeOut;
		this.particleSpawnEntries = particleSpawnEntries;
	}

	/**
	 * Gets the duration of the particle effect.
	 *
	 * @return The duration of the particle effect.
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * Indicates whether the particles associated with this effect should
	 * persist when it expires.
	 *
	 * @return TRUE if the particles associated with this effect should
	 * persist when it expires, FALSE if they should be removed.
	 */
	public boolean isFadeOut()
	{
		return fadeOut;
	}

	/**
	 * Gets the particle spawn entries of the effect.
	 *
	 * @return The particle spawn entries of the effect.
	 */
	public ParticleSpawn[] getParticleSpawnEntries()
	{
		return particleSpawnEntries;
	}

	/**
	 * Creates an engine event for this particle effect.
	 *
	 * @param engine Specifies the engine for which to create the particle effect.
	 * @param universe Specifies the universe in which to create the particle effect.
	 * @param entityLayer Specifies the layer in which to create the particle effect.
	 * @param particleEffectContext Specifies the context in which to create the particle effect.
	 *
	 * @return The engine event for this particle effects.
	 */
	public FrameEngineEvent createParticleEffectEvent(Engine<?> engine,Universe universe,EntityLayer entityLayer,ParticleEffectContext particleEffectContext)
	{
		return createParticleEffectEvent(engine,universe,entityLayer,particleEffectContext,fadeOut);
	}

	/**
	 * Creates an engine event for this particle effect.
	 *
	 * @param engine Specifies the engine for which to create the particle effect.
	 * @param universe Specifies the universe in which to create the particle effect.
	 * @param entityLayer Specifies the layer in which to create the particle effect.
	 * @param particleEffectContext Specifies the context in which to create the particle effect.
	 * @param fadeOut Specifies whether the particles associated with this effect
	 * should persist when it expires.
	 *
	 * @return The engine event for this particle effects.
	 */
	public FrameEngineEvent createParticleEffectEvent(Engine<?> engine,Universe universe,EntityLayer entityLayer,ParticleEffectContext particleEffectContext,boolean fadeOut)
	{
		return new ParticleEffectEvent(engine,universe,entityLayer,particleEffectContext,fadeOut);
	}

	/**
	 * Creates an engine event for this particle effect.
	 *
	 * @param engine Specifies the engine for which to create the particle effect.
	 * @param universe Specifies the universe in which to create the particle effect.
	 * @param entityLayer Specifies the layer in which to create the particle effect.
	 * @param particleEffectContext Specifies the context in which to create the particle effect.
	 * @param fadeOut Specifies whether the particles associated with this effect
	 * should persist when it expires.
	 * @param anchor Specifies an anchor location relative to which to translate all
	 * particle effect elements.
	 *
	 * @return The engine event for this particle effects.
	 */
	public FrameEngineEvent createParticleEffectEvent(Engine<?> engine,Universe universe,EntityLayer entityLayer,ParticleEffectContext particleEffectContext,boolean fadeOut,Vector3f anchor)
	{
		return new AnchoredParticleEffectEvent(engine,universe,entityLayer,particleEffectContext,fadeOut,anchor);
	}

	/**
	 * The anchor is stored by reference and read every frame. Moving that vector shifts every live
	 * particle by the same amount. previousAnchor is a separate copy, so the first frame's change
	 * is zero.
	 */
	private class AnchoredParticleEffectEvent extends ParticleEffectEvent
	{
		private Vector3f anchor;
		private Vector3f previousAnchor;
		private Vector3f anchorChange;

		public AnchoredParticleEffectEvent(Engine<?> engine,Universe universe,EntityLayer entityLayer,ParticleEffectContext particleEffectContext,boolean fadeOut,Vector3f anchor)
		{
			super(engine,universe,entityLayer,particleEffectContext,fadeOut);
			this.anchor = anchor;
			this.previousAnchor = new Vector3f(anchor);
			anchorChange = new Vector3f();
		}

		/**
		 * The change is applied after the base class spawns. Particles created in this frame are
		 * therefore moved as well.
		 */
		@Override
		public void onFrame(long timeElapsed)
		{
			// Calculate change in anchor
			anchorChange.set(
					anchor.getX() - previousAnchor.getX(),
					anchor.getY() - previousAnchor.getY(),
					anchor.getZ() - previousAnchor.getZ()
			);

			// Let base class handle usual work
			super.onFrame(timeElapsed);

			// Translate alive particles by the anchor change
			for(ParticleState particleState : particleStates)
			{
				particleState.entity.getLocation().set(
						particleState.entity.getLocation().getX() + anchorChange.getX(),
						particleState.entity.getLocation().getY() + anchorChange.getY(),
						particleState.entity.getLocation().getZ() + anchorChange.getZ()
				);
			}

			// Update previous anchor
			previousAnchor.set(anchor);
		}
	}

	private class ParticleEffectEvent extends FrameEngineEvent
	{
		private Engine<?> engine;
		private Universe universe;
		private EntityLayer entityLayer;
		private ParticleEffectContext context;
		private boolean fadeOut;

		protected List<ParticleState> particleStates;
		private List<ParticleSpawnState> spawnStates;

		public ParticleEffectEvent(Engine<?> engine,Universe universe,EntityLayer entityLayer,ParticleEffectContext context,boolean fadeOut)
		{
			// When this event expires, spawning ends. Particles already spawned keep their own
			// events and are removed only as onExpiry decides.
			super(ParticleEffect.this.duration);
			this.engine = engine;
			this.universe = universe;
			this.entityLayer = entityLayer;
			this.context = context;
			this.fadeOut = fadeOut;

			// A particle stays in this list until its own event expires. The event then removes
			// its state from the list.
			particleStates = new ArrayList<ParticleState>();
			spawnStates = new ArrayList<ParticleSpawnState>();
			for(ParticleSpawn spawn : particleSpawnEntries)
			{
				spawnStates.add(new ParticleSpawnState(spawn));
			}
		}

		@Override
		public void onFrame(long timeElapsed)
		{
			for(ParticleSpawnState spawnState : spawnStates)
			{
				spawnState.onFrame(timeElapsed);
			}
		}

		@Override
		public void onExpiry()
		{
			for(ParticleState particleState : particleStates)
			{
				particleState.dispose();
			}
		}

		private class ParticleSpawnState
		{
			private ParticleSpawn spawn;
			private long timeElapsed;

			public ParticleSpawnState(ParticleSpawn spawn)
			{
				this.spawn = spawn;
				// The timer starts at a full interval, so the first frame always spawns a batch.
				timeElapsed = spawn.getSpawnInterval();
			}

			public void onFrame(long timeElapsed)
			{
				this.timeElapsed += timeElapsed;
				// At most one batch spawns per frame, and leftover time carries over. For example,
				// with an interval of 100 and frames of 60, the totals run 160, 120, 80, 140, so
				// batches spawn on the first, second and fourth frames. An interval of 0 spawns a
				// batch every frame.
				if(this.timeElapsed >= spawn.getSpawnInterval())
				{
					// When the two counts are equal, exactly that many particles spawn. Otherwise
					// the count runs from spawnMin to spawnMax inclusive. spawnMax must not be below
					// spawnMin, because nextInt rejects a negative bound.
					int particleCount = spawn.getSpawnMax() == spawn.getSpawnMin() ?
							spawn.getSpawnMax() :
							context.getRandom().nextInt(spawn.getSpawnMax() - spawn.getSpawnMin() + 1) + spawn.getSpawnMin();
					for(int index = 0; index < particleCount; index++)
					{
						particleStates.add(new ParticleState(spawn.getParticle(),spawn.getLocation().createSpawnLocation(context)));
					}
					this.timeElapsed -= spawn.getSpawnInterval();
				}
			}
		}

		protected class ParticleState
		{
			private boolean particleEventRemoved;
			private long timeElapsed;
			private Particle particle;
			private TextureAnimationEvent animationEvent;
			private SpriteEntity entity;
			private FrameEngineEvent particleEvent;
			/**
			 * The index starts at -1, so the first call to nextMorphEntry selects entry 0.
			 */
			private int currentMorphEntryIndex;
			private MorphSequence.Entry currentMorphEntry;
			private List<MorphState> morphStates;

			public ParticleState(Particle particle,Vector3f spawnLocation)
			{
				this.particle = particle;

				// Choose animation candidate
				TextureAnimation animation = particle.getAnimationCandidates().get(context.getRandom().nextInt(particle.getAnimationCandidates().size()));

				// Choose texture candidate
				animationEvent = animation.createEvent(context.getRandom().nextInt(animation.getTextures().length));

				// Create entity
				entity = new SpriteEntity(
						new SpriteModel(
								"particle-sprite",
								animationEvent,
								-1.0f
						),
						particle.getSize() * context.getParticleScale(),
						false,
						false
				);

				// Create initial morph entry
				currentMorphEntryIndex = -1;
				morphStates = new ArrayList<MorphState>();
				// This must run before the particle event is registered, so that currentMorphEntry
				// is set when that event's onFrame first runs.
				nextMorphEntry();

				// Set particle location
				entity.getLocation().set(spawnLocation);

				// Set particle translucency
				entity.setTranslucency(particle.getTranslucency());

				// Add entity to universe
				universe.addEntity(entityLayer,entity);

				// Add animation event to engine
				engine.addEngineEvent(animationEvent);

				// Create particle event
				particleEvent = engine.addEngineEvent(new FrameEngineEvent(particle.getLifespan()) {
					// On the frame that reaches the entry's duration, the morphs receive only the
					// time remaining in the entry. The timer is then reset to 0 for the next entry.
					@Override
					public void onFrame(long timeElapsed)
					{
						// Update time elapsed
						if(currentMorphEntry.getDuration() > 0l)
						{
							if(ParticleState.this.timeElapsed + timeElapsed >= currentMorphEntry.getDuration())
							{
								timeElapsed = currentMorphEntry.getDuration() - ParticleState.this.timeElapsed;
								ParticleState.this.timeElapsed = currentMorphEntry.getDuration();
							}
							else
							{
								ParticleState.this.timeElapsed += timeElapsed;
							}
						}
						else
						{
							ParticleState.this.timeElapsed += timeElapsed;
						}

						// Perform morphs
						for(MorphState morphState : morphStates)
						{
							morphState.onFrame(timeElapsed);
						}

						// Wait for morph entry to expire before removing it
						if(currentMorphEntry.getDuration() > 0l && ParticleState.this.timeElapsed >= currentMorphEntry.getDuration())
						{
							// Move to next morph entry
							nextMorphEntry();
							ParticleState.this.timeElapsed = 0l;
						}
					}

					@Override
					public void onExpiry()
					{
						// This flag is shared with dispose. Removal then happens once, whichever
						// of the two runs first.
						if(!particleEventRemoved)
						{
							particleEventRemoved = true;
							// Remove entity from universe
							universe.removeEntity(entityLayer,entity);
							// Remove animation event from engine
							engine.removeEngineEvent(animationEvent);
							// Remove particle state from particle states
							particleStates.remove(ParticleState.this);
						}
					}
				});
			}

			private void nextMorphEntry()
			{
				// The index wraps to 0 after the last entry. An empty entry array fails here with
				// an index error.
				currentMorphEntryIndex = currentMorphEntryIndex == particle.getMorphSequence().getEntries().length - 1 ? 0 : currentMorphEntryIndex + 1;
				currentMorphEntry = particle.getMorphSequence().getEntries()[currentMorphEntryIndex];
				morphStates.clear();
				for(Morph morph : currentMorphEntry.getMorphs())
				{
					morphStates.add(new MorphState(morph));
				}
			}

			public void dispose()
			{
				// With fadeOut, disposal does nothing, and the particle runs until its own event
				// expires. This method does not remove the state from particleStates.
				if(!fadeOut && !particleEventRemoved)
				{
					particleEventRemoved = true;
					// Remove particle event from engine
					engine.removeEngineEvent(particleEvent);
					// Remove entity from universe
					universe.removeEntity(entityLayer,entity);
					// Remove animation event from engine
					engine.removeEngineEvent(animationEvent);
				}
			}

			private class MorphState
			{
				private Morph morph;
				private float currentSpeed;

				public MorphState(Morph morph)
				{
					this.morph = morph;
					currentSpeed = morph.getSpeed();
				}

				/**
				 * The change uses the speed from before this frame's acceleration. For example,
				 * speed 0.01, acceleration 0.001 and 16 elapsed give a change of 0.16, and the
				 * speed becomes 0.01016.
				 */
				public void onFrame(float timeElapsed)
				{
					// Calculate change
					float change = currentSpeed * timeElapsed;

					// Update speed
					if(morph.getAcceleration() != 0.0f)
					{
						currentSpeed += currentSpeed * morph.getAcceleration() * timeElapsed;
					}

					// Apply morph
					switch(morph.getType())
					{
						case Morph.TRANSLATE_X:
						{
							// Translate particle towards +X axis
							entity.getLocation().setX(entity.getLocation().getX() + (change * context.getMorphScale()));
							break;
						}
						case Morph.TRANSLATE_Y:
						{
							// Translate particle towards +Y axis
							entity.getLocation().setY(entity.getLocation().getY() + (change * context.getMorphScale()));
							break;
						}
						case Morph.TRANSLATE_Z:
						{
							// Translate particle towards +Z axis
							entity.getLocation().setZ(entity.getLocation().getZ() + (change * context.getMorphScale()));
							break;
						}
						// The size is clamped at zero, so a negative speed shrinks the particle no
						// further than nothing.
						case Morph.SCALE:
						{
							// Scale particle
							entity.setSize(Math.max(0.0f,entity.getSize() + (change * context.getMorphScale())));
							break;
						}
						case Morph.TRANSLATE_TOWARDS_ORIGIN:
						{
							// Distance to move towards origin this frame
							float distance = change * context.getMorphScale();
							// Within one step of the origin, the particle snaps onto it rather
							// than stepping past it.
							if(PhotonUtils.getDistance(entity.getLocation(),context.getEffectOrigin()) <= distance)
							{
								// Translate particle directly to origin
								entity.getLocation().set(context.getEffectOrigin());
							}
							else
							{
								// Translate particle towards origin
								entity.getLocation().set(
										PhotonUtils.translateInDirection(
												entity.getLocation(),
												PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(context.getEffectOrigin(),entity.getLocation())),
												distance
										)
								);
							}
							break;
						}
						// The orbit is computed in the XZ plane. The particle keeps its distance
						// from the origin, and the change is added to its angle.
						case Morph.TRANSLATE_AROUND_ORIGIN:
						{
							Vector3f particleLocation2 = new Vector3f(entity.getLocation().getX(),0.0f,entity.getLocation().getZ());
							Vector3f originLocation2 = new Vector3f(context.getEffectOrigin().getX(),0.0f,context.getEffectOrigin().getZ());
							float distance = PhotonUtils.getDistance(particleLocation2,originLocation2);
							float angle = PhotonUtils.normaliseRadians(PhotonUtils.getAngleBetweenVectors(PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(particleLocation2,originLocation2)),PhotonUtils.Z_AXIS));
							// Adjust angle for origin facing
							if(particleLocation2.getX() < originLocation2.getX())
							{
								// For particles on the -X side, the angle becomes 2π minus the
								// angle. Particles left and right of the origin therefore map to
								// different angles.
								angle = 3.1415927f - angle + 3.1415927f;
							}
							// Y is saved because the new location is built from a vector whose Y
							// is 0.
							float particleLocationY = entity.getLocation().getY();
							entity.getLocation().set(
									PhotonUtils.translateInDirection(
											originLocation2,
											PhotonUtils.getForwardDirection(PhotonUtils.normaliseRadians(angle + change)),
											distance
									)
							);
							entity.getLocation().setY(particleLocationY);
							break;
						}
						// The change is not scaled by the morph scale, and the translucency is not
						// clamped.
						case Morph.INCREASE_TRANSLUCENCY:
						{
							// Increase particle translucency
							entity.setTranslucency(entity.getTranslucency() + change);
							break;
						}
						// The direction comes from the context. The two-argument context
						// constructor leaves the direction null.
						case Morph.TRANSLATE_DYNAMIC:
						{
							// Translate particle in context direction
							entity.getLocation().set(
									PhotonUtils.translateInDirection(
											entity.getLocation(),
											context.getEffectDirection(),
											change * context.getMorphScale()
									)
							);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Provides the definition of a particle spawn for a particle effect.
	 *
	 */
	public static class ParticleSpawn
	{
		/**
		 * spawnInterval uses the same time unit as frames. spawnMin and spawnMax are both particle
		 * counts per batch.
		 */
		private Particle particle;
		private SpawnLocation location;
		private long spawnInterval;
		private int spawnMin;
		private int spawnMax;

		/**
		 * Creates a new ParticleSpawn instance.
		 *
		 * @param particle Specifies the particle of the spawn.
		 * @param location Specifies the spawn location of the spawn.
		 * @param spawnInterval Specifies the interval at which to spawn the particles (in milliseconds).
		 * @param spawnMin Specifies the minimum number of particles to spawn.
		 * @param spawnMax Specifies the maximum number of particles to spawn.
		 */
		public ParticleSpawn(Particle particle,SpawnLocation location,long spawnInterval,int spawnMin,int spawnMax)
		{
			this.particle = particle;
			this.location = location;
			this.spawnInterval = spawnInterval;
			this.spawnMin = spawnMin;
			this.spawnMax = spawnMax;
		}

		/**
		 * Gets the particle of the spawn.
		 *
		 * @return The particle of the spawn.
		 */
		public Particle getParticle()
		{
			return particle;
		}

		/**
		 * Gets the spawn location of the spawn.
		 *
		 * @return The spawn location of the spawn.
		 */
		public SpawnLocation getLocation()
		{
			return location;
		}

		/**
		 * Gets the interval at which to spawn the particles (in
		 * milliseconds).
		 *
		 * @return The interval at which to spawn the particles (in
		 * milliseconds).
		 */
		public long getSpawnInterval()
		{
			return spawnInterval;
		}

		/**
		 * Gets the minimum number of particles to spawn.
		 *
		 * @return The minimum number of particles to spawn.
		 */
		public int getSpawnMin()
		{
			return spawnMin;
		}

		/**
		 * Gets the maximum number of particles to spawn.
		 *
		 * @return The maximum number of particles to spawn.
		 */
		public int getSpawnMax()
		{
			return spawnMax;
		}

	}
}
