package com.jalrilin.kd.asset.animation.action;

import com.jalrilin.kd.asset.animation.AnimationContext;

import java.text.DecimalFormat;

/**
 * Represents the action of moving an anchor in a given direction over time.
 * 
 *
 */
public class AnchorDirectionAction implements AnimationAction{
    
    private static final long serialVersionUID = 1L;
    
    private String anchorId;
    private float speed;
    private float xDirection;
    private float yDirection;
    private float zDirection;
    
    /**
     * Leaves anchorId null and every value at zero.
     */
    protected AnchorDirectionAction(){}
    
    /**
     * Creates a new anchor direction action
     * 
     * @param anchorId ID of the anchor this action applies to
     * @param speed The speed that the anchor should move
     * @param xDirection The component of the direction to move in the x direction
     * @param yDirection The component of the direction to move in the y direction
     * @param zDirection The component of the direction to move in the z direction
     */
    public AnchorDirectionAction(String anchorId,float speed,float xDirection,float yDirection,float zDirection){
        this.anchorId = anchorId;
        this.speed = speed;
        this.xDirection = xDirection;
        this.yDirection = yDirection;
        this.zDirection = zDirection;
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
     * Returns the component of the direction to move in the x direction
     * 
     * @return The component of the direction to move in the x direction
     */
    public float getxDirection() {
        return xDirection;
    }

    /**
     * Returns the component of the direction to move in the y direction
     * 
     * @return The component of the direction to move in the y direction
     */
    public float getyDirection() {
        return yDirection;
    }

    /**
     * Returns the component of the direction to move in the z direction
     * 
     * @return The component of the direction to move in the z direction
     */
    public float getzDirection() {
        return zDirection;
    }

    @Override
    public void invoke(AnimationContext context) throws Exception{
        // Passed in the context's parameter order. Speed and the three components are all floats,
        // so a swap would compile and go unnoticed.
        context.onAnchorDirection(anchorId,speed,xDirection,yDirection,zDirection);
    }
    
    @Override
    public String toString(){
        // Only speed is formatted, to at most eight decimals with trailing zeros dropped: 2f
        // prints "2" and 0.25f prints "0.25".
        DecimalFormat format = new DecimalFormat("0.########");
        // The components print as default float text under the "@rotate" label. The "@direction"
        // token is what separates this output from the trajectory action's, which has the same
        // shape.
        return "Anchor [" + anchorId + "] @direction @speed " + format.format(speed) + " @rotate " + xDirection + ", " + yDirection + ", " + zDirection;
    }
}
