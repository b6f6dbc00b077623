package com.jalrilin.photon.opengl;

import com.jalrilin.photon.EngineSettings;

/**
 * Provides OpenGL specific settings.
 *
 */
public class OpenGLSettings extends EngineSettings
{
	/**
	 * These values are stored as given, with no range checks. Each field has a getter, so the
	 * settings are read-only once built.
	 */
	private int maximumHardDirectionalLights;
	private int maximumHardPointLights;
	private int maximumSoftDirectionalLights;
	private int maximumSoftPointLights;
	/**
	 * The texture detail values are passed unchanged to glTexParameteri as GL_TEXTURE_MAG_FILTER
	 * and GL_TEXTURE_MIN_FILTER. They must therefore be GL filter constants. Magnification accepts
	 * only GL_NEAREST or GL_LINEAR.
	 */
	private int magnificationTextureDetail;
	private int minificationTextureDetail;
	private int shadowDetail;
	private int shadowResolution;

	/**
	 * Creates a new OpenGLSettings instance.
	 *
	 * @param maximumHardDirectionalLights Specifies the maximum number of hard directional lights supported by the engine.
	 * @param maximumHardPointLights Specifies the maximum number of hard point lights supported by the engine.
	 * @param maximumSoftDirectionalLights Specifies the maximum number of soft directional lights supported by the engine.
	 * @param maximumSoftPointLights Specifies the maximum number of soft point lights supported by the engine.
	 * @param magnificationTextureDetail Specifies the texture detail of texture magnification operations.
	 * @param minificationTextureDetail Specifies the texture detail of texture minification operations.
	 * @param shadowDetail Specifies the shadow detail of shadowed point lights.
	 * @param shadowResolution Specifies the resolution of shadows.
	 */
	public OpenGLSettings(int maximumHardDirectionalLights,int maximumHardPointLights,int maximumSoftDirectionalLights,int maximumSoftPointLights,int magnificationTextureDetail,int minificationTextureDetail,int shadowDetail,int shadowResolution,BloomEffectDefinition ... bloomEffectDefinitions)
	{
		// The bloom definitions are varargs and are handed to EngineSettings, which stores them.
		// This class keeps no copy of its own.
		super(bloomEffectDefinitions);
		this.maximumHardDirectionalLights = maximumHardDirectionalLights;
		this.maximumHardPointLights = maximumHardPointLights;
		this.maximumSoftDirectionalLights = maximumSoftDirectionalLights;
		this.maximumSoftPointLights = maximumSoftPointLights;
		this.magnificationTextureDetail = magnificationTextureDetail;
		this.minificationTextureDetail = minificationTextureDetail;
		this.shadowDetail = shadowDetail;
		this.shadowResolution = shadowResolution;
	}

	/**
	 * Gets the maximum number of hard directional lights supported by the engine.
	 *
	 * @return The maximum number of hard directional lights supported by the engine.
	 */
	public int getMaximumHardDirectionalLights()
	{
		return maximumHardDirectionalLights;
	}

	/**
	 * Gets the maximum number of hard point lights supported by the engine.
	 *
	 * @return The maximum number of hard point lights supported by the engine.
	 */
	public int getMaximumHardPointLights()
	{
		return maximumHardPointLights;
	}

	/**
	 * Gets the maximum number of soft directional lights supported by the engine.
	 *
	 * @return The maximum number of soft directional lights supported by the engine.
	 */
	public int getMaximumSoftDirectionalLights()
	{
		return maximumSoftDirectionalLights;
	}

	/**
	 * Gets the maximum number of soft point lights supported by the engine.
	 *
	 * @return The maximum number of soft point lights supported by the engine.
	 */
	public int getMaximumSoftPointLights()
	{
		return maximumSoftPointLights;
	}

	/**
	 * Gets the texture detail of texture magnification operations.
	 *
	 * @return The texture detail of texture magnification operations.
	 */
	public int getMagnificationTextureDetail()
	{
		return magnificationTextureDetail;
	}

	/**
	 * Gets the texture detail of texture minification operations.
	 *
	 * @return The texture detail of texture minification operations.
	 */
	public int getMinificationTextureDetail()
	{
		return minificationTextureDetail;
	}

	/**
	 * Gets the shadow detail of shadowed point lights.
	 *
	 * @return The shadow detail of shadowed point lights.
	 */
	public int getShadowDetail()
	{
		return shadowDetail;
	}

	/**
	 * Gets the resolution of shadows.
	 *
	 * @return The resolution of shadows.
	 */
	public int getShadowResolution()
	{
		return shadowResolution;
	}

	/**
	 * Gets the bloom effects.
	 *
	 * @return The bloom effects.
	 */
	@Override
	protected BloomEffectDefinition[] getBloomEffectDefinitions()
	{
		// This override adds no behaviour. It makes the protected getter reachable from classes in
		// com.jalrilin.photon.opengl, because protected access also covers the package of
		// the overriding class.
		return super.getBloomEffectDefinitions();
	}
}
