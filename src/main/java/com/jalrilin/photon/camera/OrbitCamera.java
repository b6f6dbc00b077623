package com.jalrilin.photon.camera;

import com.jalrilin.photon.PhotonUtils;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * A camera that orbits around a pivot point defined by the view. Given a
 * specific view position, the camera eye can be calculated from rotations.
 * 
 */
public class OrbitCamera extends Camera
{
	/**
	 * This defaults to 0, which puts the eye on the view point until it is set.
	 */
	private float distanceFromView;
	/**
	 * orbit.x turns the eye about the Y axis and orbit.y about the X axis, both in radians as
	 * Matrix4f.rotate expects.
	 */
	private Vector2f orbit = new Vector2f( 0 , 0 );
	
	private Vector3f calculatedEyePosition = new Vector3f();
	
	/**
	 * invertX flips the X axis that orbit.y turns about, and invertY flips the Y axis that orbit.x
	 * turns about. Either one reverses that rotation's direction.
	 */
	private boolean invertX = false , invertY = false;
	
	/**
	 * Constructs a new instance of this camera with the draw distances
	 * specified.
	 * 
	 * @param minimumDrawDistance Everything in front along the Z plane will not
	 * be rendered.
	 * @param maximumDrawDistance Everything else beyond along the Z plane will
	 * not be rendered.
	 */
	public OrbitCamera( float minimumDrawDistance , float maximumDrawDistance )
	{
		super( minimumDrawDistance , maximumDrawDistance );
	}

	/**
	 * Returns the current orbit angles of the camera around each axis.
	 * 
	 * @return The orbit angle of the camera.
	 */
	public Vector2f getOrbit()
	{
		return orbit;
	}

	/**
	 * Sets the current orbit angles of the camera around each axis. The camera
	 * eye position will not be updated with this method call. Update must be
	 * called for any of the angles to take effect.
	 * 
	 * @param orbit The new orbit angle for the camera.
	 * @see Camera#update()
	 */
	public void setOrbit( Vector2f orbit )
	{
		this.orbit = orbit;
	}

	/**
	 * Returns the distance from eye to view, measured along the z-axis before
	 * the orbit rotations are applied.
	 * 
	 * @return The eye relative view distance
	 */
	public float getDistanceFromView()
	{
		return distanceFromView;
	}

	/**
	 * Sets the distance from eye to view. The eye will not be affected until
	 * recalculation with update().
	 * 
	 * @param distanceFromView The new view distance
	 * @see OrbitCamera#getDistanceFromView()
	 * @see Camera#update()
	 */
	public void setDistanceFromView( float distanceFromView )
	{
		this.distanceFromView = distanceFromView;
	}

	/**
	 * Returns whether the rotation around the X axis is inverted.
	 * 
	 * @return Whether the X axis rotation is inverted or not.
	 */
	public boolean isInvertX()
	{
		return invertX;
	}

	/**
	 * Marks whether the rotation around the X axis should be inverted.
	 * 
	 * @param invertX Whether the X axis rotation should be inverted or not.
	 */
	public void setInvertX( boolean invertX )
	{
		this.invertX = invertX;
	}

	/**
	 * Returns whether the rotation around the Y axis is inverted.
	 * 
	 * @return Whether the Y axis rotation is inverted or not.
	 */
	public boolean isInvertY()
	{
		return invertY;
	}

	/**
	 * Marks whether the rotation around the Y axis should be inverted.
	 * 
	 * @param invertY Whether the Y axis rotation should be inverted or not.
	 */
	public void setInvertY( boolean invertY )
	{
		this.invertY = invertY;
	}

	@Override
	public Vector3f getEyePosition()
	{
		// This is the eye from the last update(). It is the origin before the first update().
		return calculatedEyePosition;
	}

	@Override
	public void update()
	{
		// Before rotation, the eye sits distanceFromView along +z from the view.
		calculatedEyePosition = new Vector3f(
						view.getX(),
						view.getY(),
						view.getZ() + distanceFromView );

		Matrix4f originPooler = new Matrix4f();
		// negate writes into the new vector, so view itself is left unchanged.
		originPooler.translate( view.negate( new Vector3f() ) );

		Matrix4f originUnpooler = new Matrix4f();
		originUnpooler.translate( view );
		
		Matrix4f rotationX = new Matrix4f();
		rotationX.translate( new Vector3f() );
		rotationX.rotate( orbit.getY() , PhotonUtils.normaliseVector( new Vector3f( invertX ? -1 : 1 , 0 , 0 ) ) );
		
		// unpooler * rotation * pooler moves the view to the origin, rotates there, and moves it
		// back, so the eye pivots around the view.
		Matrix4f finalRotationX = Matrix4f.mul( originUnpooler , rotationX , new Matrix4f() );
		finalRotationX = Matrix4f.mul( finalRotationX , originPooler , new Matrix4f() );
		
		calculatedEyePosition = new Vector3f( Matrix4f.transform( finalRotationX , new Vector4f( calculatedEyePosition.getX() , calculatedEyePosition.getY() , calculatedEyePosition.getZ() , 1 ) , new Vector4f() ) );
		
		// The Y-axis turn is applied after the X-axis turn. Swapping the order gives a different
		// eye for the same angles.
		Matrix4f rotationY = new Matrix4f();
		rotationY.translate( new Vector3f() );
		rotationY.rotate( orbit.getX() , PhotonUtils.normaliseVector( new Vector3f( 0 , invertY ? -1 : 1 , 0 ) ) );
		
		Matrix4f finalRotationY = Matrix4f.mul( originUnpooler , rotationY , new Matrix4f() );
		finalRotationY = Matrix4f.mul( finalRotationY , originPooler , new Matrix4f() );
		
		calculatedEyePosition = new Vector3f( Matrix4f.transform( finalRotationY , new Vector4f( calculatedEyePosition.getX() , calculatedEyePosition.getY() , calculatedEyePosition.getZ() , 1 ) , new Vector4f() ) );
		
		// This runs last so the view matrix uses the eye just computed.
		super.update();
	}
}
