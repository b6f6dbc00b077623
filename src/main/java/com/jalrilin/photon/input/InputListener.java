/*
 * Callback interface for mouse buttons, pointer movement and wheel, touches, drags, swipes and
 * pinch zoom, keyboard keys, controller triggers, buttons and sticks, and the back button;
 * InputDevice holds one of these as its listener. Positions arrive as LWJGL Vector2f values, key
 * and controller button codes arrive boxed as Integer, and mouse buttons arrive as plain int.
 */
package com.jalrilin.photon.input;

import org.lwjgl.util.vector.Vector2f;

public interface InputListener
{
	public void onMousePointerDown(int button,Vector2f location);

	public void onMousePointerUp(int button,boolean inside,Vector2f start);

	public void onMousePointerMoved(Vector2f location);

	public void onMouseWheelRolled(int roll);

	public void onTouchDown(Vector2f location,int touchSerial);

	public void onTouchUp(Vector2f location,int touchSerial);

	public void onTouchDragged(Vector2f location,Vector2f delta,int touchSerial);

	public void onTouchSwiped(Vector2f location,Vector2f velocity,int touchSerial);

	public void onPinchZoom(Vector2f location,float distance);

	public void onKeyDown(Integer keyCode);

	public void onKeyUp(Integer keyCode);

	public void onControllerTriggerChanged(int index,int trigger,float triggerValue);

	public void onControllerButtonDown(int index,Integer buttonCode);

	public void onControllerButtonUp(int index,Integer buttonCode);

	public void onControllerAnalogueStickChanged(int index,int stick,float stickXOffset,float stickYOffset);

	public void onBackButtonPressed();
}
