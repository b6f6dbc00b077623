/*
 * Ties a camera and viewport size to a universe and keeps a list of entity filters in step with
 * that universe's layers. Construction and changeUniverse register the perspective with its
 * universe. Adding a filter or changing universe resets the affected filters and then feeds them
 * every layer of the current universe through onLayerAdded. The needsRefilter flag is one-shot
 * unless per-frame refiltering is on, and lastEntityFilter is kept equal to the final list entry,
 * or null when the list is empty.
 */
package com.jalrilin.photon;

import com.jalrilin.photon.camera.Camera;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;

public class Perspective
{
	private EntityFilter lastEntityFilter;
	private boolean refilterEveryFrame;
	private Universe universe;
	private boolean needsRefilter;
	private Camera camera;
	private Vector2f viewport;
	private ArrayList<EntityFilter> entityFilters;
	
	public Perspective(Universe universe,Camera camera,float viewPortWidth,float viewPortHeight)
	{
		this.universe=universe;
		this.needsRefilter=true;
		this.camera=camera;
		this.viewport=new Vector2f(viewPortWidth,viewPortHeight);
		this.entityFilters=new ArrayList<>();
		
		if(universe!=null)
		{
			universe.addPerspective(this);
		}
	}
	
	public void setRefilterEveryFrame(boolean refilterEveryFrame)
	{
		this.refilterEveryFrame=refilterEveryFrame;
	}
	
	public Universe getUniverse()
	{
		return universe;
	}
	
	public void changeUniverse(Universe newUniverse)
	{
		// Unregisters from the old universe before registering with the new one; with a null new
		// universe, filters are reset and left without layers.
		if(universe!=null)
		{
			universe.removePerspective(this);
		}
		this.universe=newUniverse;
		
		needsRefilter=true;
		
		if(newUniverse!=null)
		{
			newUniverse.addPerspective(this);
		}
		
		for(EntityFilter entityFilter:this.entityFilters)
		{
			entityFilter.reset();
			
			if(newUniverse!=null)
			{
				for(EntityLayer layer:newUniverse.getLayers().getLayers())
				{
					entityFilter.onLayerAdded(layer);
				}
			}
		}
	}
	
	public boolean shouldRefilterEveryFrame()
	{
		return refilterEveryFrame;
	}
	
	/**
	 * Always true while refilterEveryFrame is set; otherwise true once after construction or a
	 * universe change, because the flag is cleared on that call.
	 */
	public boolean needsRefilter()
	{
		if(refilterEveryFrame)
		{
			return true;
		}
		
		boolean wasNeedsRefilter=needsRefilter;
		
		if(wasNeedsRefilter)
		{
			needsRefilter=false;
			
			return true;
		}
		
		return wasNeedsRefilter;
	}
	
	public Camera getCamera()
	{
		return camera;
	}
	
	protected Vector2f getViewport()
	{
		return viewport;
	}
	
	public float getViewportWidth()
	{
		return viewport.getX();
	}
	
	public float getViewportHeight()
	{
		return viewport.getY();
	}
	
	public void setViewport(float width,float height)
	{
		// Only a real change touches the camera; 800x600 gives aspect 1.333, while a height of 0
		// yields an infinite or NaN ratio from float division.
		if(width!=viewport.getX() || height!=viewport.getY())
		{
			viewport.set(width,height);
			camera.setAspectRatio(width / height);
			camera.update();
		}
	}
	
	public void addEntityFilter(EntityFilter entityFilter)
	{
		entityFilters.add(entityFilter);
		
		lastEntityFilter=entityFilter;
		
		// The filter learns the camera before it is reset and given the current layers.
		entityFilter.onPerspectiveCameraChanged(camera);
		entityFilter.reset();
		
		if(universe!=null)
		{
			for(EntityLayer layer:universe.getLayers().getLayers())
			{
				entityFilter.onLayerAdded(layer);
			}
		}
	}
	
	public void removeEntityFilter(EntityFilter entityFilter)
	{
		// Removes the first equal entry, then points lastEntityFilter at whatever is now last.
		entityFilters.remove(entityFilter);
		
		if(entityFilters.isEmpty())
		{
			lastEntityFilter=null;
		}
		else
		{
			lastEntityFilter=entityFilters.get(entityFilters.size() - 1);
		}
	}
	
	public void removeAllEntityFilters()
	{
		entityFilters.clear();
		
		lastEntityFilter=null;
	}
	
	protected ArrayList<EntityFilter> getEntityFilters()
	{
		return entityFilters;
	}
	
	protected EntityFilter getLastEntityFilter()
	{
		return lastEntityFilter;
	}
	
	public boolean includesBackground()
	{
		return true;
	}
}
