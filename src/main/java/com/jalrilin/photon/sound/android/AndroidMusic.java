/*
 * Music entry holding an id and an asset file path. AndroidSoundManager opens the path with
 * AssetManager.openFd and streams from it, so no audio data is kept in this object.
 */
package com.jalrilin.photon.sound.android;

import com.jalrilin.photon.sound.Music;

public class AndroidMusic implements Music
{

	//************************************************************************//
	private String id;
	/**
	 * Path inside the app's assets; nothing reads it until playMusic starts a player.
	 */
	private String filePath;
	//************************************************************************//

	//************************************************************************//
	public AndroidMusic(String id, String filePath)
	{
		this.id = id;
		this.filePath = filePath;
	}
	//************************************************************************//

	//************************************************************************//
	@Override
	public String getId()
	{
		return id;
	}
	//************************************************************************//

	//************************************************************************//
	public String getFilePath()
	{
		return filePath;
	}
	//************************************************************************//

}
