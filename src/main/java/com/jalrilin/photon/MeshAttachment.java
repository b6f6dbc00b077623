/*
 * Describes one node in a tree of meshes attached to a MeshEntity: its model, a replaceable model
 * matrix, rotation, scale starting at 1 on each axis, and the points where it meets its parent and
 * itself. setEntity pushes the owning entity down the whole subtree, and Entities walks the same
 * children to index every node by model.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.mesh.MeshModel;

import java.util.ArrayList;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public final class MeshAttachment {

	private MeshEntity				entity;
	private MeshModel				model;
	private Matrix4f				matrix;
	
	private Vector3f				rotation;
	private Vector3f				scale;
	
	private Vector3f				parentAttachmentPoint;
	private Vector3f				selfAttachmentPoint;
	
	// Mutable list
	private ArrayList<MeshAttachment>	children;
	
	/**
	 * The children list is stored as given, not copied, and must not be null, since setEntity and
	 * the indexing in Entities iterate it; a leaf needs an empty list.
	 */
	public MeshAttachment(MeshModel model,Vector3f parentAttachmentPoint,Vector3f selfAttachmentPoint,ArrayList<MeshAttachment> children) {
		this.model					= model;
		this.matrix					= new Matrix4f();
		this.rotation				= new Vector3f();
		this.scale					= new Vector3f(1.0f,1.0f,1.0f);
		this.parentAttachmentPoint	= parentAttachmentPoint;
		this.selfAttachmentPoint	= selfAttachmentPoint;
		this.children				= children;
	}
	
	public MeshEntity getEntity() {
		return this.entity;
	}
	
	protected void setEntity(MeshEntity entity) {
		this.entity = entity;
		
		// Propagate references to descendants
		for(int i=0,ii=this.children.size(); i<ii; i++) {
			MeshAttachment child = this.children.get(i);
			
			child.setEntity(entity);
		}
	}
	
	public MeshModel getModel() {
		return this.model;
	}
	
	public Matrix4f getModelMatrix() {
		return this.matrix;
	}
	
	/**
	 * Replaces the reference, so a matrix obtained earlier from getModelMatrix no longer belongs
	 * to this attachment.
	 */
	protected void setMatrix(Matrix4f matrix) {
		this.matrix = matrix;
	}
	
	public Vector3f getRotation() {
		return this.rotation;
	}

	public Vector3f getScale() {
		return this.scale;
	}

	protected Vector3f getParentAttachmentPoint() {
		return this.parentAttachmentPoint;
	}

	protected Vector3f getSelfAttachmentPoint() {
		return this.selfAttachmentPoint;
	}

	protected ArrayList<MeshAttachment> getChildren() {
		return this.children;
	}
}
