/*
 * Declares one render hook that gets the UI, graphics and client service contexts plus the login
 * panel to work on.
 */
package com.jalrilin.kd.client;

import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.photon.ui.UIPanel;

public interface CustomLoginOptions
{

	void render( UIContext uiContext , GraphicsContext graphicsContext , ClientServices clientServices , UIPanel loginPanel );
	
}
