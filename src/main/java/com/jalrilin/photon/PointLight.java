/*
 * Describes a light at a location with a radius and three attenuation factors. The location vector
 * is stored and returned by reference, so callers can move the light through getLocation. The
 * calculatedPriority value starts as the given priority and is what getCalculatedPriority reports;
 * only setCalculatedPriority changes it.
 */
package com.jalrilin.photon;

import org.lwjgl.util.vector.Vector3f;

public class PointLight extends Light
{
	private Vector3f location;
	private float radius;
	private float constantAttenuation;
	private float linearAttenuation;
	private float exponentialAttenuation;
	private float calculatedPriority;
	
	public PointLight(float priority,Vector3f lightColor,Vector3f ambientColor,float ambientRatio,boolean resetExisting,Vector3f location,float radius)
	{
		// Defaults the constant attenuation to 1 and the linear and exponential terms to 0.
		this(priority,lightColor,ambientColor,ambientRatio,resetExisting,location,radius,1.0f,0.0f,0.0f);
	}
	
	public PointLight(float priority,Vector3f lightColor,Vector3f ambientColor,float ambientRatio,boolean resetExisting,Vector3f location,float radius,float constantAttenuation,float linearAttenuation,float exponentialAttenuation)
	{
		super(priority,lightColor,ambientColor,ambientRatio,resetExisting);
		
		this.location=location;
		this.radius=radius;
		this.constantAttenuation=constantAttenuation;
		this.linearAttenuation=linearAttenuation;
		this.exponentialAttenuation=exponentialAttenuation;
		// Seeds the reported priority from the constructor argument, so it matches until
		// setCalculatedPriority replaces it.
		this.calculatedPriority=priority;
	}
	
	public Vector3f getLocation()
	{
		return location;
	}

	public float getRadius()
	{
		return radius;
	}

	public void setRadius(float radius)
	{
		this.radius=radius;
	}

	public float getConstantAttenuation()
	{
		return constantAttenuation;
	}
	
	public void setConstantAttenuation(float constantAttenuation)
	{
		this.constantAttenuation=constantAttenuation;
	}
	
	public float getLinearAttenuation()
	{
		return linearAttenuation;
	}
	
	public void setLinearAttenuation(float linearAttenuation)
	{
		this.linearAttenuation=linearAttenuation;
	}
	
	public float getExponentialAttenuation()
	{
		return exponentialAttenuation;
	}
	
	public void setExponentialAttenuation(float exponentialAttenuation)
	{
		this.exponentialAttenuation=exponentialAttenuation;
	}

	/**
	 * Overrides the base class to return the stored value rather than a derived one.
	 */
	@Override
	protected float getCalculatedPriority()
	{
		return calculatedPriority;
	}

	protected void setCalculatedPriority(float calculatedPriority)
	{
		this.calculatedPriority=calculatedPriority;
	}
}
