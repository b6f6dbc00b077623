package com.jalrilin.photon.mesh;

import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.camera.FrustumFilter;

import org.lwjgl.util.vector.Vector3f;

/**
 * Used to filter out surfaces which are not visible to the current camera.
 */
public class SurfaceFilter extends FrustumFilter {

	/**
	 * Checks if a specified surface is inside the frustum of the current
	 * camera.
	 * 
	 * @param surface
	 * @return True if the surface is inside, false otherwise
	 */
	public boolean surfaceInFrustum(Surface surface) {
		// The circle centre is the mean of the three vertex positions, so the sphere's radius is
		// measured from there.
		Vector3f center = PhotonUtils.getMidPoint(surface.getVertexA().getLocation(),
				                                  surface.getVertexB().getLocation(),
				                                  surface.getVertexC().getLocation());
		// The radius is the largest centre-to-vertex distance, so all three vertices lie within
		// the sphere.
		return boundingSphereInFrustum(center,
				                       Math.max(PhotonUtils.getDistance(center, surface.getVertexA().getLocation()),
				                       Math.max(PhotonUtils.getDistance(center, surface.getVertexB().getLocation()),
				                                PhotonUtils.getDistance(center, surface.getVertexC().getLocation()))));
	}
}
