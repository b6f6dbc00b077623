/*
 * Groups entities that share one model; the entity list is returned live and is filled and emptied
 * by its owner.
 */
package com.jalrilin.photon;

import java.util.ArrayList;

public class EntitySet<E extends Entity,M extends Model> {

	private M				model;
	private ArrayList<E>	entities;
	
	public EntitySet(M model) {
		this.model		= model;
		this.entities	= new ArrayList<>();
	}
	
	public M getModel() {
		return this.model;
	}
	
	public ArrayList<E> getEntities() {
		return this.entities;
	}
}
