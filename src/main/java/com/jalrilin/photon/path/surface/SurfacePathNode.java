package com.jalrilin.photon.path.surface;

import com.jalrilin.photon.mesh.Surface;

/**
 * Object which represents a node in a surface graph used in performing a search over a surface mesh.
 * 
 */
public class SurfacePathNode {
	
	private Surface surface;
	/**
	 * A null parent marks the starting node. Following parents from any node gives the path back
	 * to the origin.
	 */
	private SurfacePathNode parentNode;
	/**
	 * Starts at 0 until the finder sets it. The A* finder stores steps from the start plus the
	 * heuristic here.
	 */
	private float nodeCost;
	
	public SurfacePathNode(Surface surface,SurfacePathNode parentNode) {
		this.surface = surface;
		this.parentNode = parentNode;
		nodeCost = 0f;
	}
	
	public Surface getSurface() {
		return surface;
	}
	
	public SurfacePathNode getParentNode() {
		return parentNode;
	}
	
	public boolean isStartingNode() {
		return parentNode==null;
	}
	
	public float getNodeCost() {
		return nodeCost;
	}
	
	public void setNodeCost(float nodeCost) {
		this.nodeCost = nodeCost;
	}
}
