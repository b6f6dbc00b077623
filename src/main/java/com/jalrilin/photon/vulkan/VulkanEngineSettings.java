package com.jalrilin.photon.vulkan;

import com.jalrilin.photon.EngineSettings;

/**
 * Limits and quality values are fixed at construction and stored unchecked, so zero, negative or
 * out of range values pass through unchanged. Only the culling flags and anisotropy have setters.
 */
public class VulkanEngineSettings extends EngineSettings {
	
	/**
	 * The lowest lighting quality value.
	 */
	public static final int LIGHTING_QUALITY_LOW=0;
	
	/**
	 * The highest lighting quality value.
	 */
	public static final int LIGHTING_QUALITY_HIGH=1;
	
	/**
	 * The maximum number of vertices to allocate memory mapped gpu handles for.
	 */
	private int maximumMappedVertices;
	
	/**
	 * The maximum number of textures.
	 */
	private int maximumTextures;
	
	/**
	 * The maximum number of concurrent mesh entities.
	 */
	private int maximumConcurrentMeshEntities;
	
	/**
	 * The maximum number of concurrent sprite entities.
	 */
	private int maximumConcurrentSpriteEntities;
	
	/**
	 * The maximum number of concurrent vulkan elements.
	 */
	private int maximumConcurrentElements;
	
	/**
	 * The maximum number of concurrent entity layers.
	 */
	private int maximumConcurrentEntityLayers;
	
	/**
	 * The maximum number of concurrent views.
	 */
	private int maximumConcurrentViews;
	
	/**
	 * The stack size to allocate in kilobytes.
	 */
	private int memoryStackSizeKB;
	
	/**
	 * How good the lighting is when rendering, from {@link #LIGHTING_QUALITY_LOW} to {@link #LIGHTING_QUALITY_HIGH}.
	 */
	private int lightingQuality;
	
	/**
	 * The maximum number of hard directional lights to use.
	 */
	private int maximumHardDirectionalLights;
	
	/**
	 * The maximum number of hard point lights to use.
	 */
	private int maximumHardPointLights;
	
	/**
	 * The maximum number of soft directional lights to use.
	 */
	private int maximumSoftDirectionalLights;
	
	/**
	 * The maximum number of soft point lights to use.
	 */
	private int maximumSoftPointLights;
	
	/**
	 * When enabled makes the fragment shader occlude the transparent part of a mesh
	 * or transparent part of a texture.
	 * 
	 * Default false for meshes.
	 * Default true for sprites.
	 * 
	 */
	private boolean enableMeshTransparentFragmentCulling;
	/**
	 * Uses the description above, but this defaults to true while meshes default to false.
	 */
	private boolean enableSpriteTransparentFragmentCulling;
	
	/**
	 * The number of samples to use in multisampled rendering.
	 */
	private int samples;
	
	/**
	 * Enables sample shading in a given render pass for when samples is set to a value greater than 1.
	 */
	private boolean sampleShadingEnabled;
	
	/**
	 * When {@link #sampleShadingEnabled} is enabled this controls the minimum fraction of sample shading.
	 */
	private float minSampleShading;
	
	/**
	 * When enabled this enables anisotropy on texture samplers.
	 */
	private boolean enableTextureAnisotropy;
	
	/**
	 * Creates a new set of engine settings.
	 * 
	 * @param maximumMappedVertices The maximum number of vertices to allocate memory mapped handles for.
	 * @param bloomEffectDefinitions The bloom effects to use.
	 */
	public VulkanEngineSettings(int maximumMappedVertices,int maximumTextures,int maximumConcurrentMeshEntities,int maximumConcurrentSpriteEntities,int maximumConcurrentElements,int maximumConcurrentEntityLayers,int maximumConcurrentViews,int memoryStackSizeKB,int lightingQuality,int maximumHardDirectionalLights,int maximumHardPointLights,int maximumSoftDirectionalLights,int maximumSoftPointLights,int samples,boolean sampleShadingEnabled,float minSampleShading,BloomEffectDefinition... bloomEffectDefinitions){
		
		//Call the super class Constructor
		super(bloomEffectDefinitions);
		
		//Store max vertices and textures
		this.maximumMappedVertices=maximumMappedVertices;
		// lightingQuality is not clamped to LIGHTING_QUALITY_LOW..LIGHTING_QUALITY_HIGH either.
		this.maximumTextures=maximumTextures;
		
		//Store max concurrent entities
		this.maximumConcurrentMeshEntities=maximumConcurrentMeshEntities;
		this.maximumConcurrentSpriteEntities=maximumConcurrentSpriteEntities;
		this.maximumConcurrentElements=maximumConcurrentElements;
		this.maximumConcurrentEntityLayers=maximumConcurrentEntityLayers;
		this.maximumConcurrentViews=maximumConcurrentViews;
		
		//Store stack size
		this.memoryStackSizeKB=memoryStackSizeKB;
		
		//Store lighting quality
		this.lightingQuality=lightingQuality;
		
		//Store light counts
		this.maximumHardDirectionalLights=maximumHardDirectionalLights;
		this.maximumHardPointLights=maximumHardPointLights;
		this.maximumSoftDirectionalLights=maximumSoftDirectionalLights;
		this.maximumSoftPointLights=maximumSoftPointLights;
		
		//Set default transparent fragment culling
		enableMeshTransparentFragmentCulling=false;
		// These defaults are not constructor parameters and can only be changed through the
		// setters afterwards.
		enableSpriteTransparentFragmentCulling=true;
		
		//Store the number of multisamples to use
		this.samples=samples;
		
		//Store sample shading setup
		this.sampleShadingEnabled=sampleShadingEnabled;
		// minSampleShading is stored even when sample shading is disabled. It only matters when
		// sample shading is enabled and samples is above 1.
		this.minSampleShading=minSampleShading;
		
		//By default enable anisotropy
		enableTextureAnisotropy=true;
		
	}

