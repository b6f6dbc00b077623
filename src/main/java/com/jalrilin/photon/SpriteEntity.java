/*
 * Describes a sprite whose size doubles as its bounding radius, with a translucency value that
 * starts at 1.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.sprite.SpriteModel;

public class SpriteEntity extends Entity
{
	private SpriteModel model;
	private float size;
	private float translucency;
	
	public SpriteEntity(SpriteModel model,float size,boolean translucent,boolean visible)
	{
		super(translucent,visible);
		
		this.model=model;
		this.size=size;
		this.translucency=1;
	}
	
	public SpriteModel getModel()
	{
		return model;
	}
	
	public float getSize()
	{
		return size;
	}
	
	public void setSize(float size)
	{
		this.size=size;
	}
	
	public float getTranslucency()
	{
		return translucency;
	}
	
	public void setTranslucency(float translucency)
	{
		this.translucency=translucency;
	}
	
	@Override
	protected boolean isMeshEntity()
	{
		return false;
	}
	
	@Override
	protected boolean isSpriteEntity()
	{
		return true;
	}

	/**
	 * No scale factor applies here, unlike mesh entities; a size of 4 gives a radius of 4.
	 */
	@Override
	public float getBoundingRadius()
	{
		return size;
	}
}
