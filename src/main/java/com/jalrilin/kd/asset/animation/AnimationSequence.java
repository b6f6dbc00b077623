package com.jalrilin.kd.asset.animation;

import com.jalrilin.infinity.Utils;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.asset.animation.action.AnimationAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a KD animation.
 * 
 * This class is only a container for the actual animation data - it just
 * contains the information about the animation and doesn't actually do
 * anything.
 * 
 *
 */
public class AnimationSequence implements Asset{

	private static final long serialVersionUID = 1L;
	private String id;
	private List<Anchor> anchors;
    private List<Event> events;
    private long duration;
    private long waitTime;
    private String sound;

    /**
     * Leaves id, anchors and events null and both times at zero, so getAnchors and getEvents
     * return null on an instance made this way until the fields are filled.
     */
    protected AnimationSequence(){}
    
    /**
     * Creates a new empty animation.  An animation animates the properties
     * of the anchors, which are also defined by the animation.  An anchor is
     * a named point used as a reference point for actions.
     * 
     * @param id ID of the animation
     */
    public AnimationSequence(String id){
        this.id = id;
        this.anchors = new ArrayList<>();
        this.events = new ArrayList<>();
        // Both times start at zero and sound stays null. Duration is never derived from event
        // delays, so it must be set explicitly.
        duration = 0;
        waitTime = 0;
    }

    @Override
    public String getId() {
        return id;
    }
    
    /**
     * Returns the duration of the animation in milliseconds.
     * 
     * @return The duration of the animation in milliseconds.
     */
    public long getDuration(){
        return duration;
    }
    
    /**
     * Sets the duration of the animation in milliseconds.
     * 
     * @param duration The duration of the animation in milliseconds.
     */
    public void setDuration(long duration){
        this.duration = duration;
    }
    
    /**
     * Returns the length of time in milliseconds that should be waited
     * before resuming.
     * 
     * @return The length of time in milliseconds that should be waited
     *         before resuming.
     */
    public long getWaitTime(){
        return waitTime;
    }
    
    /**
     * Sets the length of time in milliseconds that should be waited
     * before resuming.
     * 
     * @param waitTime The length of time in milliseconds that should be
     *                 waited before resuming.
     */
    public void setWaitTime(long waitTime){
        this.waitTime = waitTime;
    }
    
    /**
     * Returns the sound of the animation.
     * 
     * @return The sound of the animation.
     */
    public String getSound(){
        // Null unless setSound has been called.
        return sound;
    }
    
    /**
     * Sets the sound of the animation.
     * 
     * @param sound The sound of the animation.
     */
    public void setSound(String sound){
        this.sound = sound;
    }
    
    /**
     * Returns a modifiable view of the various anchors defined by this
     * animation.
     * 
     * @return A modifiable view of the anchors defined by this animation.
     */
    public List<Anchor> getAnchors(){
        // The stored list itself is returned, not a copy, so adding or removing anchors through it
        // changes this animation.
        return anchors;
    }
    
    /**
     * Returns a modifiable view of the various events that occur during the
     * animation.
     * 
     * @return A modifiable view of the events that occur during the animation.
     */
    public List<Event> getEvents(){
        // Same stored list. No sorting by delay is done, so events stay in the order they were
        // added.
        return events;
    }
    
    /**
     * An anchor is essentially a reference point referred to by the
     * animation.
     * 
     *
     */
    public static class Anchor implements Transferable{
        
        private static final long serialVersionUID = 1L;
        
        private String id;
        private float offsetX;
        private float offsetY;
        private float offsetZ;
        
        /**
         * Leaves id null and all offsets at zero.
         */
        protected Anchor(){}
        
        /**
         * Creates a new anchor.
         * 
         * @param id ID of the anchor
         * @param offsetX X offset of the anchor
         * @param offsetY Y offset of the anchor
         * @param offsetZ Z offset of the anchor
         */
        public Anchor(String id,float offsetX,float offsetY,float offsetZ){
            this.id = id;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
        }
        
        /**
         * Returns the ID of the anchor.
         * 
         * @return The ID of the anchor.
         */
        public String getId(){
            return id;
        }
        
        /**
         * Returns the X offset of the anchor
         * 
         * @return The X offset of the anchor.
         */
        public float getOffsetX(){
            return offsetX;
        }
        
        /**
         * Returns the Y offset of the anchor
         * 
         * @return The Y offset of the anchor.
         */
        public float getOffsetY(){
            return offsetY;
        }
        
        /**
         * Returns the Z offset of the anchor
         * 
         * @return The Z offset of the anchor.
         */
        public float getOffsetZ(){
            return offsetZ;
        }
        
        @Override
        public String toString(){
            // Offsets print as default float text, so an anchor "a" at 0, 1.5, 0 gives "a: 0.0,
            // 1.5, 0.0".
            return id + ": " + offsetX + ", " + offsetY + ", " + offsetZ;
        }
    }
    
    /**
     * Represents something that happens at a time during the animation.
     * 
     *
     */
    public static class Event implements Transferable{
        
        private static final long serialVersionUID = 1L;
        
        private long delay;
        private long repeatInterval;
        private List<AnimationAction> actions;
        
        /**
         * Leaves actions null, so getActions returns null on an instance made this way.
         */
        protected Event(){}
        
        /**
         * Creates a new event.
         * 
         * @param delay The length of time in milliseconds into the animation
         *              that this event happens
         * @param repeatInterval The amount of time in milliseconds that should
         *        elapse between subsequent applications of the event.  If this
         *        value is zero, the event will not be repeated.
         */
        public Event(long delay,long repeatInterval){
            // Neither value is checked. A zero repeatInterval means no repetition, and negative
            // values are stored as given.
            this.delay = delay;
            this.repeatInterval = repeatInterval;
            this.actions = new ArrayList<>();
        }
        
        /**
         * Returns the length of time in milliseconds into the animation that
         * this event happens.
         * 
         * @return The length of time in milliseconds into the animation that
         *         this event happens.
         */
        public long getDelay(){
            return delay;
        }
        
        /**
         * Returns the amount of time in milliseconds that should elapse between
         * subsequent applications of the event.  If this value is zero, the
         * event will not be repeated.
         * 
         * @return The amount of time in milliseconds that should elapse between
         *         subsequent applications of the event.
         */
        public long getRepeatInterval(){
            return repeatInterval;
        }
        
        /**
         * Returns a modifiable view of the actions that will occur when this
         * event occurs.
         * 
         * @return A modifiable view of the actions that will occur when this
         *         event occurs.
         */
        public List<AnimationAction> getActions(){
            // Returns the stored list itself, so changes made through it alter this event.
            return actions;
        }
        
        @Override
        public String toString(){
            // Any nonzero interval, negative included, adds the repeating marker, and the interval
            // value itself is never printed. For delay 500 with repeat 100 the text starts "500:
            // @repeating " with two spaces.
            return delay + ": " + (repeatInterval == 0 ? "" : " @repeating ") + Utils.printArray(", ",actions);
        }
    }
}
