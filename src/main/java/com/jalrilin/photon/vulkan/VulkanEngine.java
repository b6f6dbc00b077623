package com.jalrilin.photon.vulkan;

import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EngineListener;
import com.jalrilin.photon.EngineSettings;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.camera.Camera;

/**
 * The specific Vulkan rendering engine.
 */
public abstract class VulkanEngine extends Engine<VulkanEngineSettings> {
	
	/**
	 * The settings specific to this engine.
	 */
	protected VulkanEngineSettings vulkanSettings;
	
	/**
	 * Creates a new vulkan engine.
	 * 
	 * @param settings The settings to create this engine with.
	 * @param listener The listener for events from this engine.
	 * @param universe The initial universe to populate the view with.
	 * @param initialCamera The initial camera to render the initial view with.
	 */
	public VulkanEngine(VulkanEngineSettings settings,EngineListener listener,Universe universe,Camera initialCamera) {
		
		//Call the superclass method
		super(listener,universe,initialCamera);
		
		//Store the settings
		vulkanSettings=settings;
		
	}
	
	/**
	 * This returns whatever the settings passed to the constructor hold. With null settings it
	 * throws NullPointerException.
	 */
	protected EngineSettings.BloomEffectDefinition[] getBloomEffectDefinitions(){
		
		//Take the effects from the vulkan settings
		return vulkanSettings.getBloomEffectDefinitions();
		
	}
	
}
