/*
 * Switches the client to a screen, passing optional string arguments.
 */
package com.jalrilin.kd.client.ui.screen;

public interface ScreenNavigator
{
	public void navigate(Screen screen,String... args);
}
