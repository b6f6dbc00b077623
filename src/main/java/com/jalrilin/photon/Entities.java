/*
 * Indexes the entities of one layer for rendering: sprites in a flat list, mesh entities grouped
 * by their MeshModel, and every mesh attachment, children included, grouped by its own model.
 * Adding or removing a mesh entity updates both maps together, and a group is dropped once it
 * becomes empty, so each map holds only non-empty sets. The maps are LinkedHashMaps, so iteration
 * follows the order in which each model first appeared. Getters hand out the live collections.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.mesh.MeshModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of entities, organized by model and structure 
 * 
 *
 */
public class Entities {

	private List<SpriteEntity> spriteEntities;
	private LinkedHashMap<MeshModel,EntitySet<MeshEntity,MeshModel>> meshEntities;
	private LinkedHashMap<MeshModel,MeshAttachmentSet> meshAttachments;
	
	protected Entities() {
		this.spriteEntities	= new ArrayList<>();
		this.meshEntities	= new LinkedHashMap<>();
		this.meshAttachments= new LinkedHashMap<>();
	}
	
	protected boolean containsSpriteEntity(SpriteEntity spriteEntity) {
		return this.spriteEntities.contains(spriteEntity);
	}
	
	/**
	 * No duplicate check is made: adding the same sprite twice stores it twice, and one
	 * removeSpriteEntity call then removes only the first copy.
	 */
	protected void addSpriteEntity(SpriteEntity spriteEntity) {
		this.spriteEntities.add(spriteEntity);
	}
	
	protected void removeSpriteEntity(SpriteEntity spriteEntity) {
		this.spriteEntities.remove(spriteEntity);
	}
	
	protected boolean containsMeshEntity(MeshEntity meshEntity) {
		EntitySet<MeshEntity,MeshModel> entitySet = this.meshEntities.get(meshEntity.getModel());
		
		return entitySet != null && entitySet.getEntities().contains(meshEntity);
	}
	
	/**
	 * The entity is grouped under meshEntity.getModel(), so its model must not change while it is
	 * stored, or removal looks in the wrong set. Its attachment trees are indexed as well.
	 */
	protected void addMeshEntity(MeshEntity meshEntity) {
		EntitySet<MeshEntity,MeshModel> entitySet = this.meshEntities.get(meshEntity.getModel());
		
		if(entitySet == null) {
			
			entitySet = new EntitySet<>(meshEntity.getModel());
			
			this.meshEntities.put(meshEntity.getModel(), entitySet);
		}
		
		entitySet.getEntities().add(meshEntity);
		
		if(meshEntity.hasAttachments()) {
			for(int i=0,ii=meshEntity.getAttachments().size(); i<ii; ++i) {
				this.addMeshAttachment(meshEntity.getAttachments().get(i));
			}
		}
	}
	
	protected void removeMeshEntity(MeshEntity meshEntity) {
		EntitySet<MeshEntity,MeshModel> entitySet = this.meshEntities.get(meshEntity.getModel());
		
		if(entitySet != null) {
			entitySet.getEntities().remove(meshEntity);
		
			if(entitySet.getEntities().isEmpty()) {
				
				this.meshEntities.remove(meshEntity.getModel());
			}
		}
		
		// Attachments are removed even when the entity itself was not found in any set.
		if(meshEntity.hasAttachments()) {
			for(int i=0,ii=meshEntity.getAttachments().size(); i<ii; ++i) {
				this.removeMeshAttachment(meshEntity.getAttachments().get(i));
			}
		}
	}
	
	private void addMeshAttachment(MeshAttachment meshAttachment) {
		MeshAttachmentSet attachmentSet = this.meshAttachments.get(meshAttachment.getModel());
		
		if(attachmentSet == null) {
			attachmentSet = new MeshAttachmentSet(meshAttachment.getModel());
			
			this.meshAttachments.put(meshAttachment.getModel(), attachmentSet);
		}
		
		attachmentSet.getAttachments().add(meshAttachment);
		
		for(int i=0,ii=meshAttachment.getChildren().size(); i<ii; ++i) {
			this.addMeshAttachment(meshAttachment.getChildren().get(i));
		}
	}
	
	/**
	 * Children are visited only when this attachment's own set exists; an attachment whose model
	 * was never indexed skips its whole subtree.
	 */
	private void removeMeshAttachment(MeshAttachment meshAttachment) {
		MeshAttachmentSet attachmentSet = this.meshAttachments.get(meshAttachment.getModel());
		
		if(attachmentSet != null) {
			attachmentSet.getAttachments().remove(meshAttachment);
			
			if(attachmentSet.getAttachments().isEmpty()) {
				this.meshAttachments.remove(meshAttachment.getModel());
			}
			
			for(int i=0,ii=meshAttachment.getChildren().size(); i<ii; ++i) {
				this.removeMeshAttachment(meshAttachment.getChildren().get(i));
			}
		}
	}
	
	protected void clearSpriteEntities() {
		this.spriteEntities.clear();
	}
	
	/**
	 * Both maps are cleared together, keeping the attachment index in step with the mesh entities.
	 */
	protected void clearMeshEntities() {
		this.meshEntities.clear();
		this.meshAttachments.clear();
	}
	
	public List<SpriteEntity> getSpriteEntities() {
		return this.spriteEntities;
	}
	
	public LinkedHashMap<MeshModel,EntitySet<MeshEntity,MeshModel>> getMeshEntities() {
		return this.meshEntities;
	}
	
	public LinkedHashMap<MeshModel,MeshAttachmentSet> getMeshAttachments() {
		return this.meshAttachments;
	}
	
	/**
	 * Only flags each sprite and mesh entity for light recalculation; attachments are not entities
	 * and are not touched.
	 */
	protected void recalculateAllLights() {
		for(int i=0,ii=this.spriteEntities.size(); i<ii; ++i) {
			SpriteEntity spriteEntity = this.spriteEntities.get(i);
			
			spriteEntity.recalculateLights();
		}
		
		for(Map.Entry<MeshModel,EntitySet<MeshEntity,MeshModel>> entrySet : this.meshEntities.entrySet()) {
			EntitySet<MeshEntity,MeshModel> meshEntitySet = entrySet.getValue();
			
			for(int i=0,ii=meshEntitySet.getEntities().size(); i<ii; ++i) {
				MeshEntity meshEntity = meshEntitySet.getEntities().get(i);
				
				meshEntity.recalculateLights();
			}
		}
	}
}
