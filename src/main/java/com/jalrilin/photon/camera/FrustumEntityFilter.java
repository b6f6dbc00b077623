/*
 * Keeps entities whose bounding sphere overlaps the view frustum of the camera last passed in. A
 * camera change stores the camera and refilters, and each refilter first rebuilds the frustum data
 * from that camera's current settings.
 */
package com.jalrilin.photon.camera;

import com.jalrilin.photon.Entity;
import com.jalrilin.photon.EntityFilter;
import com.jalrilin.photon.EntityLayers;

/**
 * An entity filter that filters everything not visible by the registered
 * camera.
 * 
 */
public class FrustumEntityFilter extends EntityFilter
{
	private Camera filterCamera;
	private FrustumFilter filter = new FrustumFilter();

	@Override
	protected boolean onFilterEntity( Entity entity )
	{
		return filter.boundingSphereInFrustum( entity.getLocation(), entity.getBoundingRadius() );
	}

	@Override
	protected void onPerspectiveCameraChanged( Camera filterCamera )
	{
		this.filterCamera = filterCamera;

		refilter();
	}
	
	@Override
	protected void onRefilterLayers( EntityLayers layers )
	{
		// This runs before the base refilter so that frustum tests use the camera's current field
		// of view, aspect ratio, eye position, view and up vector.
		filter.setupFilter( filterCamera );

		super.onRefilterLayers( layers );
	}

	@Override
	protected boolean shouldRefilterOnCameraUpdate()
	{
		return true;
	}
}
