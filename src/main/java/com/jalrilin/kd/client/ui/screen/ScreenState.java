/*
 * State for one visit to a screen: initialise builds it into the supplied panel using services and
 * navigation arguments, and dispose tears it down.
 */
package com.jalrilin.kd.client.ui.screen;

import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;

public abstract class ScreenState
{
	public abstract void initialise(ClientServices clientServices,GraphicsContext graphicsContext,UIContext uiContext,UIPanel screenPanel,UIFlowLayout screenPanelLayout,String... args) throws Exception;

	public abstract void dispose();

	/**
	 * Does nothing unless a subclass reacts to the view being resized.
	 */
	public void onViewResized()
	{
	}
}
