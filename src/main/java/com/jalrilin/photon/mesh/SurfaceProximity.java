package com.jalrilin.photon.mesh;

/**
 * Linking of the {@link Surface} to the the closest points.
 *
 */
public class SurfaceProximity {

	/**
	 * The Surface to which the points are closest.
	 */
	private Surface surface;
	/**
	 * The calculated closest points
	 */
	private Vertex[] closestPoints;

	/**
	 * Constructor.
	 * 
	 * @param surface
	 *            The surface to link the points to
	 * @param closestPoints
	 *            The points which are closest to the surface
	 */
	public SurfaceProximity(Surface surface,
			                Vertex[] closestPoints) {
		// Both arguments are stored by reference, with no copy and no null check.
		this.surface = surface;
		// Later changes the caller makes to this array show through getClosestPoints().
		this.closestPoints = closestPoints;
	}

	/**
	 * Gets the surface this class links the points to.
	 * 
	 * @return The surface
	 */
	public Surface getSurface() {
		return surface;
	}

	/**
	 * Gets the array of points closest to the linked surface.
	 * 
	 * @return Array of closest points
	 */
	public Vertex[] getClosestPoints() {
		// The same array instance is returned every time, so changes made through it affect this
		// object.
		return closestPoints;
	}
}
