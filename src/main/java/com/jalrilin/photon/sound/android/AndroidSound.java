/*
 * Sound backed by an asset file whose contents AndroidSoundManager reads fully into memory. The
 * loaded flag and the byte array change together, through setLoaded and setUnloaded, and playback
 * reads the bytes from this object.
 */
package com.jalrilin.photon.sound.android;

import com.jalrilin.photon.sound.Sound;

public class AndroidSound extends Sound
{

	//************************************************************************//
	private boolean loaded;
	/**
	 * Asset path passed to AssetManager.open when loadSound reads the file.
	 */
	private String filePath;
	/**
	 * Whole file contents while loaded and null otherwise; playback serves the player from this
	 * array through a MediaDataSource.
	 */
	private byte[] data;
	//************************************************************************//

	//************************************************************************//
	public AndroidSound(String id, String filePath)
	{
		super(id);
		this.filePath = filePath;
		loaded = false;
	}
	//************************************************************************//

	//************************************************************************//
	public String getFilePath()
	{
		return filePath;
	}
	//************************************************************************//

	//************************************************************************//
	public boolean isLoaded()
	{
		return loaded;
	}
	//************************************************************************//

	//************************************************************************//
	protected void setLoaded(byte[] data)
	{
		// The flag and the data are set in one call, so isLoaded returning true means an array was
		// supplied. Being protected, only this package and subclasses can change it.
		loaded = true;
		this.data = data;
	}
	//************************************************************************//

	//************************************************************************//
	protected void setUnloaded()
	{
		loaded = false;
		// Dropping the reference lets the array be collected once no playback holds it.
		data = null;
	}
	//************************************************************************//
	
	//************************************************************************//
	protected byte[] getData()
	{
		return data;
	}
	//************************************************************************//

}
