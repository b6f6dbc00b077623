/*
 * Turns animation assets fetched from the asset provider into engine objects. Sprite animations
 * become texture animations whose frames come from the texture cache. Particle effect assets
 * become particle effects whose particles use those texture animations. Animation sequences become
 * AnimationSequenceInstance objects, which call back into this provider to start their particle
 * effects.
 */
package com.jalrilin.kd.client.art.animation;

import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.animation.AnimationSequence;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.animation.SpriteAnimation;
import com.jalrilin.kd.client.art.graphics.TextureCache;
import com.jalrilin.photon.particle.Morph;
import com.jalrilin.photon.particle.MorphSequence;
import com.jalrilin.photon.particle.Particle;
import com.jalrilin.photon.particle.ParticleEffect;
import com.jalrilin.photon.particle.SpawnLocation;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides texture animations, particle effects and animation sequence instances built from animation assets.
 */
public class AnimationProvider
{
    private TextureCache textureCache;
    private AssetProvider assetProvider;
    /**
     * Map from sprite animation identifier to texture animation, checked before the asset provider
     * in getTextureAnimation.
     */
    private HashMap<String,TextureAnimation> cache;

    public AnimationProvider(TextureCache textureCache,AssetProvider assetProvider)
    {
        this.textureCache = textureCache;
        this.assetProvider = assetProvider;

        cache = new HashMap<String,TextureAnimation>();
    }

    /**
     * Returns the mapped texture animation if the identifier is present; otherwise it loads the
     * SpriteAnimation asset and converts it, building a new TextureAnimation on that call.
     */
    public TextureAnimation getTextureAnimation(String id) throws Exception
    {
        TextureAnimation animation = cache.get(id);

        return animation == null ? convert(assetProvider.get(SpriteAnimation.class,id)) : animation;
    }

    /**
     * Builds one texture per named frame in list order, so frame i of the result is the i-th
     * texture name of the asset; an asset with no textures gives an empty frame array. The asset's
     * interval is passed through unchanged to the TextureAnimation.
     */
    public TextureAnimation convert(SpriteAnimation spriteAnimation)
    {
        Texture[] textures = new Texture[spriteAnimation.getTextures().size()];

        for(int i = 0;i < spriteAnimation.getTextures().size();i ++)
        {
            // Texture names in the asset are relative to the animation sprite image folder, so the
            // folder prefix is added before the cache lookup: a name like fire1.png becomes
            // resources/images/animation_sprites/fire1.png.
            textures[i] = textureCache.get("resources/images/animation_sprites/" + spriteAnimation.getTextures().get(i));
        }

        return new TextureAnimation(textures,0,spriteAnimation.getInterval(),0);
    }

    public ParticleEffectAnimation getParticleEffectAnimation(String id) throws Exception
    {
        return assetProvider.get(ParticleEffectAnimation.class,id);
    }
    
    /**
     * Convenience overload that loads the particle effect asset by identifier and builds a new
     * effect from it.
     */
    public ParticleEffect createParticleEffectInstance(String id) throws Exception
    {
        return this.createParticleEffectInstance(this.getParticleEffectAnimation(id));
    }

    /**
     * Returns a new ParticleEffect on every call. A morph is added only for a property whose speed
     * or acceleration is nonzero, so an asset with every such pair at zero gives a particle with
     * an empty morph array. All morphs go into a single MorphSequence entry. The particle is
     * spawned at locations built from the asset's spawn distance range and Y offset.
     */
    public ParticleEffect createParticleEffectInstance(ParticleEffectAnimation particleEffectAnimation) throws Exception
    {
        List<Morph> morphs = new ArrayList<Morph>();

        // The first Morph argument is the morph kind code used by the particle engine.
        if(particleEffectAnimation.getSpinSpeed() != 0 || particleEffectAnimation.getSpinAcceleration() != 0)
        {
            morphs.add(new Morph(5,particleEffectAnimation.getSpinSpeed(),particleEffectAnimation.getSpinAcceleration()));
        }

        if(particleEffectAnimation.getPullSpeed() != 0 || particleEffectAnimation.getPullAcceleration() != 0)
        {
            morphs.add(new Morph(4,particleEffectAnimation.getPullSpeed(),particleEffectAnimation.getPullAcceleration()));
        }

        if(particleEffectAnimation.getRisingSpeed() != 0 || particleEffectAnimation.getRisingAcceleration() != 0)
        {
            morphs.add(new Morph(1,particleEffectAnimation.getRisingSpeed(),particleEffectAnimation.getRisingAcceleration()));
        }

        if(particleEffectAnimation.getScaleSpeed() != 0 || particleEffectAnimation.getScaleAcceleration() != 0)
        {
            morphs.add(new Morph(3,particleEffectAnimation.getScaleSpeed(),particleEffectAnimation.getScaleAcceleration()));
        }

        if(particleEffectAnimation.getTranslucencySpeed() != 0 || particleEffectAnimation.getTranslucencyAcceleration() != 0)
        {
            morphs.add(new Morph(6,particleEffectAnimation.getTranslucencySpeed(),particleEffectAnimation.getTranslucencyAcceleration()));
        }

        // Each sprite animation name is resolved through getTextureAnimation, and the asset's
        // order is kept in the particle's animation list.
        List<TextureAnimation> particleAnimations = new ArrayList<TextureAnimation>();

        for(String spriteAnimation : particleEffectAnimation.getSpriteAnimations())
        {
            particleAnimations.add(this.getTextureAnimation(spriteAnimation));
        }

        Particle particle = new Particle(particleAnimations,particleEffectAnimation.getSize(),particleEffectAnimation.getTranslucency(),particleEffectAnimation.getParticleLifespan(),new MorphSequence(new MorphSequence.Entry(0,morphs.toArray(new Morph[morphs.size()]))));
        SpawnLocation spawnLocation = new SpawnLocation(particleEffectAnimation.getSpawnDistanceMin(),particleEffectAnimation.getSpawnDistanceMax(),particleEffectAnimation.getSpawnYOffset());

        return new ParticleEffect(particleEffectAnimation.getDuration(),true,new ParticleEffect.ParticleSpawn(particle,spawnLocation,particleEffectAnimation.getSpawnInterval(),particleEffectAnimation.getSpawnCountMin(),particleEffectAnimation.getSpawnCountMax()));
    }

    /**
     * Creates an animation sequence instance using the animation sequence with the specified identifier.
     *
     * @param  id                                  The identifier of the animation sequence to use.
     */
    public AnimationSequenceInstance createAnimationSequenceInstance(String id) throws Exception
    {
        AnimationSequence animationSequence = this.assetProvider.get(AnimationSequence.class,id);

        // The instance keeps this provider so that particle effect actions fired while it plays
        // can be resolved through it.
        return new AnimationSequenceInstance(animationSequence,this);
    }

}
