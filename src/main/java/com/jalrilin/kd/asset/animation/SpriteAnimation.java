package com.jalrilin.kd.asset.animation;

import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an animation for KD graphical sprites.
 * 
 *
 */
public class SpriteAnimation implements Asset{
    
    private static final long serialVersionUID = 1L;
    
    private String id;
    private long interval;
    private List<String> textures;
    
    /**
     * Leaves interval at 0 and textures null, unlike the public constructor.
     */
    protected SpriteAnimation(){}
    
    /**
     * Creates a new sprite animation.
     * 
     * @param id ID of the sprite animation
     */
    public SpriteAnimation(String id){
        this.id = id;
        // Defaults to 50 ms per frame, i.e. 20 frames per second, until setInterval is called.
        interval = 50;
        textures = new ArrayList<>();
    }
    
    @Override
    public String getId(){
        return id;
    }
    
    /**
     * Returns the interval between each frame of the animation, measured in
     * milliseconds.
     * 
     * @return The interval between each frame of the animation, measured in
     *         milliseconds
     */
    public long getInterval(){
        return interval;
    }
    
    /**
     * Sets the interval between each frame of the animation, measured in
     * milliseconds
     * 
     * @param interval The interval between each frame of the animation,
     *                 measured in milliseconds
     */
    public void setInterval(long interval){
        // Stored unchecked; zero or negative values are accepted.
        this.interval = interval;
    }
    
    /**
     * Returns a modifiable view of the textures which are cycled through in
     * the animation.
     * 
     * @return A modifiable view of the textures which are cycled through in
     *         the animation.
     */
    public List<String> getTextures(){
        // Returns the stored list itself, so changes through it alter the animation.
        return textures;
    }
}
