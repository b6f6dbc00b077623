/*
 * Pairs a layer's rendering properties with the Entities it holds, and orders layers by the
 * properties' integer priority. The nested properties class is a mutable bag of per-layer switches
 * and values for blur, bloom, depth handling, fragment culling and mesh translucency, set partly
 * through its constructor and partly to fixed defaults.
 */
package com.jalrilin.photon;

public class EntityLayer implements Comparable<EntityLayer> {

	private EntityLayerProperties	properties;
	private Entities				entities;
	
	/**
	 * Each layer starts with its own empty Entities; the properties object is kept by reference
	 * and can be shared, as EntityFilter does with its filtered layers.
	 */
	protected EntityLayer(EntityLayerProperties properties) {
		this.properties	= properties;
		this.entities	= new Entities();
	}
	
	public EntityLayerProperties getProperties() {
		return this.properties;
	}
	
	protected Entities getEntities() {
		return this.entities;
	}

	@Override
	public int compareTo(EntityLayer other) {
		// Integer.compare sorts lower priorities first and avoids the overflow a subtraction would
		// hit, such as Integer.MIN_VALUE compared against 1.
		return Integer.compare(this.properties.getPriority(), other.getProperties().getPriority());
	}
	
	public static class EntityLayerProperties {
		
		private boolean enabled;
		
		// Ordering and blur parameters
		private int		priority;
		/**
		 * The three blur values are passed through unchanged; nothing here limits their ranges or
		 * relates them to one another.
		 */
		private float	blurRadius;
		private float	blurIntensity;
		private float	blurDecayFactor;
		
		// Engine parameters
		private boolean depthTestEnabled;
		private boolean depthWritingEnabled;
		private boolean fragmentCullingEnabled;
		
		// Bloom parameters
		private int     bloomEffectIndex;
		private float   bloomIntensity;
		private float   bloomBlendExposure;
		
		// Shader specific parameters
		private float	meshTranslucency;

		/**
		 * Only the priority, the three blur values and the three bloom values come from arguments;
		 * the layer starts enabled, with depth testing and depth writing on, fragment culling off
		 * and mesh translucency at 1.0.
		 */
		public EntityLayerProperties(int priority,float blurRadius,float blurIntensity,float blurDecayFactor,int bloomEffectIndex,float bloomIntensity,float bloomBlendExposure) {
			this.enabled				= true;
			this.priority				= priority;
			this.blurRadius				= blurRadius;
			this.blurIntensity			= blurIntensity;
			this.blurDecayFactor		= blurDecayFactor;
			
			this.depthTestEnabled		= true;
			this.depthWritingEnabled	= true;
			this.fragmentCullingEnabled	= false;
			
			this.bloomEffectIndex       = bloomEffectIndex;
			this.bloomIntensity         = bloomIntensity;
			this.bloomBlendExposure     = bloomBlendExposure;
			
			this.meshTranslucency		= 1.0f;
		}

		public boolean isEnabled() {
			return this.enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Changing the priority re-sorts nothing: EntityLayers sorts only after a layer has been
		 * added, so a new order takes effect at the next addLayer followed by onFrame.
		 */
		public void setPriority(int priority) {
			this.priority = priority;
		}

		public void setBlurRadius(float blurRadius) {
			this.blurRadius = blurRadius;
		}

		public float getBlurIntensity() {
			return this.blurIntensity;
		}

		public void setBlurIntensity(float blurIntensity) {
			this.blurIntensity = blurIntensity;
		}

		public float getBlurDecayFactor() {
			return this.blurDecayFactor;
		}

		public void setBlurDecayFactor(float blurDecayFactor) {
			this.blurDecayFactor = blurDecayFactor;
		}

		public int getPriority() {
			return this.priority;
		}

		public float getBlurRadius() {
			return this.blurRadius;
		}
		
		public boolean isDepthTestEnabled() {
			return this.depthTestEnabled;
		}

		public void setDepthTestEnabled(boolean depthTestEnabled) {
			this.depthTestEnabled = depthTestEnabled;
		}

		public boolean isDepthWritingEnabled() {
			return this.depthWritingEnabled;
		}

		public void setDepthWritingEnabled(boolean depthWritingEnabled) {
			this.depthWritingEnabled = depthWritingEnabled;
		}

		public boolean isFragmentCullingEnabled() {
			return this.fragmentCullingEnabled;
		}

		public void setFragmentCullingEnabled(boolean fragmentCullingEnabled) {
			this.fragmentCullingEnabled = fragmentCullingEnabled;
		}

		public int getBloomEffectIndex() {
            return this.bloomEffectIndex;
        }

        public void setBloomEffectIndex(int bloomEffectIndex) {
            this.bloomEffectIndex = bloomEffectIndex;
        }

        public float getBloomIntensity() {
            return this.bloomIntensity;
        }

        public void setBloomIntensity(float bloomIntensity) {
            this.bloomIntensity = bloomIntensity;
        }
        
        public float getBloomBlendExposure() {
            return this.bloomBlendExposure;
        }

        public void setBloomBlendExposure(float bloomBlendExposure) {
            this.bloomBlendExposure = bloomBlendExposure;
        }

        public float getMeshTranslucency() {
			return this.meshTranslucency;
		}

		public void setMeshTranslucency(float meshTranslucency) {
			this.meshTranslucency = meshTranslucency;
		}
	}
}
