/*
 * Plays music and sound by file path, frees loaded sounds and reports whether sound memory is
 * transient.
 */
package com.jalrilin.kd.client.service;

import com.jalrilin.photon.sound.Track;

public interface AudioService
{
    /**
     * Returns the Track that was started, so the caller can keep a handle to the playing music.
     */
    Track playMusic(String filePath) throws Exception;
    
    void playSound(String filePath) throws Exception;
    
    void unloadSounds();
    
    boolean usesTransientSoundMemory();
}
