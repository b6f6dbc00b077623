/*
 * Base state for anything placed in a scene: a mutable location, visibility, and flags fixed at
 * construction for lightability and selectability. Lightable entities also own lists of light
 * clusters and lights, plus a dirty flag that recalculateLights sets and lightsNeedRecalculating
 * consumes.
 */
package com.jalrilin.photon;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector3f;

public abstract class Entity {
	
	protected Vector3f location;
	private boolean visible;
	private boolean lightable;
	private boolean selectable;
	
	private ArrayList<LightCluster> lightClusters;
	private ArrayList<DirectionalLight> directionalLights;
	private ArrayList<PointLight> pointLights;
	private boolean lightUpdate;
	
	protected Entity(boolean lightable,boolean selectable) {
		this.location = new Vector3f();
		this.visible = true;
		this.lightable = lightable;
		this.selectable = selectable;
		
		// The light lists exist only for lightable entities; for any other entity the light
		// getters return null.
		if(lightable) {
			this.lightClusters = new ArrayList<>();
			this.directionalLights = new ArrayList<>();
			this.pointLights = new ArrayList<>();
		}
		
		// Starting dirty makes the first lightsNeedRecalculating call on a lightable entity return
		// true.
		this.lightUpdate = true;
	}
	
	public Vector3f getLocation() {
		return this.location;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public boolean isLightable() {
		return this.lightable;
	}
	
	public boolean isSelectable() {
		return this.selectable;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public ArrayList<LightCluster> getLightClusters() {
		return this.lightClusters;
	}
	
	protected ArrayList<DirectionalLight> getDirectionalLights() {
		return this.directionalLights;
	}
	
	protected ArrayList<PointLight> getPointLights() {
		return this.pointLights;
	}
	
	public void recalculateLights() {
		this.lightUpdate = true;
	}
	
	/**
	 * Returns true at most once per recalculateLights call, clearing the flag as it does; a
	 * non-lightable entity always gets false.
	 */
	protected boolean lightsNeedRecalculating() {
		if(this.lightable && this.lightUpdate) {
			this.lightUpdate = false;
			
			return true;
		}
		else return false;
	}
	
	public abstract float getBoundingRadius();
	protected abstract boolean isMeshEntity();
	protected abstract boolean isSpriteEntity();
}
