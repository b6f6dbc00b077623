package com.jalrilin.photon.camera;

import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Vector3f;

/**
 * General purpose class which allows frustum querying. Before querying you
 * must set up this class with a Camera instance, which defines the frustum
 * to query against.
 * 
 */
public class FrustumFilter
{
	/**
	 * Converts a field of view in degrees to half of that angle in radians.
	 */
	private final static float ANGLE_VARIANT = 0.008726646f;

	/**
	 * This is null until setupFilter runs, and boundingSphereInFrustum reads it on every query.
	 */
	private Camera filterCamera;

	private float angle;
	private float tangient;
	private float sphereFactorX;
	private float sphereFactorY;
	private Vector3f zProjection;
	private Vector3f xProjection;
	private Vector3f yProjection;
	private Vector3f minusZProjection;
	/**
	 * These scratch values are fields, so each query overwrites the previous query's values.
	 */
	private float projectedX;
	private float projectedY;
	private float projectedZ;
	private float halfWidthX;
	private float halfHeightY;
	private float sphereRadiusX;
	private float sphereRadiusY;

	/**
	 * Set up the frustum filter for use with a Camera. This should be called
	 * and completed before actual queries are run.
	 * 
	 * @param filterCamera The camera as which to perform queries.
	 */
	public void setupFilter( Camera filterCamera )
	{
		this.filterCamera = filterCamera;

		// For fov 50, angle = 50 * π/360 ≈ 0.436 rad (25°) and tangient ≈ 0.466.
		angle = filterCamera.getFieldOfView() * ANGLE_VARIANT;
		tangient = ( float ) Math.tan( angle );
		// Near a slanted side plane the radius is widened by 1 / cos of the half angle. For 25°
		// the factor is ≈ 1.103.
		sphereFactorY = 1 / ( float ) Math.cos( angle );
		// The horizontal half angle is atan(tan * aspect). For aspect 1.5 that is atan(0.699) ≈
		// 35°, giving a factor of ≈ 1.22.
		sphereFactorX = 1 / ( float ) Math.cos( ( float ) Math.atan( tangient * filterCamera.getAspectRatio() ) );

		// Calculate projection vectors.
		zProjection = PhotonUtils.getProjectionVector( filterCamera.getEyePosition(), filterCamera.getView() );
		PhotonUtils.normaliseVector( zProjection );

		xProjection = PhotonUtils.multiplyVectors( filterCamera.getUpVector(), zProjection );
		PhotonUtils.normaliseVector( xProjection );

		yProjection = PhotonUtils.multiplyVectors( zProjection, xProjection );

		minusZProjection = new Vector3f( -zProjection.getX(), -zProjection.getY(), -zProjection.getZ() );
	}

	/**
	 * Returns whether or not a specified bounding sphere centered on a
	 * specified point is in view of this frustum.
	 * 
	 * @param sphereCenter The center of the bounding sphere.
	 * @param sphereRadius The bounding sphere radius.
	 * @return Whether or not the sphere would be visible by this frustum.
	 */
	public boolean boundingSphereInFrustum( Vector3f sphereCenter , float sphereRadius )
	{
		// Projection vector between the sphere center and the eye position.
		Vector3f projectionVector = PhotonUtils.getProjectionVector( sphereCenter, filterCamera.getEyePosition() );

		// Z projection.
		projectedZ = PhotonUtils.getDotProduct( projectionVector, minusZProjection );
		// The near and far limits are widened by the radius, so a sphere that only partly crosses
		// a plane still passes.
		if( projectedZ > filterCamera.getMaximumDrawDistance() + sphereRadius || projectedZ < filterCamera.getMinimumDrawDistance() - sphereRadius )
		{
			return false;
		}

		// X projection.
		projectedX = PhotonUtils.getDotProduct( projectionVector, xProjection );
		// Plane dimensions at point of projection.
		halfWidthX = projectedZ * tangient * filterCamera.getAspectRatio();
		sphereRadiusX = sphereFactorX * sphereRadius;
		if( projectedX > halfWidthX + sphereRadiusX || projectedX < -halfWidthX - sphereRadiusX )
		{
			return false;
		}

		// Y projection.
		projectedY = PhotonUtils.getDotProduct( projectionVector, yProjection );
		// Plane dimensions at point of projection.
		halfHeightY = projectedZ * tangient;
		sphereRadiusY = sphereFactorY * sphereRadius;
		if( projectedY > halfHeightY + sphereRadiusY || projectedY < -halfHeightY - sphereRadiusY )
		{
			return false;
		}

		return true;
	}
}
