/*
 * Abstract mesh: each instance creates its own ModelMapping, and subclasses supply the surfaces
 * and shine map when asked.
 */
package com.jalrilin.photon.mesh;

import com.jalrilin.photon.ModelMapping;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;

public abstract class Mesh
{
	private ModelMapping						mapping;

	public Mesh()
	{
		this.mapping = new ModelMapping();
	}

	public ModelMapping getMapping()
	{
		return mapping;
	}

	public abstract ArrayList<Surface>			loadSurfaces()throws Exception;

	public abstract ArrayList<Vector2f>			loadShineMap()throws Exception;
}
