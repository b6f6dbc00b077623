package com.jalrilin.photon.camera;

import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A generic 3D camera class which allows specialised implementations to be
 * created.
 * 
 */
public abstract class Camera
{
	/**
	 * Holds the view that the camera is focused on.
	 */
	protected Vector3f view = new Vector3f( 0, 0, 0 );

	/**
	 * Holds the vector that determines the up direction in relation to the
	 * view.
	 */
	protected Vector3f upVector = new Vector3f( 0, 1, 0 );
	
	/**
	 * Holds the matrix that represents the view transformation.
	 */
	protected Matrix4f viewMatrix = new Matrix4f();
	
	/**
	 * Holds a matrix that represents the projection onto the screen viewport.
	 */
	protected Matrix4f projectionMatrix = new Matrix4f();
	
	/**
	 * Holds the combination of the projection matrix and the view matrix.
	 */
	protected Matrix4f viewProjectionMatrix = new Matrix4f();

	/**
	 * Holds the minimum distance in which the camera will display objects.
	 */
	protected float minimumDrawDistance;
	
	/**
	 * Holds the maximum distance in which the camera will display objects.
	 */
	protected float maximumDrawDistance;
	
	/**
	 * Holds the half height of the near Z plane, calculated during the
	 * projection matrix update.
	 */
	protected float nearHeight;
	
	/**
	 * Holds the aspect ratio that will be used for projection calculation.
	 */
	protected float aspectRatio;
	
	/**
	 * Holds the field of view that will be used for projection calculation.
	 */
	protected float fieldOfView;

	/**
	 * Set by the constructor and by update(), and cleared only by wasUpdated(). The setters never
	 * touch it.
	 */
	private boolean updated;

	/**
	 * Constructs a new Camera instance with the specified draw distances.
	 * 
	 * @param minimumDrawDistance The near distance on the Z plane. Everything
	 * else in front along the Z plane will not be rendered.
	 * @param maximumDrawDistance The far distance on the Z plane. Everything
	 * else beyond along the Z plane will not be rendered.
	 */
	public Camera( float minimumDrawDistance , float maximumDrawDistance )
	{
		super();

		this.minimumDrawDistance = minimumDrawDistance;
		this.maximumDrawDistance = maximumDrawDistance;
		nearHeight = 0;
		aspectRatio = 1;
		fieldOfView = 50;
		// Starts true, so the first wasUpdated() poll reports a change even if update() has not
		// run yet.
		updated = true;
	}

	/**
	 * Recalculates the matrices used for camera transformations. Attributes
	 * which are relevant to the matrices should be set prior to invocation.
	 */
	public void update()
	{
		// The eye is read through getEyePosition() here, so a subclass must have its eye ready
		// before this runs.
		calculateProjectionMatrix( fieldOfView, aspectRatio, minimumDrawDistance, maximumDrawDistance );
		calculateViewMatrix(getEyePosition().getX(), getEyePosition().getY(), getEyePosition().getZ(),
						view.getX(), view.getY(), view.getZ(),
						upVector.getX(), upVector.getY(), upVector.getZ());

		// A fresh matrix is assigned on each update, so a reference taken earlier from a getter
		// keeps the old values.
		viewProjectionMatrix = new Matrix4f();
		// The result is projection times view, so a point is transformed by the view matrix first
		// and the projection second.
		Matrix4f.mul(projectionMatrix, viewMatrix, viewProjectionMatrix);

		updated = true;
	}

	private void calculateProjectionMatrix(float fieldOfView, float aspectRatio, float nearPlane, float farPlane)
	{
		// fieldOfView is in degrees, and fov * PI / 360 is half the angle in radians. For example,
		// fov 50 and near 1 give tan(25°) ≈ 0.466 as the half height.
		nearHeight = ( float ) Math.tan( fieldOfView * Math.PI / 360 ) * nearPlane;
		// This is a half width, so aspect ratio 1.5 gives ≈ 0.699.
		float nearWidth = nearHeight * aspectRatio;
		// The bounds are symmetric, so m20 and m21 come out as 0.
		calculateProjectionMatrix( -nearWidth, nearWidth, -nearHeight, nearHeight, nearPlane, farPlane );
	}

	/**
	 * This uses the glFrustum layout, with fields named mColumnRow, so m23 = -1 copies -z into w.
	 * Equal left and right, equal bottom and top, or equal near and far divide by zero and give
	 * infinite or NaN entries.
	 */
	private void calculateProjectionMatrix( float left, float right, float bottom, float top, float near, float far )
	{
		float near2 = 2 * near;
		float width = right - left;
		float height = top - bottom;
		float depth = far - near;

		projectionMatrix = new Matrix4f();

		projectionMatrix.m00 = near2 / width;
		projectionMatrix.m01 = 0;
		projectionMatrix.m02 = 0;
		projectionMatrix.m03 = 0;

		projectionMatrix.m10 = 0;
		projectionMatrix.m11 = near2 / height;
		projectionMatrix.m12 = 0;
		projectionMatrix.m13 = 0;

		projectionMatrix.m20 = ( right + left ) / width;
		projectionMatrix.m21 = ( top + bottom ) / height;
		// For near 1 and far 100, m22 = -101/99 ≈ -1.020 and m32 = -200/99 ≈ -2.020.
		projectionMatrix.m22 = ( -far - near ) / depth;
		projectionMatrix.m23 = -1;

		projectionMatrix.m30 = 0;
		projectionMatrix.m31 = 0;
		projectionMatrix.m32 = ( -near2 * far ) / depth;
		projectionMatrix.m33 = 0;
	}

