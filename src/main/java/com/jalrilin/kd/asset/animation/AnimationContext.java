package com.jalrilin.kd.asset.animation;

/**
 * Interface which KD provides to the animation to allow it to affect KD
 * objects.
 * 
 *
 */
public interface AnimationContext{
    
    /**
     * Called when the animation wants to move an anchor in a given direction.
     * 
     * @param anchor The anchor to move
     * @param speed The speed that the anchor should move
     * @param xDirection The component of the direction to move in the x direction
     * @param yDirection The component of the direction to move in the y direction
     * @param zDirection The component of the direction to move in the z direction
     * @throws Exception Thrown when something goes wrong
     */
    public void onAnchorDirection(String anchor,float speed,float xDirection,float yDirection,float zDirection) throws Exception;
    
    /**
     * Called when the animation wants to move an anchor in a given trajectory.
     * 
     * @param anchor The anchor to move
     * @param speed The speed that the anchor should move
     * @param xRotation The x component of the direction to move
     * @param yRotation The y component of the direction to move
     * @param zRotation The z component of the direction to move
     * @throws Exception Thrown when something goes wrong
     */
    public void onAnchorTrajectory(String anchor,float speed,float xRotation,float yRotation,float zRotation) throws Exception;
    
    /**
     * Called when the animation wants to move an anchor in an arc.
     * 
     * @param anchor The anchor to move
     * @param speed The speed that the anchor should move
     * @param height The height of the arc
     * @param distance The distance that the anchor should travel
     * @param orientation The orientation of the arc
     * @throws Exception Thrown when something goes wrong
     */
    public void onAnchorArc(String anchor,float speed,float height,float distance,float orientation) throws Exception;
    
    /**
     * Called when the animation wants to play a particle effect
     * 
     * @param particleAnimation The particle animation to play
     * @param anchor The anchor to play the particle animation at
     * @param attached True if the effect should be attached to the anchor, false otherwise
     * @param duration The amount of time (in milliseconds) to play the effect for
     * @throws Exception Thrown when something goes wrong
     */
    public void onParticleEffect(String particleAnimation,String anchor,boolean attached,long duration) throws Exception;
}
