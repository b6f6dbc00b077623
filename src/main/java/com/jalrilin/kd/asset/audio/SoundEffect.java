/*
 * Holds one sound effect entry as plain data: an id fixed at construction, plus a sound file
 * reference and a float volume adjustment that setters can replace.
 */
package com.jalrilin.kd.asset.audio;

import com.jalrilin.kd.asset.Asset;

/**
 * A sound effect.
 */
public class SoundEffect implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String soundFile;
    /**
     * Stored as given with no range check, so zero or negative values pass through unchanged; the
     * no-argument constructor leaves it at 0 and both strings null.
     */
    private float volumeAdjustment;

    protected SoundEffect() {
    }

    public SoundEffect(String id, String soundFile, float volumeAdjustment) {
        this.id = id;
        this.soundFile = soundFile;
        this.volumeAdjustment = volumeAdjustment;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getSoundFile() {
        return soundFile;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    public float getVolumeAdjustment() {
        return volumeAdjustment;
    }

    public void setVolumeAdjustment(float volumeAdjustment) {
        this.volumeAdjustment = volumeAdjustment;
    }
}
