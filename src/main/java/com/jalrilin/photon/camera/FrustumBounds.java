package com.jalrilin.photon.camera;

import org.lwjgl.util.vector.Vector3f;

/**
 * A class which will encapsulate frustum bounds. A frustum is described by 8
 * points, hence this class will wrap these bounds in the form of vectors.
 * 
 */
public class FrustumBounds
{
	/**
	 * These hold the eight corners exactly as passed, without copies. The getters return the same
	 * instances, so changing a returned vector changes these bounds.
	 */
	private Vector3f topNearLeft;
	private Vector3f topNearRight;
	private Vector3f bottomNearLeft;
	private Vector3f bottomNearRight;
	private Vector3f topFarLeft;
	private Vector3f topFarRight;
	private Vector3f bottomFarLeft;
	private Vector3f bottomFarRight;

	/**
	 * Constructs a new FrustumBounds with the specified points.
	 * 
	 * @param topNearLeft The top left of the near plane.
	 * @param topNearRight The top right of the near plane.
	 * @param bottomNearLeft The bottom left of the near plane.
	 * @param bottomNearRight The bottom right of the near plane.
	 * @param topFarLeft The top left of the far plane.
	 * @param topFarRight The top right of the far plane.
	 * @param bottomFarLeft The bottom left of the far plane.
	 * @param bottomFarRight The bottom right of the far plane.
	 */
	public FrustumBounds( Vector3f topNearLeft , Vector3f topNearRight , Vector3f bottomNearLeft , Vector3f bottomNearRight , Vector3f topFarLeft , Vector3f topFarRight , Vector3f bottomFarLeft , Vector3f bottomFarRight )
	{
		// The arguments are taken in the order near corners first, then far corners, each as
		// top-left, top-right, bottom-left, bottom-right. Camera.calculateFrustumBounds relies on
		// this order. There is no null check.
		super();

		this.topNearLeft = topNearLeft;
		this.topNearRight = topNearRight;
		this.bottomNearLeft = bottomNearLeft;
		this.bottomNearRight = bottomNearRight;
		this.topFarLeft = topFarLeft;
		this.topFarRight = topFarRight;
		this.bottomFarLeft = bottomFarLeft;
		this.bottomFarRight = bottomFarRight;
	}

	/**
	 * Returns the top left bound of the near frustum plane.
	 * 
	 * @return The top left bound of the near frustum plane.
	 */
	public Vector3f getTopNearLeft()
	{
		return topNearLeft;
	}

	/**
	 * Returns the top right bound of the near frustum plane.
	 * 
	 * @return The top right bound of the near frustum plane.
	 */
	public Vector3f getTopNearRight()
	{
		return topNearRight;
	}

	/**
	 * Returns the bottom left bound of the near frustum plane.
	 * 
	 * @return The bottom left bound of the near frustum plane.
	 */
	public Vector3f getBottomNearLeft()
	{
		return bottomNearLeft;
	}

	/**
	 * Returns the bottom right bound of the near frustum plane.
	 * 
	 * @return The bottom right bound of the near frustum plane.
	 */
	public Vector3f getBottomNearRight()
	{
		return bottomNearRight;
	}

	/**
	 * Returns the top left bound of the far frustum plane.
	 * 
	 * @return The top left bound of the far frustum plane.
	 */
	public Vector3f getTopFarLeft()
	{
		return topFarLeft;
	}

	/**
	 * Returns the top right bound of the far frustum plane.
	 * 
	 * @return The top right bound of the far frustum plane.
	 */
	public Vector3f getTopFarRight()
	{
		return topFarRight;
	}

	/**
	 * Returns the bottom left bound of the far frustum plane.
	 * 
	 * @return The bottom left bound of the far frustum plane.
	 */
	public Vector3f getBottomFarLeft()
	{
		return bottomFarLeft;
	}

	/**
	 * Returns the bottom right bound of the far frustum plane.
	 * 
	 * @return The bottom right bound of the far frustum plane.
	 */
	public Vector3f getBottomFarRight()
	{
		return bottomFarRight;
	}
}