	private void calculateViewMatrix(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ)
	{
		Vector3f eyeVector = new Vector3f(eyeX, eyeY, eyeZ);
		Vector3f upVector = new Vector3f(upX, upY, upZ);
		Vector3f z = new Vector3f(eyeX - centerX, eyeY - centerY, eyeZ - centerZ);
		PhotonUtils.normaliseVector(z);
		Vector3f x = PhotonUtils.multiplyVectors(upVector, z);
		PhotonUtils.normaliseVector(x);
		Vector3f y = PhotonUtils.multiplyVectors(z, x);

		Matrix4f viewMatrix = new Matrix4f();
		viewMatrix.m00 = x.getX();
		viewMatrix.m01 = x.getY();
		viewMatrix.m02 = x.getZ();
		// Each translation term is minus the dot product of that axis with the eye, so the eye
		// maps to the origin.
		viewMatrix.m03 = -PhotonUtils.getDotProduct(x, eyeVector);

		viewMatrix.m10 = y.getX();
		viewMatrix.m11 = y.getY();
		viewMatrix.m12 = y.getZ();
		viewMatrix.m13 = -PhotonUtils.getDotProduct(y, eyeVector);

		viewMatrix.m20 = z.getX();
		viewMatrix.m21 = z.getY();
		viewMatrix.m22 = z.getZ();
		viewMatrix.m23 = -PhotonUtils.getDotProduct(z, eyeVector);

		viewMatrix.m30 = 0;
		viewMatrix.m31 = 0;
		viewMatrix.m32 = 0;
		viewMatrix.m33 = 1;

		// The axes were written as columns. Transposing turns them into rows, with the translation
		// in the fourth column. transpose() returns the general Matrix type, hence the cast.
		this.viewMatrix = (Matrix4f) viewMatrix.transpose();
	}
	
	/**
	 * Returns the eye position of the specific camera implementation. This
	 * position is instrumental for calculating transformations and does not
	 * determine what the view is focused on. It defines where it is placed
	 * from the view.
	 * 
	 * @return The eye position for the camera.
	 */
	public abstract Vector3f getEyePosition();
	
