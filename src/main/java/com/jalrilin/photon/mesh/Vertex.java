package com.jalrilin.photon.mesh;

import com.jalrilin.photon.PhotonUtils;

import java.io.Serializable;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A point in space with additional features used by triangles and faces to
 * define structure and appearance using textures.
 *
 */
public class Vertex implements Serializable {

	/**
	 * Changing this value makes previously serialized vertices fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The XYZ position of the point
	 */
	private Vector3f location;
	/**
	 * The directional vector used for lighting
	 */
	private Vector3f normal;
	/**
	 * Point on a texture which maps to the location
	 */
	private Vector2f uv;

	/**
	 * Convenience constructor.
	 * <p>
	 * Initializes location, normal and uv to zero vectors.
	 */
	public Vertex() {
		// A fresh vector is created for each field, so no two default vertices share a vector.
		this(new Vector3f(), new Vector3f(), new Vector2f());
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param location
	 * @param normal
	 */
	public Vertex(Vector3f location,
			      Vector3f normal) {
		this(location, normal, new Vector2f());
	}

	/**
	 * Constructor.
	 * 
	 * @param location
	 * @param normal
	 * @param uv
	 */
	public Vertex(Vector3f location,
			      Vector3f normal,
			      Vector2f uv) {
		// The vectors are kept by reference, so later changes by the caller move this vertex too.
		// Only the copy constructor isolates them.
		this.location = location;
		this.normal = normal;
		this.uv = uv;
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param vertex
	 */
	public Vertex(Vertex vertex) {
		// This is a deep copy: each vector is duplicated, so changing the copy never changes the
		// source vertex.
		this(new Vector3f(vertex.getLocation()),
				new Vector3f(vertex.getNormal()),
				new Vector2f(vertex.getUv()));
	}

	/**
	 * @return The white space location this Vertex represents
	 */
	public Vector3f getLocation() {
		return location;
	}

	/**
	 * @return The directional vector which indicates the normal of this Vertex'
	 *         location
	 */
	public Vector3f getNormal() {
		return normal;
	}

	/**
	 * @return The texture pixel coordinate which the Vertex location maps to on
	 *         the texture bound to the Surface which the Vertex is apart of.
	 */
	public Vector2f getUv() {
		// The live vector is returned. Loaders set UVs in place through it with set(...).
		return uv;
	}

	/**
	 * Determines if the location represents the same location in white space.
	 * 
	 * @param vertex
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameLocation(Vertex vertex) {
		return sameLocation(vertex.getLocation());
	}

	/**
	 * Determines if the location represents the same location in white space.
	 * 
	 * @param whiteSpace
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameLocation(Vector3f whiteSpace) {
		// Floats are compared exactly with ==, so 0.1 computed two different ways may not match.
		// NaN never matches, and -0.0 equals 0.0.
		return whiteSpace.getX() == location.getX() && whiteSpace.getY() == location.getY()
				&& whiteSpace.getZ() == location.getZ();
	}

	/**
	 * Determines if the location of this vertex is the same location in
	 * whitespace, within the specified tolerance.
	 * 
	 * @param whiteSpace
	 * @param tolerance
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameLocation(Vector3f whiteSpace,
			                    float tolerance) {
		// The check is inclusive. With a tolerance of 0.5, a point exactly 0.5 away counts as the
		// same location.
		return PhotonUtils.getDistance(whiteSpace, location) <= tolerance;
	}

	/**
	 * Determines if the normal is the same as the normal in this vertex.
	 * 
	 * @param vertex
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameNormal(Vertex vertex) {
		return sameNormal(vertex.getNormal());
	}

	/**
	 * Determines if the normal is the same as the normal in this vertex.
	 * 
	 * @param normal
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameNormal(Vector3f normal) {
		// Normals are compared exactly with no normalisation, so (0,0,1) and (0,0,2) are
		// different.
		return normal.getX() == this.normal.getX() && normal.getY() == this.normal.getY()
				&& normal.getZ() == this.normal.getZ();
	}

	/**
	 * Determines if the uv is the same uv as the uv in this vertex.
	 * 
	 * @param vertex
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameUv(Vertex vertex) {
		return sameUv(vertex.getUv());
	}

	/**
	 * Determines if the uv is the same uv as the uv in this vertex.
	 * 
	 * @param uv
	 * @return True or False based on the outcome of the comparison
	 */
	public boolean sameUv(Vector2f uv) {
		return uv.getX() == this.uv.getX() && uv.getY() == this.uv.getY();
	}

	/**
	 * Determines if this Vertex is the exact same Vertex.
	 * 
	 * @param vertex
	 * @return True if both Vertex' are exactly the same.
	 */
	public boolean sameVertex(Vertex vertex) {
		// All nine components (three location, three normal, two uv) must be exactly equal.
		return sameLocation(vertex) && sameNormal(vertex) && sameUv(vertex);
	}
}
