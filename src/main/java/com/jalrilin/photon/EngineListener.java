/*
 * Extends the input callbacks with engine lifecycle hooks for initialisation, resize, the
 * per-frame tick and error reporting.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.input.InputListener;

public interface EngineListener extends InputListener {
	
	public void onEngineInitialisation();
	public void onEngineResized();
	public void onFrame(long deltaTime);
	public void onError(Exception exception);
	
}
