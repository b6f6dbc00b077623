package com.jalrilin.photon.path.surface;

import com.jalrilin.photon.mesh.Surface;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;

/**
 * Interface for methods which are used to find a path over a surface mesh
 * 
 */
public interface SurfacePathFinder {
	
	/**
	 * The returned node's parent chain leads back to a node with no parent, which sits on the
	 * origin surface.
	 */
	public SurfacePathNode findShortestPath(Surface originSurface, Surface targetSurface,ArrayList<Surface> allSurfaces);
	public SurfacePlanarSearchResult performPlanarSearch(Vector2f targetBarycentricPoint,SurfacePathNode targetNode);
}
