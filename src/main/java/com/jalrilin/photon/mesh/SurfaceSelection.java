package com.jalrilin.photon.mesh;

/**
 * Linking of a a surface which has been selected via the object which contains
 * it, along with the location on the surface that was clicked via barycentric
 * co-ordinates.
 * <p>
 * Barycentric values must be calculated in respect to the vertices in the
 * surface.
 *
 */
public class SurfaceSelection {

	/**
	 * The surface selected
	 */
	private Surface surface;
	/**
	 * The barycentric u value for the location on the surface that was clicked
	 */
	private float barycentricU;
	/**
	 * The barycentric v value for the location on the surface that was clicked
	 */
	private float barycentricV;
	/**
	 * The distance the surface is from the photon camera, used to sort multiple
	 * selections of a surface which have no depth buffer. -1 is the default
	 * value and indicates the distance wasn't calculated.
	 */
	private float distanceFromCamera;

	/**
	 * Constructor.
	 * <p>
	 * Sets barycentric values to zero.
	 * 
	 * @param surface
	 *            The surface selected
	 */
	public SurfaceSelection(Surface surface) {
		this.surface = surface;
		// Zero u and v stay in place until the setters are called.
		this.barycentricU = 0;
		this.barycentricV = 0;
		// -1 is the marker for "not calculated". Code that sorts by distance has to treat negative
		// values as unknown, not as the closest.
		this.distanceFromCamera = -1;
	}

	/**
	 * Gets the surface selected
	 * 
	 * @return The surface
	 */
	public Surface getSurface() {
		return surface;
	}

	/**
	 * Gets the barycentric u value for the location on the surface that was
	 * clicked
	 * 
	 * @return The barycentric u value
	 */
	public float getBarycentricU() {
		return barycentricU;
	}

	/**
	 * Gets the barycentric v value for the location on the surface that was
	 * clicked
	 * 
	 * @return The barycentric v value
	 */
	public float getBarycentricV() {
		return barycentricV;
	}

	/**
	 * Gets the distance the surface is from the photon camera, used to sort
	 * multiple selections of a surface which have no depth buffer. -1 indicates
	 * this value was not calculated.
	 * 
	 * @return The distance from the photon camera.
	 */
	public float getDistanceFromCamera() {
		return distanceFromCamera;
	}

	/**
	 * Sets the surface selected
	 * 
	 * @param surface
	 *            The surface
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	/**
	 * Sets the barycentric u value for the location on the surface that was
	 * clicked
	 * 
	 * @param barycentricU
	 */
	public void setBarycentricU(float barycentricU) {
		// Any float is accepted, with no range check, so values outside 0 to 1 are stored
		// unchanged.
		this.barycentricU = barycentricU;
	}

	/**
	 * Sets the barycentric v value for the location on the surface that was
	 * clicked
	 * 
	 * @param barycentricV
	 */
	public void setBarycentricV(float barycentricV) {
		this.barycentricV = barycentricV;
	}

	/**
	 * Sets the distance the surface is from the photon camera, used to sort
	 * multiple selections of a surface which have no depth buffer. -1 is the
	 * default value and indicates the distance wasn't calculated.
	 * 
	 * @param distanceFromCamera
	 *            The distance the surface is from the photon camera
	 */
	public void setDistanceFromCamera(float distanceFromCamera) {
		// Any value is accepted. Passing -1 again marks the distance as not calculated.
		this.distanceFromCamera = distanceFromCamera;
	}
}
