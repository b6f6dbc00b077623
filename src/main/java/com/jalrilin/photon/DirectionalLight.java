/*
 * A light defined by a direction vector plus the base light settings; its calculated priority,
 * used when lights are sorted, is just its user-set priority with no distance factor.
 */
package com.jalrilin.photon;

import org.lwjgl.util.vector.Vector3f;

public class DirectionalLight extends Light{

    private Vector3f direction;
    
    public DirectionalLight(float priority,Vector3f color,Vector3f ambientColor,float intensity,boolean enabled,Vector3f direction){
        super(priority,color,ambientColor,intensity,enabled);
        this.direction=direction;
    }

    public Vector3f getDirection(){
        return direction;
    }
    
    @Override
    protected float getCalculatedPriority(){
        return getPriority();
    }
    
}
