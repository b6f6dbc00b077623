/*
 * Music contract whose only requirement is an identifying string.
 */
package com.jalrilin.photon.sound;

public interface Music
{

	public String getId();
	
}
