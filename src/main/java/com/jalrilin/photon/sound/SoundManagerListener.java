/*
 * Callbacks a manager uses to report that sounds or music finished or failed.
 */
package com.jalrilin.photon.sound;

public interface SoundManagerListener<S extends Sound, M extends Music>
{
	
	public void onSoundFinished(S sound);
	
	public void onSoundError(S sound, Exception exception);
	
	public void onMusicFinished(M music);
	
	public void onMusicError(M music, Exception exception);

}
