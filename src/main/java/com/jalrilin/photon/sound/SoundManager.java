/*
 * Platform-neutral contract for loading, caching and playing sounds and for starting music. Its
 * type parameters bind an implementation to its own sound and music classes.
 */
package com.jalrilin.photon.sound;

public interface SoundManager<S extends Sound, M extends Music>
{

	//************************************************************************//
	public void playSound( S sound, float volume, float chance) throws Exception;

	public void loadSound(S soundfile) throws Exception;

	public void unloadSound(S soundfile) throws Exception;

	public void unloadAllSounds() throws Exception;

	public S getLoadedSound(String id) throws Exception;

	/**
	 * Returns a Track that controls the music after it starts.
	 */
	public Track playMusic( M music, float volume ) throws Exception;

	//************************************************************************//

}
