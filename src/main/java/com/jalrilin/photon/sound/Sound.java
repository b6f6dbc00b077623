/*
 * Base sound description: an id that keys a manager's cache of loaded sounds, plus a volume
 * adjustment fixed when the object is built.
 */
package com.jalrilin.photon.sound;

public class Sound
{

	//************************************************************************//
	protected String id;
	/**
	 * Set only by a constructor; there is no setter, and subclasses can read it because it is
	 * protected.
	 */
	protected float volumeAdjustment;
	//************************************************************************//

	//************************************************************************//
	public Sound(String id)
	{
		this.id = id;
		// Without an explicit adjustment the value is 1.0f.
		volumeAdjustment = 1.0f;
	}
	//************************************************************************//
	
	//************************************************************************//
	public Sound(String id, float volumeAdjustment)
	{
		this.id = id;
		this.volumeAdjustment = volumeAdjustment;
	}
	//************************************************************************//

	//************************************************************************//
	public String getId()
	{
		return id;
	}
	//************************************************************************//
	
	//************************************************************************//
	public float getVolumeAdjustment()
	{
		return volumeAdjustment;
	}
	//************************************************************************//
	
}
