/*
 * Base class for each navigable screen, holding the id that Screens.getScreen matches on, menu
 * display settings, and a factory for a fresh ScreenState. setup() completes at once unless a
 * subclass overrides it.
 */
package com.jalrilin.kd.client.ui.screen;

import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.ui.UIContext;

public abstract class Screen
{
	private String id;
	private boolean menuScreen;
	private float menuScrollFactor;
	private int menuFactionOverride;
	private boolean menuStationaryOverride;

	public Screen(String id,boolean menuScreen,float menuScrollFactor)
	{
		this.id=id;
		this.menuScreen=menuScreen;
		this.menuScrollFactor=menuScrollFactor;
		// Starts at -1 until setMenuFactionOverride is called.
		menuFactionOverride=-1;
	}

	public String getId()
	{
		return id;
	}

	public boolean isMenuScreen()
	{
		return menuScreen;
	}

	public float getMenuScrollFactor()
	{
		return menuScrollFactor;
	}

	public int getMenuFactionOverride()
	{
		return menuFactionOverride;
	}

	public void setMenuFactionOverride(int menuFactionOverride)
	{
		this.menuFactionOverride=menuFactionOverride;
	}

	public boolean isMenuStationaryOverride()
	{
		return menuStationaryOverride;
	}

	public void setMenuStationaryOverride(boolean menuStationaryOverride)
	{
		this.menuStationaryOverride=menuStationaryOverride;
	}

	/**
	 * Reports success straight away with null; subclasses that need preparation override this and
	 * must call the callback themselves when done.
	 */
	public void setup(UIContext uiContext,GraphicsContext graphicsContext,Callback<Void> callback)
	{
		callback.onSuccess(null);
	}

	public abstract ScreenState createState();
}
