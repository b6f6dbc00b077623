/*
 * Base for effects whose one action, onUse, each subclass supplies.
 */
package com.jalrilin.photon;

public abstract class EntityLayerEffect
{
	
	protected abstract void onUse();
	
}
