/*
 * Bundles the rendering services a client screen needs into one object passed around instead of
 * many parameters: the engine, an orbit camera, texture and mesh caches, the filtered texture
 * provider, text, animations and the transient card memory manager. Every field is set once in the
 * constructor and exposed by a getter, with no setters, so the references stay fixed for the life
 * of the context. The one value it builds itself is the AnimationProvider, created from the given
 * texture cache and asset provider.
 */
package com.jalrilin.kd.client.art.graphics;

import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.client.art.animation.AnimationProvider;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.camera.OrbitCamera;
import com.jalrilin.photon.texture.TextureManager;
import com.jalrilin.photon.ui.text.TextProvider;

public class GraphicsContext
{
    private Engine<?> engine;
    private OrbitCamera camera;
    private TextureManager<?> textureManager;
    private TextureCache textureCache;
    private FilteredTextureProvider filteredTextureProvider;
    private MeshCache meshCache;
    private TextProvider textProvider;
    private AnimationProvider animationProvider;
    private TransientCardMemoryManager transientCardMemoryManager;
    private boolean usesTransientCardMemory;
    
    
    /**
     * The assets argument is not stored; it is only handed to the AnimationProvider built below,
     * so that provider reads from the same texture cache as the rest of this context.
     */
    public GraphicsContext(Engine<?> engine, OrbitCamera camera, TextureManager<?> textureManager, TextureCache textureCache, FilteredTextureProvider filteredTextureProvider, MeshCache meshCache, TextProvider textProvider, AssetProvider assets, TransientCardMemoryManager transientCardMemoryManager, boolean usesTransientCardMemory)
    {
        this.engine = engine;
        this.camera = camera;
        this.textureManager = textureManager;
        this.textureCache = textureCache;
        this.filteredTextureProvider = filteredTextureProvider;
        this.meshCache = meshCache;
        this.textProvider = textProvider;
        // Built here rather than injected, so each context owns its own AnimationProvider tied to
        // this context's textureCache.
        this.animationProvider = new AnimationProvider(textureCache, assets);
        this.transientCardMemoryManager = transientCardMemoryManager;
        this.usesTransientCardMemory = usesTransientCardMemory;
    }
    
    public Engine<?> getEngine()
    {
        return engine;
    }
    
    public OrbitCamera getCamera()
    {
        return camera;
    }
    
    public TextureManager<?> getTextureManager()
    {
        return textureManager;
    }
    
    public TextureCache getTextureCache()
    {
        return textureCache;
    }
    
    public FilteredTextureProvider getFilteredTextureProvider()
    {
        return filteredTextureProvider;
    }
    
    public MeshCache getMeshCache()
    {
        return meshCache;
    }
    
    public TextProvider getTextProvider()
    {
        return textProvider;
    }
    
    public AnimationProvider getAnimationProvider()
    {
        return animationProvider;
    }
    
    public TransientCardMemoryManager getTransientCardMemoryManager()
    {
        return transientCardMemoryManager;
    }
    
    /**
     * Reports the flag passed at construction; it is kept separate from the manager reference, so
     * callers can check it before deciding whether to route card loading through
     * getTransientCardMemoryManager.
     */
    public boolean usesTransientCardMemory()
    {
        return usesTransientCardMemory;
    }
}
