/*
 * Holds a mesh model together with per-entity rotation, scale, roll settings, a model matrix and
 * an optional list of attachments that are each pointed back at this entity. The matrix uses a
 * dirty flag. The recalculateMatrix, setStaticModelMatrix and setDynamicModelMatrix methods raise
 * it, and matrixNeedsRecalculating reports and clears it in one call. A static matrix replaces the
 * held matrix object and is reported through usesStaticMatrix until setDynamicModelMatrix clears
 * that flag.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.mesh.MeshModel;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class MeshEntity extends Entity
{
	private boolean containsAttachments;
	private List<MeshAttachment> attachments;
	private MeshModel model;
	private Vector3f rotation;
	private Vector3f scale;
	private Vector3f rollDirection;
	private float rollDistance;

	private Matrix4f modelMatrix;
	private boolean matrixUpdate;
	private boolean staticMatrix;
	
	public MeshEntity(MeshModel model,List<MeshAttachment> attachments,boolean translucent,boolean visible)
	{
		this(model,translucent,visible);
		
		// Entities built without a list keep hasAttachments false until an attachment is added.
		containsAttachments=true;
		this.attachments=attachments;
		
		// A null list throws NullPointerException here, after containsAttachments has already been
		// set.
		for(int index=0, count=attachments.size(); index<count; index++)
		{
			attachments.get(index).setEntity(this);
		}
	}
	
	public MeshEntity(MeshModel model,boolean translucent,boolean visible)
	{
		super(translucent,visible);
		
		this.model=model;
		
		rotation=new Vector3f();
		// A unit scale makes getBoundingRadius equal the model's own radius until the scale vector
		// is changed.
		scale=new Vector3f(1.0f,1.0f,1.0f);
		
		rollDirection=null;
		rollDistance=0.0f;
		
		modelMatrix=new Matrix4f();
		// Starting raised means the first matrixNeedsRecalculating call returns true.
		matrixUpdate=true;
		staticMatrix=false;
	}
	
	public MeshModel getModel()
	{
		return model;
	}
	
	public Vector3f getRotation()
	{
		return rotation;
	}

	public Vector3f getScale()
	{
		return scale;
	}

	public Vector3f getRollDirection()
	{
		return rollDirection;
	}

	public void setRollDirection(Vector3f rollDirection)
	{
		this.rollDirection=rollDirection;
	}

	public float getRollDistance()
	{
		return rollDistance;
	}

	public void setRollDistance(float rollDistance)
	{
		this.rollDistance=rollDistance;
	}
	
	@Override
	protected boolean isMeshEntity()
	{
		return true;
	}
	
	@Override
	protected boolean isSpriteEntity()
	{
		return false;
	}
	
	@Override
	public float getBoundingRadius()
	{
		// Uses the largest scale axis so the sphere still covers a stretched mesh, e.g. model
		// radius 2 with scale (1,3,0.5) gives 2*3=6.
		return model.getBoundingRadius()*Math.max(Math.max(scale.getX(),scale.getY()),scale.getZ());
	}
	
	public void recalculateMatrix()
	{
		matrixUpdate=true;
	}
	
	/**
	 * Returns true once per raise: the flag is cleared here, so a second caller gets false until
	 * another change.
	 */
	protected boolean matrixNeedsRecalculating()
	{
		if(matrixUpdate)
		{
			matrixUpdate=false;
			return true;
		}
		
		return false;
	}
	
	protected boolean usesStaticMatrix()
	{
		return staticMatrix;
	}
	
	public Matrix4f getModelMatrix()
	{
		return modelMatrix;
	}
	
	protected void setModelMatrix(Matrix4f matrix)
	{
		modelMatrix=matrix;
	}
	
	/**
	 * The given matrix object itself becomes the model matrix, so later edits to it show through
	 * getModelMatrix.
	 */
	public void setStaticModelMatrix(Matrix4f staticMatrix)
	{
		modelMatrix=staticMatrix;
		
		this.staticMatrix=true;
		matrixUpdate=true;
	}
	
	public void setDynamicModelMatrix()
	{
		// Keeps the current matrix object and only drops the static flag, so a matrix passed
		// earlier stays until it is replaced.
		staticMatrix=false;
		matrixUpdate=true;
	}
	
	public boolean hasAttachments()
	{
		return containsAttachments;
	}
	
	public List<MeshAttachment> getAttachments()
	{
		return attachments;
	}
	
	public void addAttachment(MeshAttachment attachment)
	{
		// The list is created on the first add, and hasAttachments turns true then; for an entity
		// built with a list, new attachments go into that caller's list.
		if(attachments==null)
		{
			attachments=new ArrayList<MeshAttachment>();
			containsAttachments=true;
		}
		attachments.add(attachment);
		attachment.setEntity(this);
	}
}
