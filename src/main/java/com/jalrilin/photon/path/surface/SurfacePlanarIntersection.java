/*
 * Holds one surface crossed by a planar search, with the points where the traced line enters and
 * leaves that triangle as barycentric (u, v) pairs. All values are fixed by the constructor and
 * only read back through getters.
 */
package com.jalrilin.photon.path.surface;

import com.jalrilin.photon.mesh.Surface;

/**
 * A simple pojo which represents an intersection of a set of points with a surface in the mesh
 * 
 */
public class SurfacePlanarIntersection {
	private Surface surface;
	private float entryBarycentricU;
	private float entryBarycentricV;
	
	private float exitBarycentricU;
	private float exitBarycentricV;
	
	/**
	 * The search fills the entry pair from the edge crossing nearest the target point, and the
	 * exit pair from the crossing nearest the end of the traced segment.
	 */
	public SurfacePlanarIntersection(Surface surface,float entryBarycentricU,float entryBarycentricV,float exitBarycentricU,float exitBarycentricV) {
		this.surface = surface;
		this.entryBarycentricU = entryBarycentricU;
		this.entryBarycentricV = entryBarycentricV;
		this.exitBarycentricU = exitBarycentricU;
		this.exitBarycentricV = exitBarycentricV;
	}

	public Surface getSurface() {
		return surface;
	}

	public float getEntryBarycentricU() {
		return entryBarycentricU;
	}

	public float getEntryBarycentricV() {
		return entryBarycentricV;
	}

	public float getExitBarycentricU() {
		return exitBarycentricU;
	}

	public float getExitBarycentricV() {
		return exitBarycentricV;
	}
	
	
}
