/*
 * Holds layers in a list that is sorted by priority lazily, on the first onFrame after a layer is
 * added.
 */
package com.jalrilin.photon;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of entity layers 
 * 
 *
 */
public class EntityLayers {

	private ArrayList<EntityLayer> layers;
	
	private boolean layersAdded;
	
	protected EntityLayers() {
		this.layers 		= new ArrayList<>();
		// Starts true, so the first onFrame sorts and returns true even for an empty list;
		// removing a layer keeps the order and does not set it.
		this.layersAdded	= true;
	}
	
	protected EntityLayer addLayer(EntityLayer.EntityLayerProperties properties) {
		EntityLayer layer = new EntityLayer(properties);
		
		this.layers.add(layer);
		this.layersAdded = true;
		
		return layer;
	}
	
	protected void removeLayer(EntityLayer layer) {
		this.layers.remove(layer);
	}
	
	protected ArrayList<EntityLayer> getLayers() {
		return this.layers;
	}
	
	protected boolean onFrame() {
		if(this.layersAdded) {
			
			Collections.sort(this.layers);
			
			this.layersAdded = false;
			
			return true;
		}
		else return false;
	}
}