	/**
	 * @return The maximum number of vertices to allocate gpu memory mapped handles for.
	 */
	public int getMaximumMappedVertices() {
		return maximumMappedVertices;
	}
	
	/**
	 * @return The maximum number of textures.
	 */
	public int getMaximumTextures() {
		return maximumTextures;
	}
	
	/**
	 * @return the maximumConcurrentMeshEntities
	 */
	public int getMaximumConcurrentMeshEntities() {
		return maximumConcurrentMeshEntities;
	}

	/**
	 * @return the maximumConcurrentSpriteEntities
	 */
	public int getMaximumConcurrentSpriteEntities() {
		return maximumConcurrentSpriteEntities;
	}

	/**
	 * @return the maximumConcurrentElements
	 */
	public int getMaximumConcurrentElements() {
		return maximumConcurrentElements;
	}

	/**
	 * @return the maximumConcurrentEntityLayers
	 */
	public int getMaximumConcurrentEntityLayers() {
		return maximumConcurrentEntityLayers;
	}

	/**
	 * @return the maximumConcurrentViews
	 */
	public int getMaximumConcurrentViews() {
		return maximumConcurrentViews;
	}
	
	/**
	 * @return The size of the stack in kilobytes.
	 */
	public int getMemoryStackSizeKB(){
		return memoryStackSizeKB;
	}
	
	/**
	 * @return The quality of the lighting shaders.
	 */
	public int getLightingQuality(){
		return lightingQuality;
	}
	
	/**
	 * @return The maximum number of hard directional lights to use.
	 */
	public int getMaximumHardDirectionalLights(){
		return maximumHardDirectionalLights;
	}
	
	/**
	 * @return The maximum number of hard point lights to use.
	 */
	public int getMaximumHardPointLights(){
		return maximumHardPointLights;
	}
	
	/**
	 * @return The maximum number of soft directional lights to use.
	 */
	public int getMaximumSoftDirectionalLights(){
		return maximumSoftDirectionalLights;
	}
	
	/**
	 * @return The maximum number of soft point lights to use.
	 */
	public int getMaximumSoftPointLights(){
		return maximumSoftPointLights;
	}
	
	/**
	 * @return The enable transparent fragment culling for meshes.
	 */
	public boolean isEnableMeshTransparentFragmentCulling(){
		return enableMeshTransparentFragmentCulling;
	}
	
	/**
	 * @return The enable transparent fragment culling for sprites.
	 */
	public boolean isEnableSpriteTransparentFragmentCulling(){
		return enableSpriteTransparentFragmentCulling;
	}
	
	/**
	 * Enables or disables transparent fragment culling on vulkan meshes.
	 * 
	 * @param enable
	 */
	public void setEnableMeshTransparentFragmentCulling(boolean enable){
		enableMeshTransparentFragmentCulling=enable;
	}
	
	/**
	 * Enables or disables transparent fragment culling on vulkan sprites.
	 * 
	 * @param enable
	 */
	public void setEnableSpriteTransparentFragmentCulling(boolean enable){
		enableSpriteTransparentFragmentCulling=enable;
	}
	
	/**
	 * @return The number of samples to use in multisampled rendering scenarios.
	 */
	public int getSamples(){
		return samples;
	}
	
	/**
	 * @return The sample shading enabled for multisampled rendering.
	 */
	public boolean isSampleShadingEnabled() {
		return sampleShadingEnabled;
	}

	/**
	 * A value specifying a minimum fraction of sample shading if sample shading is enabled.
	 * 
	 * @return The minimum sample shading.
	 */
	public float getMinSampleShading() {
		return minSampleShading;
	}
	
	/**
	 * @return True when texture anisotropy is enabled.
	 */
	public boolean isEnableTextureAnisotropy() {
		return enableTextureAnisotropy;
	}

	/**
	 * Enables texture anisotropy.
	 * 
	 * @param textureAnisotropyEnabled
	 */
	public void setEnableTextureAnisotropy(boolean textureAnisotropyEnabled) {
		this.enableTextureAnisotropy = textureAnisotropyEnabled;
	}
	
	/**
	 * This is redeclared here so that VulkanEngine, in this package, can call it. The protected
	 * member of EngineSettings sits in another package and cannot be reached from VulkanEngine,
	 * which is not an EngineSettings subclass. Removing this override breaks
	 * VulkanEngine.getBloomEffectDefinitions.
	 */
	@Override
	protected BloomEffectDefinition[] getBloomEffectDefinitions(){
		return super.getBloomEffectDefinitions();
	}
	
}
