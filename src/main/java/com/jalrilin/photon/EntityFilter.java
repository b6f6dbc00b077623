/*
 * Keeps a filtered copy of a set of entity layers, holding only the entities that the subclass's
 * onFilterEntity accepts. Each source layer maps to a filtered layer that shares its properties
 * object, so property changes show in both. While the needsRefilter flag is clear, the add, remove
 * and refilter-entity hooks update the copy one entity at a time; once refilter or reset sets it,
 * those hooks do nothing. shouldRefilter reports and clears the flag, and onRefilterLayers
 * rebuilds every filtered layer from scratch.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.camera.Camera;
import com.jalrilin.photon.mesh.MeshModel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EntityFilter {

	/**
	 * Replaced by a new instance in reset, so callers must not hold on to an earlier result of
	 * getFilteredLayers.
	 */
	private EntityLayers							filteredLayers;
	private LinkedHashMap<EntityLayer,EntityLayer>	layerMap;
	private boolean needsRefilter;
	
	public EntityFilter() {
		this.filteredLayers	= new EntityLayers();
		this.layerMap		= new LinkedHashMap<>();
		this.needsRefilter	= false;
	}
	
	protected EntityLayers getFilteredLayers() {
		return this.filteredLayers;
	}
	
	/**
	 * Every layer passed in must already be registered through onLayerAdded, otherwise layerMap
	 * yields null and the clear calls throw. For example, a layer holding meshes A and B under a
	 * filter accepting only A ends up with just A in its filtered layer.
	 */
	protected void onRefilterLayers(EntityLayers layers) {
		for(int i=0,ii=layers.getLayers().size(); i<ii; i++) {
			EntityLayer layer = layers.getLayers().get(i);
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			filterLayer.getEntities().clearMeshEntities();
			filterLayer.getEntities().clearSpriteEntities();
			
			// Re-filter mesh entities 
			this.refilterMeshEntities(filterLayer.getEntities(), layer.getEntities());
			
			// Re-filter sprite entities 
			this.refilterSpriteEntities(filterLayer.getEntities(), layer.getEntities());
		}
	}
	
	private void refilterMeshEntities(Entities entities,Entities lEntities) {
		for(Map.Entry<MeshModel,EntitySet<MeshEntity,MeshModel>> entry : lEntities.getMeshEntities().entrySet()) {
			for(int e=0,ee=entry.getValue().getEntities().size(); e<ee; e++) {
				MeshEntity meshEntity = entry.getValue().getEntities().get(e);
				
				if(this.onFilterEntity(meshEntity)) {
					entities.addMeshEntity(meshEntity);
				}
			}
		}
	}
	
	private void refilterSpriteEntities(Entities entities,Entities lEntities) {
		for(int e=0,ee=lEntities.getSpriteEntities().size(); e<ee; e++) {
			SpriteEntity spriteEntity = lEntities.getSpriteEntities().get(e);
			
			if(this.onFilterEntity(spriteEntity)) {
				entities.addSpriteEntity(spriteEntity);
			}
		}
	}
	
	protected void onLayerAdded(EntityLayer layer) {
		EntityLayer filterLayer = this.filteredLayers.addLayer(layer.getProperties());
		this.layerMap.put(layer, filterLayer);
	}
	
	protected void onLayerRemoved(EntityLayer layer) {
		EntityLayer filterLayer = this.layerMap.remove(layer);
		this.filteredLayers.removeLayer(filterLayer);
	}
	
	/**
	 * Drops all filtered layers and their mapping; each layer must be registered again through
	 * onLayerAdded before onRefilterLayers runs.
	 */
	protected void reset() {
		this.filteredLayers	= new EntityLayers();
		this.layerMap.clear();
		this.needsRefilter	= true;
	}
	
	protected void onEntityAdded(EntityLayer layer,MeshEntity meshEntity) {
		if(!this.needsRefilter) {
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			if(this.onFilterEntity(meshEntity)) {
				filterLayer.getEntities().addMeshEntity(meshEntity);
			}
		}
	}
	
	protected void onEntityAdded(EntityLayer layer,SpriteEntity spriteEntity) {
		if(!this.needsRefilter) {
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			if(this.onFilterEntity(spriteEntity)) {
				filterLayer.getEntities().addSpriteEntity(spriteEntity);
			}
		}
	}
	
	protected void onEntityRemoved(EntityLayer layer,MeshEntity meshEntity) {
		if(!this.needsRefilter) {
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			filterLayer.getEntities().removeMeshEntity(meshEntity);
		}
	}
	
	protected void onEntityRemoved(EntityLayer layer,SpriteEntity spriteEntity) {
		if(!this.needsRefilter) {
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			filterLayer.getEntities().removeSpriteEntity(spriteEntity);
		}
	}
	
	/**
	 * Brings one entity's membership in line with the filter: a rejected entity is removed, which
	 * is harmless if it is absent, and an accepted one is added only if missing, so repeated calls
	 * never duplicate it.
	 */
	protected void onRefilterEntity(EntityLayer layer,MeshEntity meshEntity) {
		if(!this.needsRefilter) {
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			boolean contains = this.onFilterEntity(meshEntity);
			
			if(!contains) {
				filterLayer.getEntities().removeMeshEntity(meshEntity);
			}
			else if(contains && !filterLayer.getEntities().containsMeshEntity(meshEntity)) {
				filterLayer.getEntities().addMeshEntity(meshEntity);
			}
		}
	}
	
	protected void onRefilterEntity(EntityLayer layer,SpriteEntity spriteEntity) {
		if(!this.needsRefilter) {
			EntityLayer filterLayer = this.layerMap.get(layer);
			
			boolean contains = this.onFilterEntity(spriteEntity);
			
			if(!contains) {
				filterLayer.getEntities().removeSpriteEntity(spriteEntity);
			}
			else if(contains && !filterLayer.getEntities().containsSpriteEntity(spriteEntity)) {
				filterLayer.getEntities().addSpriteEntity(spriteEntity);
			}
		}
	}
	
	public void refilter() {
		this.needsRefilter = true;
	}
	
	/**
	 * Reports whether a refilter was requested and clears the request, so only the first caller
	 * after refilter or reset sees true.
	 */
	public boolean shouldRefilter() {
		boolean needsRefilter = this.needsRefilter;
		
		if(needsRefilter) {
			this.needsRefilter = false;
			needsRefilter = true;
		}
		
		return needsRefilter;
	}
	
	protected abstract boolean onFilterEntity(Entity entity);
	protected abstract boolean shouldRefilterOnCameraUpdate();
	protected abstract void onPerspectiveCameraChanged(Camera camera);
}
