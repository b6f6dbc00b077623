/*
 * Mesh held entirely in memory. Its three lists start empty, and each load method returns the
 * stored list itself, so a caller fills or edits the mesh by changing the returned list.
 */
package com.jalrilin.photon.mesh;

import java.io.Serializable;
import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;

/**
 * Mesh is not Serializable, so on deserialization its no-arg constructor runs and the mesh gets a
 * new ModelMapping.
 */
public class MemoryMesh extends Mesh implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	
	private ArrayList<Surface>		surfaces;

	private ArrayList<Vector2f>		shineMap;

	private ArrayList<Vector2f>		reflectionMap;

	public MemoryMesh()
	{
		super();
		this.surfaces=new ArrayList<Surface>();
		this.shineMap=new ArrayList<Vector2f>();
		this.reflectionMap=new ArrayList<Vector2f>();
	}

	@Override
	public ArrayList<Surface> loadSurfaces()
	{
		return surfaces;
	}

	@Override
	public ArrayList<Vector2f> loadShineMap()
	{
		return shineMap;
	}

	public ArrayList<Vector2f> loadReflectionMap()
	{
		return reflectionMap;
	}
}
