/*
 * Base for a light with a fixed base priority, diffuse and specular colours, shine, an enabled
 * flag, a hard-light flag that starts false, and a back reference to its cluster. Sorting uses the
 * subclass's calculated priority rather than the base one.
 */
package com.jalrilin.photon;

import org.lwjgl.util.vector.Vector3f;

public abstract class Light implements Comparable<Light> {
	
	private LightCluster	cluster;
	private float			priority;
	private Vector3f		diffuseColor;
	private Vector3f		specularColor;
	private float			shine;
	private boolean			enabled;
	private boolean			hardLight;
	
	/**
	 * The colour vectors are kept by reference, so changing a caller's vector changes this light's
	 * colour.
	 */
	public Light(float priority,Vector3f diffuseColor,Vector3f specularColor,float shine,boolean enabled) {
		this.priority		= priority;
		this.diffuseColor	= diffuseColor;
		this.specularColor	= specularColor;
		this.shine			= shine;
		this.enabled		= enabled;
		this.hardLight		= false;
	}

	/**
	 * Get the light's priority. These priorities can be compared against other lights to 
	 * express a more or less important light.
	 * 
	 * @return Priority
	 */
	public float getPriority() {
		return this.priority;
	}

	public Vector3f getDiffuseColor() {
		return this.diffuseColor;
	}

	public Vector3f getSpecularColor() {
		return this.specularColor;
	}

	public float getShine() {
		return this.shine;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
	
	protected boolean isHardLight() {
		return this.hardLight;
	}

	protected void setHardLight(boolean hardLight) {
		this.hardLight = hardLight;
	}

	protected LightCluster getCluster() {
		return this.cluster;
	}

	protected void setCluster(LightCluster cluster) {
		this.cluster = cluster;
	}

	protected abstract float getCalculatedPriority();

	@Override
	public int compareTo(Light other) {
		// If either calculated priority is NaN, both comparisons fail and 0 is returned, so such a
		// light compares equal to every other.
		float thisPriority = this.getCalculatedPriority();
		float otherPriority = other.getCalculatedPriority();
		
		// Lower calculated priority sorts first
		if(thisPriority < otherPriority) {
			
			return -1;
		}
		else if(thisPriority > otherPriority) {
			
			return 1;
		}
		else return 0;
	}
}
