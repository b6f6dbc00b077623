/*
 * Base for a per-frame event with a mutable lifespan; subclasses handle each frame tick and the
 * event's expiry.
 */
package com.jalrilin.photon;

public abstract class FrameEngineEvent {
	
	private long lifespan;
	
	public FrameEngineEvent(long lifespan) {
		this.lifespan = lifespan;
	}
	
	protected long getLifespan() {
		return this.lifespan;
	}
	
	protected void setLifespan(long lifespan) {
		this.lifespan = lifespan;
	}
	
	public abstract void onFrame(long deltaTime);
	public abstract void onExpiry();
}
