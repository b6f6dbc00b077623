package com.jalrilin.kd.asset.animation.action;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.animation.AnimationContext;

/**
 * Represents an action that an animation performs.
 * 
 *
 */
public interface AnimationAction extends Transferable{
    
    /**
     * Invokes the animation action in the given animation context.
     * 
     * @param clientContext Context of the action
     * @throws Exception Thrown when something goes wrong
     */
    public void invoke(AnimationContext clientContext) throws Exception;
}
