/*
 * Gives every EngineListener callback, both the input events and the engine lifecycle events, an
 * empty body, so a subclass can override only the callbacks it needs and ignore the rest. No
 * method here keeps state or calls another, so the order in which the engine invokes them does not
 * matter to this class.
 */
package com.jalrilin.photon;

import org.lwjgl.util.vector.Vector2f;

/**
 * Any callback a subclass leaves alone silently drops its event, including onError, so a subclass
 * that needs to see exceptions must override it.
 */
public class EngineAdapter implements EngineListener {

	@Override
	public void onBackButtonPressed() {
		
	}

	@Override
	public void onKeyDown(Integer keyCode) {
		
	}

	@Override
	public void onKeyUp(Integer keyCode) {
		
	}

	@Override
	public void onMousePointerDown(int button, Vector2f position) {
		
	}

	@Override
	public void onMousePointerMoved(Vector2f position) {
		
	}

	@Override
	public void onMousePointerUp(int button, boolean within, Vector2f position) {
		
	}

	@Override
	public void onTouchDown(Vector2f position, int pointerId) {
		
	}

	@Override
	public void onTouchDragged(Vector2f position, Vector2f previousPosition, int pointerId) {
		
	}

	@Override
	public void onTouchSwiped(Vector2f position, Vector2f previousPosition, int pointerId) {
		
	}

	@Override
	public void onTouchUp(Vector2f position, int pointerId) {
		
	}

	@Override
	public void onPinchZoom(Vector2f position, float zoom) {
		
	}

	@Override
	public void onEngineInitialisation() {
		
	}

	@Override
	public void onEngineResized() {
		
	}

	@Override
	public void onFrame(long deltaTime) {
		
	}
	
	@Override
	public void onError(Exception exception) {
		
	}

	@Override
	public void onMouseWheelRolled(int delta) {
		
	}

	@Override
	public void onControllerAnalogueStickChanged(int controllerId, int stickId, float x, float y) {
		
	}

	@Override
	public void onControllerButtonDown(int controllerId, Integer buttonId) {
		
	}

	@Override
	public void onControllerButtonUp(int controllerId, Integer buttonId) {
		
	}

	@Override
	public void onControllerTriggerChanged(int controllerId, int triggerId, float value) {
		
	}

}
