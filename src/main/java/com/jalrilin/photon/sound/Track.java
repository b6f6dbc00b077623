/*
 * Handle to playing music: fade-out stop, pause, resume, volume change, completion query.
 */
package com.jalrilin.photon.sound;

public interface Track
{
	
	public void stop( long fade, boolean removeTrackInUpdate );
	
	public void pause();
	
	public void resume();
	
	public void setMusicVolumeAdjustment(float musicVolume);
	
	public boolean isFinished();

}
