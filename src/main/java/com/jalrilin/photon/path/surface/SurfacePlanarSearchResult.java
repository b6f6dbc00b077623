/*
 * Carries the outcome of a planar search: the node the search ran from, a starting and a target
 * barycentric (u, v) pair, and the per-surface crossings in between. Every field is set once in
 * the constructor and read back unchanged.
 */
package com.jalrilin.photon.path.surface;

import java.util.ArrayList;

/**
 * A result returned from performing a planar surface projection search
 * 
 */
public class SurfacePlanarSearchResult {
	private SurfacePathNode node;
	private float startingBarycentricU;
	private float startingBarycentricV;
	private float targetBarycentricU;
	private float targetBarycentricV;
	
	/**
	 * Holds crossings only for surfaces strictly between the base and target surfaces, so it is
	 * empty when the chain has one or two surfaces.
	 */
	private ArrayList<SurfacePlanarIntersection> intersections;
	
	public SurfacePlanarSearchResult(SurfacePathNode node,float startingBarycentricU,float startingBarycentricV,float targetBarycentricU,float targetBarycentricV,ArrayList<SurfacePlanarIntersection> intersections) {
		this.node = node;
		this.startingBarycentricU = startingBarycentricU;
		this.startingBarycentricV = startingBarycentricV;
		this.targetBarycentricU = targetBarycentricU;
		this.targetBarycentricV = targetBarycentricV;
		this.intersections = intersections;
	}

	public SurfacePathNode getNode() {
		return node;
	}

	/**
	 * Entry getters return the pair stored as starting values and exit getters the pair stored as
	 * target values, so the constructor's argument order decides what each pair means.
	 */
	public float getEntryBarycentricU() {
		return startingBarycentricU;
	}

	public float getEntryBarycentricV() {
		return startingBarycentricV;
	}

	public float getExitBarycentricU() {
		return targetBarycentricU;
	}

	public float getExitBarycentricV() {
		return targetBarycentricV;
	}

	public ArrayList<SurfacePlanarIntersection> getIntersections() {
		return intersections;
	}
	
	
}
