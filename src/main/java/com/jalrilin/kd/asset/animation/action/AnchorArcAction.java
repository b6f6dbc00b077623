package com.jalrilin.kd.asset.animation.action;

import com.jalrilin.kd.asset.animation.AnimationContext;

import java.text.DecimalFormat;

/**
 * Represents the action of moving an anchor in an arc over time.
 * 
 *
 */
public class AnchorArcAction implements AnimationAction{
    
    private static final long serialVersionUID = 1L;
    
    private String anchorId;
    private float speed;
    private float height;
    private float distance;
    private float orientation;
    
    /**
     * Leaves anchorId null and all values at zero.
     */
    protected AnchorArcAction(){}
    
    /**
     * Creates a new anchor arc action
     * 
     * @param anchorId ID of the anchor this action applies to
     * @param speed The speed that the anchor should move
     * @param height The height of the arc
     * @param distance The distance that the anchor should travel
     * @param orientation The orientation of the arc
     */
    public AnchorArcAction(String anchorId,float speed,float height,float distance,float orientation){
        this.anchorId = anchorId;
        this.speed = speed;
        this.height = height;
        this.distance = distance;
        this.orientation = orientation;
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
     * Returns the height of the arc
     * 
     * @return The height of the arc
     */
    public float getHeight() {
        return height;
    }

    /**
     * Returns the distance that the anchor should travel
     * 
     * @return The distance that the anchor should travel
     */
    public float getDistance() {
        return distance;
    }

    /**
     * Returns the orientation of the arc
     * 
     * @return The orientation of the arc
     */
    public float getOrientation() {
        return orientation;
    }

    @Override
    public void invoke(AnimationContext context) throws Exception{
        // Fields are passed in the same order as the context's parameters. All but the anchor are
        // floats, so a reordering here would still compile and swap values silently.
        context.onAnchorArc(anchorId,speed,height,distance,orientation);
    }
    
    @Override
    public String toString(){
        // Only speed goes through this pattern: up to eight decimals, trailing zeros dropped, so
        // 3f prints "3" and 0.1f prints "0.1".
        DecimalFormat format = new DecimalFormat("0.########");
        // The other floats use default float text, e.g. "3.0". Orientation is printed before
        // height and distance, unlike the constructor order.
        return "Anchor [" + anchorId + "] @speed " + format.format(speed) + " @arc @orientation " + orientation + " @height " + height + " @distance " + distance;
    }
}
