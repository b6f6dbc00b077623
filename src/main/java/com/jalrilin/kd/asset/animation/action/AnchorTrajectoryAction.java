package com.jalrilin.kd.asset.animation.action;

import com.jalrilin.kd.asset.animation.AnimationContext;

import java.text.DecimalFormat;

/**
 * Represents the action of moving an anchor along a trajectory over time.
 * 
 *
 */
public class AnchorTrajectoryAction implements AnimationAction{
    
    private static final long serialVersionUID = 1L;
    
    private String anchorId;
    private float speed;
    private float xRotation;
    private float yRotation;
    private float zRotation;
    
    /**
     * Leaves anchorId null and every value at zero.
     */
    protected AnchorTrajectoryAction(){}
    
    /**
     * Creates a new anchor trajectory action
     * 
     * @param anchorId ID of the anchor this action applies to
     * @param speed The speed that the anchor should move
     * @param xRotation The x component of the direction to move
     * @param yRotation The y component of the direction to move
     * @param zRotation The z component of the direction to move
     */
    public AnchorTrajectoryAction(String anchorId,float speed,float xRotation,float yRotation,float zRotation){
        this.anchorId = anchorId;
        this.speed = speed;
        this.xRotation = xRotation;
        this.yRotation = yRotation;
        this.zRotation = zRotation;
    }
    
    /**
     * Returns the ID of the anchor this action applies to
     * 
     * @return The ID of the anchor this action applies to
     */
    public String getAnchorId() {
        return anchorId;
    }

    /**
     * Returns the speed that the anchor should move
     * 
     * @return The speed that the anchor should move
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Returns the x component of the direction to move
     * 
     * @return The x component of the direction to move
     */
    public float getxRotation() {
        return xRotation;
    }

    /**
     * Returns the y component of the direction to move
     * 
     * @return The y component of the direction to move
     */
    public float getyRotation() {
        return yRotation;
    }

    /**
     * Returns the z component of the direction to move
     * 
     * @return The z component of the direction to move
     */
    public float getzRotation() {
        return zRotation;
    }

    @Override
    public void invoke(AnimationContext context) throws Exception{
        // Passed in the context's parameter order. The four floats can be swapped without a
        // compile error, so they must stay aligned with onAnchorTrajectory.
        context.onAnchorTrajectory(anchorId,speed,xRotation,yRotation,zRotation);
    }
    
    @Override
    public String toString(){
        // Formats only speed, with at most eight decimals and no trailing zeros: 1.5f prints "1.5"
        // and 4f prints "4".
        DecimalFormat format = new DecimalFormat("0.########");
        // Rotations print as default float text, e.g. "4.0". "@trajectory" is the only token that
        // tells this output apart from the direction action's.
        return "Anchor [" + anchorId + "] @trajectory @speed " + format.format(speed) + " @rotate " + xRotation + ", " + yRotation + ", " + zRotation;
    }
}
