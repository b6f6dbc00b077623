package com.jalrilin.photon;

import java.util.ArrayList;

/**
 * A cluster of lights to limit the number of lights being calculated during rendering 
 * 
 *
 */
public final class LightCluster {

	// These lists must be mutable
	private ArrayList<DirectionalLight>	directionalLights	= new ArrayList<>();
	private ArrayList<PointLight>		pointLights			= new ArrayList<>();
	
	// These lists must be mutable
	private ArrayList<Entity>			entities			= new ArrayList<>();
	
	/**
	 * This only sets flags. Each entity rebuilds its lights when lightsNeedRecalculating next
	 * returns true.
	 */
	public void recalculateLightsForAllEntities() {
		for(int i=0,ii=this.entities.size(); i<ii; i++) {
			Entity entity = this.entities.get(i);
			
			entity.recalculateLights();
		}
	}
	
	protected ArrayList<DirectionalLight> getDirectionalLights() {
		return this.directionalLights;
	}
	
	protected ArrayList<PointLight> getPointLights() {
		return this.pointLights;
	}

	protected ArrayList<Entity> getEntities() {
		return this.entities;
	}
	
	/**
	 * There is no duplicate check. removeEntity drops only the first matching entry.
	 */
	protected void addEntity(Entity entity) {
		this.entities.add(entity);
	}

	protected void removeEntity(Entity entity) {
		this.entities.remove(entity);
	}
}
