/*
 * Holds the user's music and sound volume, window mode and tip settings in memory. The setters
 * only change these fields and check no range. Subclasses decide how save() persists them, whether
 * window mode is supported, and how shown tips are tracked by id. A caller that changes a value
 * must call save() for it to persist by whatever means the subclass provides.
 */
package com.jalrilin.kd.client.ui;

public abstract class UISettings
{
    private int musicVolume;
    private int soundVolume;
    private boolean windowMode;
    private boolean tipsEnabled;
    
    
    public UISettings(int musicVolume, int soundVolume, boolean windowMode, boolean tipsEnabled)
    {
        super();
        this.musicVolume = musicVolume;
        this.soundVolume = soundVolume;
        this.windowMode = windowMode;
        this.tipsEnabled = tipsEnabled;
    }
    
    /**
     * Records that the tip with this id has been shown, so hasTipBeenDisplayed can report it
     * later.
     */
    public abstract void setTipDisplayed(String id);
    
    public abstract boolean hasTipBeenDisplayed(String id);
    
    public abstract void save();
    
    /**
     * Says whether the platform allows window mode at all, separate from the stored isWindowMode
     * value.
     */
    public abstract boolean windowModeSupported();
    
    public int getMusicVolume()
    {
        return musicVolume;
    }
    
    /**
     * Any int is accepted here; the value is kept only in this object until save() is called.
     */
    public void setMusicVolume(int musicVolume)
    {
        this.musicVolume = musicVolume;
    }
    
    public int getSoundVolume()
    {
        return soundVolume;
    }
    
    public void setSoundVolume(int soundVolume)
    {
        this.soundVolume = soundVolume;
    }
    
    public boolean isWindowMode()
    {
        return windowMode;
    }
    
    public void setWindowMode(boolean windowMode)
    {
        this.windowMode = windowMode;
    }
    
    public boolean areTipsEnabled()
    {
        return tipsEnabled;
    }
    
    public void setTipsEnabled(boolean tipsEnabled)
    {
        this.tipsEnabled = tipsEnabled;
    }
}