	/**
	 * Returns whether or not the camera internal state has been updated since
	 * last invocation of this method. This method should be used to conserve
	 * system resources by only performing graphical updates when something has
	 * changed.
	 * 
	 * @return Whether or not the camera state has been updated since last
	 * invocation of this method.
	 */
	public boolean wasUpdated()
	{
		// This reads and clears the flag, so only the first caller after a change sees true.
		if( updated )
		{
			updated = false;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the vector that represents what the camera is looking at.
	 * 
	 * @return The view of the camera.
	 */
	public Vector3f getView()
	{
		// This returns the live vector. Changing it moves the view at the next update() without
		// setting the updated flag.
		return view;
	}

	/**
	 * Returns the vector that represents what direction defines up in relation
	 * to the view. The up vector is useful for calculating the vector for the
	 * right-hand side of the view.
	 * 
	 * @return The view up vector.
	 */
	public Vector3f getUpVector()
	{
		// This returns the live vector, and changes to it take effect at the next update().
		return upVector;
	}

	/**
	 * Fetch the matrix that represents world transformations with this camera
	 * taken into effect.
	 * 
	 * @return A matrix that represents camera transformations.
	 */
	public Matrix4f getViewMatrix()
	{
		// This field is replaced on every update(), so fetch it again after each update.
		return viewMatrix;
	}

	/**
	 * Get the matrix used to represent the projection onto the screen viewport.
	 * This matrix essentially defines the viewing frustum.
	 * 
	 * @return A matrix that represents a projection onto the viewport.
	 */
	public Matrix4f getProjectionMatrix()
	{
		return projectionMatrix;
	}

	/**
	 * Returns the calculated combination of the view matrix and the projection
	 * matrix.
	 * 
	 * @return The view projection matrix.
	 */
	public Matrix4f getViewProjectionMatrix()
	{
		return viewProjectionMatrix;
	}

	/**
	 * Returns the aspect ratio of the camera. The aspect ratio defines the
	 * width to height ratio of the camera and is used to define the horizontal
	 * field of view.
	 * 
	 * @return The aspect ratio.
	 */
	public float getAspectRatio()
	{
		return aspectRatio;
	}

	/**
	 * Sets the aspect ratio of the camera.
	 * 
	 * @param aspectRatio The new aspect ratio
	 * @see Camera#getAspectRatio()
	 */
	public void setAspectRatio( float aspectRatio )
	{
		// Neither this setter nor the others recompute the matrices. Call update() afterwards.
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Returns the field of view of the camera, in degrees. The field of view
	 * is used to define the vertical frustum of the camera.
	 * 
	 * @return The field of view.
	 */
	public float getFieldOfView()
	{
		return fieldOfView;
	}

	/**
	 * Sets the field of view of the camera, measured in degrees.
	 * 
	 * @param fieldOfView The new field of view
	 * @see Camera#getFieldOfView()
	 */
	public void setFieldOfView( float fieldOfView )
	{
		this.fieldOfView = fieldOfView;
	}

	/**
	 * Returns the maximum draw distance, this is also the back plane of the
	 * camera view frustum.
	 * 
	 * @return The far plane distance of the frustum.
	 */
	public float getMaximumDrawDistance()
	{
		return maximumDrawDistance;
	}

	/**
	 * Sets the maximum draw distance.
	 * 
	 * @param maximumDrawDistance The new far plane distance.
	 * @see Camera#getMaximumDrawDistance()
	 */
	public void setMaximumDrawDistance( float maximumDrawDistance )
	{
		this.maximumDrawDistance = maximumDrawDistance;
	}

	/**
	 * Returns the minimum draw distance, this is also the front plane of the
	 * camera view frustum.
	 * 
	 * @return The minimum draw distance.
	 */
	public float getMinimumDrawDistance()
	{
		return minimumDrawDistance;
	}

	/**
	 * Sets the minimum draw distance.
	 * 
	 * @param minimumDrawDistance The new minimum draw distance.
	 * @see Camera#getMinimumDrawDistance()
	 */
	public void setMinimumDrawDistance( float minimumDrawDistance )
	{
		this.minimumDrawDistance = minimumDrawDistance;
	}
	
	/**
	 * 
	 * @return The height of the near plane.
	 */
	public float getNearHeight()
	{
		// This is the half height computed by update(). It stays 0 until the first update().
		return nearHeight;
	}
	
	/**
	 * Returns a newly instantiated set of FrustumBounds that represent the
	 * cameras frustum in the current state.
	 * 
	 * @return A new frustum bounding object.
	 */
	public FrustumBounds calculateFrustumBounds()
	{
		// Unlike nearHeight, the heights below are full heights, tan(fov/2) * 2 * distance. For
		// example, fov 50 at distance 1 gives ≈ 0.933.
		float radians = ( float ) Math.toRadians( fieldOfView );

		Vector3f direction = PhotonUtils.normaliseVector( PhotonUtils.getProjectionVector( getView(), getEyePosition() ) );
		Vector3f nearCenter = PhotonUtils.translateInDirection( getEyePosition(), direction, getMinimumDrawDistance() );
		Vector3f farCenter = PhotonUtils.translateInDirection( getEyePosition(), direction, getMaximumDrawDistance() );

		float nearHeight = ( float ) Math.tan( radians / 2 ) * 2 * getMinimumDrawDistance();
		float farHeight = ( float ) Math.tan( radians / 2 ) * 2 * getMaximumDrawDistance();
		float nearWidth = getAspectRatio() * nearHeight;
		float farWidth = getAspectRatio() * farHeight;

		// side is perpendicular to both direction and upVector, and it sets the left and right
		// offsets of every corner.
		Vector3f side = PhotonUtils.normaliseVector( Vector3f.cross( direction, this.upVector, new Vector3f() ) );
		Vector3f upVector = Vector3f.cross( side, direction, new Vector3f() );

		Vector3f topCenter = PhotonUtils.translateInDirection( farCenter, upVector, farHeight * 0.5f );
		Vector3f topLeft = PhotonUtils.translateInDirection( topCenter, side, farWidth * -0.5f );
		Vector3f topRight = PhotonUtils.translateInDirection( topCenter, side, farWidth * 0.5f );
		Vector3f bottomLeft = PhotonUtils.translateInDirection( topLeft, upVector, -farHeight );
		Vector3f bottomRight = PhotonUtils.translateInDirection( topRight, upVector, -farHeight );

		Vector3f top2Center = PhotonUtils.translateInDirection( nearCenter, upVector, nearHeight * 0.5f );
		Vector3f top2Left = PhotonUtils.translateInDirection( top2Center, side, -0.5f * nearWidth );
		Vector3f top2Right = PhotonUtils.translateInDirection( top2Center, side, nearWidth * 0.5f );
		Vector3f bottom2Left = PhotonUtils.translateInDirection( top2Left, upVector, -nearHeight );
		Vector3f bottom2Right = PhotonUtils.translateInDirection( top2Right, upVector, -nearHeight );

		// The near corners come first, then the far ones, each in the order top-left, top-right,
		// bottom-left, bottom-right, as the FrustumBounds constructor expects.
		return new FrustumBounds( top2Left, top2Right, bottom2Left, bottom2Right, topLeft, topRight, bottomLeft, bottomRight );
	}
}
