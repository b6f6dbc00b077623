/*
 * Named Model that pairs a Mesh with the Sprite drawn on it and a bounding radius. The mesh and
 * sprite can be swapped after construction, while the radius stays fixed.
 */
package com.jalrilin.photon.mesh;

import com.jalrilin.photon.Model;
import com.jalrilin.photon.sprite.Sprite;

public class MeshModel extends Model
{
	private Mesh	mesh;
	private Sprite	sprite;
	private float	boundingRadius;
	
	public MeshModel(String name,Mesh mesh,Sprite sprite,float boundingRadius)
	{
		super(name);
		this.mesh=mesh;
		this.sprite=sprite;
		this.boundingRadius=boundingRadius;
	}

	public Mesh getMesh()
	{
		return mesh;
	}

	public void setMesh(Mesh mesh)
	{
		this.mesh=mesh;
	}

	public Sprite getSprite()
	{
		return sprite;
	}

	public void setSprite(Sprite sprite)
	{
		this.sprite=sprite;
	}

	public float getBoundingRadius()
	{
		return boundingRadius;
	}
}
