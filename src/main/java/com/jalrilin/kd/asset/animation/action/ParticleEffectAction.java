package com.jalrilin.kd.asset.animation.action;

import com.jalrilin.kd.asset.animation.AnimationContext;

/**
 * Represents the action of playing a particle effect at an anchor.
 * 
 *
 */
public class ParticleEffectAction implements AnimationAction{

    private static final long serialVersionUID = 1L;
    
    private String effectId;
    private String anchorId;
    private boolean attached;
    private long duration;
    
    /**
     * Leaves both IDs null, attached false and duration zero.
     */
    protected ParticleEffectAction(){}
    
    /**
     * Creates a new particle effect action
     * 
     * @param effectId ID of the particle effect
     * @param anchorId ID of the anchor to play the particle effect at
     * @param attached True if the effect should be attached to the anchor provided, false otherwise
     * @param duration The amount of time (in milliseconds) to play the effect for
     */
    public ParticleEffectAction(String effectId,String anchorId,boolean attached,long duration){
        this.effectId = effectId;
        this.anchorId = anchorId;
        this.attached = attached;
        // Stored unchecked; nothing here relates it to the particle effect asset's own duration.
        this.duration = duration;
    }

    /**
     * Returns the ID of the particle effect
     * 
     * @return ID of the particle effect
     */
    public String getEffectId(){
        return effectId;
    }

    /**
     * Returns the ID of the anchor to play the particle effect at
     * 
     * @return The ID of the anchor to play the particle effect at
     */
    public String getAnchorId(){
        return anchorId;
    }

    /**
     * Returns true if the effect should be attached to the anchor provided,
     * false otherwise
     * 
     * @return True if the effect should be attached to the anchor provided,
     *         false otherwise
     */
    public boolean isAttached(){
        return attached;
    }

    /**
     * Returns the amount of time (in milliseconds) to play the effect for
     * 
     * @return The amount of time (in milliseconds) to play the effect for
     */
    public long getDuration(){
        return duration;
    }
    
    @Override
    public void invoke(AnimationContext context) throws Exception{
        // effectId goes in as the particle animation argument. The two String IDs are adjacent, so
        // swapping them would still compile.
        context.onParticleEffect(effectId,anchorId,attached,duration);
    }
    
    @Override
    public String toString(){
        // Duration prints as the raw long in milliseconds; no number formatting is applied here.
        return "Particle Effect [" + effectId + "] @anchor [" + anchorId + "] @attached " + attached + " @duration " + duration;
    }
}
