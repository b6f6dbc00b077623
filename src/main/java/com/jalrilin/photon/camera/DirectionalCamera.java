package com.jalrilin.photon.camera;

import org.lwjgl.util.vector.Vector3f;

/**
 * A non-orbiting camera that requires users to define both the eye position
 * and the view focal point.
 * 
 */
public class DirectionalCamera extends Camera
{
	/**
	 * This defaults to the origin, the same as the default view, so update() before setEyePosition
	 * leaves the eye and the view at the same point with no view direction.
	 */
	private Vector3f eyePosition = new Vector3f();

	/**
	 * Constructs a new instance of this camera with the draw distances
	 * specified.
	 * 
	 * @param minimumDrawDistance Everything in front along the Z plane will not
	 * be rendered.
	 * @param maximumDrawDistance Everything else beyond along the Z plane will
	 * not be rendered.
	 */
	public DirectionalCamera( float minimumDrawDistance , float maximumDrawDistance )
	{
		super( minimumDrawDistance , maximumDrawDistance );
	}
	
	/**
	 * Sets the eye position of the camera. This has to be called prior to
	 * update() if the eye position should differ. Eye position is where the
	 * camera is relative to its view.
	 * 
	 * @param eyePosition The new eye position of the camera.
	 * @see Camera#update()
	 */
	public void setEyePosition( Vector3f eyePosition )
	{
		// The given vector itself is stored, so later changes to it move the eye at the next
		// update().
		this.eyePosition = eyePosition;
	}

	@Override
	public Vector3f getEyePosition()
	{
		return eyePosition;
	}
}
