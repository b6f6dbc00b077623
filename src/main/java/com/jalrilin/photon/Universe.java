package com.jalrilin.photon;

import com.jalrilin.photon.sprite.Sprite;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A Universe represents the entire contents required to render to any number of driver {@link Perspective} instances
 * 
 *
 */
public class Universe
{
	/**
	 * This is the universal ambient light colour
	 */
	private Vector3f ambientLight;
	
	/**
	 * The list of hard directional lights
	 */
	private ArrayList<DirectionalLight> hardDirectionalLights;
	
	/**
	 * The list of hard point lights
	 */
	private ArrayList<PointLight> hardPointLights;
	
	/**
	 * The list of all light clusters
	 */
	private ArrayList<LightCluster> lightClusters;
	
	/**
	 * This is the layers which the entities are distributed across
	 */
	private EntityLayers layers;
	
	/**
	 * True if a background is set
	 */
	private boolean hasBackground;
	
	/**
	 * This is an optional background image
	 */
	private Sprite background;
	
	/**
	 * This represents the size that the background should be drawn.
	 */
	private Vector2f backgroundSize;
	
	/**
	 * The render perspectives this world will render to
	 */
	private ArrayList<Perspective> perspectives;
	
	/**
	 * Flag used to indicate the hard lights have been updated
	 */
	private boolean hardLightsUpdated;
	
	/**
	 * Sole constructor for the universe
	 */
	public Universe()
	{
		// Mid grey ambient light applies until setAmbientLight is called.
		this.ambientLight = new Vector3f(0.5f,0.5f,0.5f);
		
		this.hardDirectionalLights = new ArrayList<DirectionalLight>();
		this.hardPointLights = new ArrayList<PointLight>();
		this.lightClusters = new ArrayList<LightCluster>();
		
		this.layers = new EntityLayers();
		
		this.hasBackground = false;
		
		this.backgroundSize = new Vector2f();
		
		this.perspectives = new ArrayList<Perspective>();
		
		// Starts true so that the first poll of hardLightsWereUpdated reports the initial, still
		// empty, set of hard lights.
		this.hardLightsUpdated = true;
	}
	
	/**
	 * Obtains a reference to the current ambient light
	 * 
	 * @return a reference to the current ambient light
	 */
	public Vector3f getAmbientLight()
	{
		// This is the live vector, so changing its components changes the lighting without a call
		// to the setter.
		return this.ambientLight;
	}
	
	/**
	 * Set the world ambient light value to the provided value
	 * 
	 * @param ambientLight to be used across the world
	 */
	public void setAmbientLight(Vector3f ambientLight)
	{
		// The vector is kept by reference, not copied, so later changes the caller makes to it
		// still take effect.
		this.ambientLight = ambientLight;
	}
	
	/**
	 * Indicates whether a background image has been set
	 * 
	 * @return true if a background image has been set, false otherwise
	 */
	public boolean hasBackground()
	{
		return this.hasBackground;
	}
	
	/**
	 * Obtains the current background image
	 * 
	 * @return the background image
	 */
	public Sprite getBackground()
	{
		return this.background;
	}
	
	/**
	 * Sets the background image. Remember to set the backgrounds size as well.
	 * 
	 * @param background image
	 */
	public void setBackground(Sprite background)
	{
		// This leaves backgroundSize alone. It stays (0, 0) from the constructor until the caller
		// sets it through getBackgroundSize.
		this.hasBackground = true;
		this.background = background;
	}
	
	/**
	 * Clears the current background image
	 */
	public void clearBackground()
	{
		this.hasBackground = false;
		this.background = null;
	}

	/**
	 * Obtains a reference to the current background size
	 * 
	 * @return the background size
	 */
	public Vector2f getBackgroundSize()
	{
		// This is a live reference. Set its components to size the background.
		return this.backgroundSize;
	}
	
	/**
	 * Obtains the list of hard directional lights
	 * 
	 * @return the hard directional light list
	 */
	protected ArrayList<DirectionalLight> getHardDirectionalLights()
	{
		return this.hardDirectionalLights;
	}
	
	/**
	 * Obtains the list of hard point lights
	 * 
	 * @return the hard point light list
	 */
	protected ArrayList<PointLight> getHardPointLights()
	{
		return this.hardPointLights;
	}
	
	/**
	 * Adds the provided light to the hard light list
	 * 
	 * @param light to become a hard light
	 */
	public void addHardLight(DirectionalLight light)
	{
		// The light is marked hard before recalculation, so entities treat it as reaching
		// everything rather than as part of a cluster.
		light.setHardLight(true);
		
		this.hardDirectionalLights.add(light);
		
		// A hard light can reach every entity, so every entity in every layer is recalculated.
		// Soft light changes only touch the entities of one cluster.
		this.recalculateAllLights();
		
		// The flag is raised after recalculation. hardLightsWereUpdated reports it once.
		this.hardLightsUpdated = true;
	}
	
	/**
	 * Adds the provided light to the hard light list
	 * 
	 * @param light to become a hard light
	 */
	public void addHardLight(PointLight light)
	{
		light.setHardLight(true);
		
		this.hardPointLights.add(light);
		
		this.recalculateAllLights();
		
		this.hardLightsUpdated = true;
	}
	
	/**
	 * Removes the provided light from the hard light list
	 * 
	 * @param light to be removed
	 */
	public void removeHardLight(DirectionalLight light)
	{
		// Removing a light that is not in the list changes nothing, but the full recalculation and
		// the flag still run.
		this.hardDirectionalLights.remove(light);
		
		this.recalculateAllLights();
		
		this.hardLightsUpdated = true;
	}
	
	/**
	 * Removes the provided light from the hard light list
	 * 
	 * @param light to be removed
	 */
	public void removeHardLight(PointLight light)
	{
		this.hardPointLights.remove(light);
		
		this.recalculateAllLights();
		
		this.hardLightsUpdated = true;
	}
	
	/**
	 * Indicates that the hard lights have been updated
	 */
	public void updateHardLights()
	{
		// Use this after changing a hard light's own properties, since the add and remove methods
		// cannot see such changes.
		this.hardLightsUpdated = true;
	}
	
	/**
	 * Adds the provided light to the light cluster
	 * 
	 * @param cluster to add the light to
	 * @param light to add to the cluster
	 */
	public void addSoftLight(LightCluster cluster, DirectionalLight light)
	{
		cluster.getDirectionalLights().add(light);
		
		this.onSoftLightAddedToCluster(cluster,light);
	}
	
	/**
	 * Adds the provided light to the light cluster
	 * 
	 * @param cluster to add the light to
	 * @param light to add to the cluster
	 */
	public void addSoftLight(LightCluster cluster, PointLight light)
	{
		cluster.getPointLights().add(light);
		
		this.onSoftLightAddedToCluster(cluster,light);
	}
	
	/**
	 * Called when a soft light is added to a cluster
	 * 
	 * @param cluster the soft light was added to
	 * @param light that was added to the cluster
	 */
	private void onSoftLightAddedToCluster(LightCluster cluster,Light light)
	{
		// The light is marked soft and linked to its cluster before any entity recalculates, so
		// each entity finds it through the cluster. Soft light changes never raise
		// hardLightsUpdated.
		light.setHardLight(false);		
		light.setCluster(cluster);
		
		for(int i=0;i<cluster.getEntities().size();i++)
		{
			cluster.getEntities().get(i).recalculateLights();
		}
	}
	
	/**
	 * Removes the provided light from the light cluster
	 * 
	 * @param cluster to remove the light from
	 * @param light to be removed from the cluster
	 */
	public void removeSoftLight(LightCluster cluster, DirectionalLight light)
	{
		cluster.getDirectionalLights().remove(light);
		
		this.onSoftLightRemovedFromCluster(cluster,light);
	}
	
	/**
	 * Removes the provided light from the light cluster
	 * 
	 * @param cluster to remove the light from
	 * @param light to be removed from the cluster
	 */
	public void removeSoftLight(LightCluster cluster, PointLight light)
	{
		cluster.getPointLights().remove(light);
		
		this.onSoftLightRemovedFromCluster(cluster,light);
	}
	
	/**
	 * Called when a soft light has been removed from a cluster
	 * 
	 * @param cluster the light was removed from
	 * @param light that was removed
	 */
	private void onSoftLightRemovedFromCluster(LightCluster cluster,Light light)
	{
		// The light is unlinked even if it was not in the cluster's lists. Only the cluster's
		// entities recalculate.
		light.setCluster(null);
		
		for(int i=0;i<cluster.getEntities().size();i++)
		{
			cluster.getEntities().get(i).recalculateLights();
		}
	}
	
	/**
	 * Adds the provided light cluster to the provided entity
	 * 
	 * @param entity to add the light cluster to
	 * @param cluster to add to the entity
	 */
	public void addLightClusterToEntity(Entity entity,LightCluster cluster)
	{
		// Entities that are not lightable are ignored without error, and neither side records the
		// link.
		if(entity.isLightable())
		{	
			// A cluster joins the universe list when it gains its first entity, so that list holds
			// each cluster in use once.
			if(cluster.getEntities().isEmpty())
			{
				this.lightClusters.add(cluster);
			}
			
			cluster.getEntities().add(entity);
			
			entity.getLightClusters().add(cluster);
			
			entity.recalculateLights();
		}
	}
	
	/**
	 * Removes the provided light cluster from the provided entity
	 * 
	 * @param entity to remove the light cluster from
	 * @param cluster to remove from the entity
	 */
	public void removeLightClusterFromEntity(Entity entity,LightCluster cluster)
	{
		if(entity.isLightable())
		{
			entity.getLightClusters().remove(cluster);
			
			cluster.getEntities().remove(entity);
			
			// The cluster leaves the universe list once its last entity is gone. Adding an entity
			// later registers it again.
			if(cluster.getEntities().isEmpty())
			{
				this.lightClusters.remove(cluster);
			}
		}
	}
	
	/**
	 * Removes all light clusters from the provided entity
	 * 
	 * @param entity to have all light clusters removed
	 */
	public void removeAllLightClustersFromEntity(Entity entity)
	{
		// The last cluster is taken each time, so a removal never shifts the rest of the entity's
		// list.
		while(!entity.getLightClusters().isEmpty())
		{
			this.removeLightClusterFromEntity(entity,entity.getLightClusters().get(entity.getLightClusters().size()-1));
		}
	}

	/**
	 * Recalculates all light effecting entities
	 */
	private void recalculateAllLights()
	{
		for(EntityLayer layer : this.layers.getLayers())
		{
			layer.getEntities().recalculateAllLights();
		}
	}
	
	/**
	 * Indicates whether the hard lights were updated and resets the flag
	 * 
	 * @return true if the hard lights were updated, false otherwise
	 */
	public boolean hardLightsWereUpdated()
	{
		// This reads and clears the flag. Only the first caller after a change sees true, so one
		// consumer should poll it.
		if(this.hardLightsUpdated)
		{
			this.hardLightsUpdated = false;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds a layer to the layers list
	 * 
	 * @param depth is the depth of the layer
	 * @return the layer that was added to the layers
	 */
	public EntityLayer addLayer(int depth)
	{
		// The shorter overloads fill in parallax 0, scale 1 and rotation 0.
		return this.addLayer(depth,0.0f);
	}
	
	/**
	 * Adds a layer to the layers list
	 * 
	 * @param depth is the depth of the layer
	 * @param parallax is the amount of parallax
	 * @return the layer that was added to the layers
	 */
	public EntityLayer addLayer(int depth,float parallax)
	{
		return this.addLayer(depth,parallax,1.0f);
	}
	
	/**
	 * Adds a layer to the layers list
	 * 
	 * @param depth is the depth of the layer
	 * @param parallax is the amount of parallax
	 * @param scale is the scale of the layer
	 * @return the layer that was added to the layers
	 */
	public EntityLayer addLayer(int depth,float parallax,float scale)
	{
		return this.addLayer(depth,parallax,scale,0.0f);
	}
	
	/**
	 * Adds a layer to the layers list
	 * 
	 * @param depth is the depth of the layer
	 * @param parallax is the amount of parallax
	 * @param scale is the scale of the layer
	 * @param rotation is the rotation of the layer
	 * @return the layer that was added to the layers
	 */
	public EntityLayer addLayer(int depth,float parallax,float scale,float rotation)
	{
		// The layer is stored before filters are told, so onLayerAdded callbacks can already find
		// it among the layers.
		EntityLayer addedLayer = this.layers.addLayer(new EntityLayer.EntityLayerProperties(depth,parallax,scale,rotation,-1,1.0f,1.0f));
		
		// Only perspectives registered at this moment are notified. A perspective added later gets
		// no event for layers or entities that already exist.
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onLayerAdded(addedLayer);
			}
		}
		
		return addedLayer;
	}
	
	/**
	 * Removes the requested entity layer from the universe
	 * 
	 * @param layer to be removed
	 */
	public void removeLayer(EntityLayer layer)
	{
		// The layer is already gone from the store by the time filters hear of it.
		this.layers.removeLayer(layer);
		
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onLayerRemoved(layer);
			}
		}
	}
	
	/**
	 * Adds the provided entity to the provided layer
	 * 
	 * @param layer to add the entity to
	 * @param entity to be added to the layer
	 */
	public void addEntity(EntityLayer layer, Entity entity)
	{
		// Any entity that is not a mesh entity is cast to SpriteEntity, so another subtype throws
		// ClassCastException. The typed overloads below are chosen by the argument's static type
		// at compile time.
		if(entity.isMeshEntity())
		{
			this.addMeshEntity(layer,(MeshEntity)entity);
		}
		else
		{
			this.addSpriteEntity(layer,(SpriteEntity)entity);
		}
	}
	
	/**
	 * Removes the provided entity from the provided layer
	 * 
	 * @param layer to remove the entity from
	 * @param entity to be removed from the layer
	 */
	public void removeEntity(EntityLayer layer, Entity entity)
	{
		if(entity.isMeshEntity())
		{
			this.removeMeshEntity(layer,(MeshEntity)entity);
		}
		else
		{
			this.removeSpriteEntity(layer,(SpriteEntity)entity);
		}
	}
	
	/**
	 * Explicitly adds a MeshEntity to the EntityLayer.
	 * 
	 * Consider using addEntity(EntityLayer layer, Entity entity)
	 * 
	 * @param layer to add the entity to
	 * @param entity to be added to the layer
	 */
	public void addEntity(EntityLayer layer, MeshEntity entity)
	{
		this.addMeshEntity(layer,entity);
	}
	
	/**
	 * Explicitly adds a SpriteEntity to the EntityLayer.
	 * 
	 * Consider using addEntity(EntityLayer layer, Entity entity)
	 * 
	 * @param layer to add the entity to
	 * @param entity to be added to the layer
	 */
	public void addEntity(EntityLayer layer, SpriteEntity entity)
	{
		this.addSpriteEntity(layer,entity);
	}
	
	/**
	 * Explicitly removes a MeshEntity from the EntityLayer.
	 * 
	 * Consider using removeEntity(EntityLayer layer, Entity entity)
	 * 
	 * @param layer to remove the entity from
	 * @param entity to be removed from the layer
	 */
	public void removeEntity(EntityLayer layer, MeshEntity entity)
	{
		this.removeMeshEntity(layer,entity);
	}
	
	/**
	 * Explicitly removes a SpriteEntity from the EntityLayer.
	 * 
	 * Consider using removeEntity(EntityLayer layer, Entity entity)
	 * 
	 * @param layer to remove the entity from
	 * @param entity to be removed from the layer
	 */
	public void removeEntity(EntityLayer layer, SpriteEntity entity)
	{
		this.removeSpriteEntity(layer,entity);
	}
	
	/**
	 * Adds the provided SpriteEntity to the provided EntityLayer
	 * 
	 * @param layer to add the entity to
	 * @param entity to be added to the layer
	 */
	private void addSpriteEntity(EntityLayer layer, SpriteEntity entity)
	{
		// The entity is stored in the layer before filters are notified, the same order as
		// addLayer.
		layer.getEntities().addSpriteEntity(entity);
		
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onEntityAdded(layer,entity);
			}
		}
	}
	
	/**
	 * Removes the provided SpriteEntity from the provided EntityLayer
	 * 
	 * @param layer to remove the entity from
	 * @param entity to be removed from the layer
	 */
	private void removeSpriteEntity(EntityLayer layer, SpriteEntity entity)
	{
		layer.getEntities().removeSpriteEntity(entity);
		
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onEntityRemoved(layer,entity);
			}
		}
		
		// Each cluster drops the entity from its list, and the entity's own list of clusters is
		// emptied.
		if(entity.isLightable())
		{
			this.removeAllLightClustersFromEntity(entity);
		}
	}
	
	/**
	 * Adds the provided MeshEntity to the provided EntityLayer
	 * 
	 * @param layer to add the entity to
	 * @param entity to be added to the layer
	 */
	private void addMeshEntity(EntityLayer layer, MeshEntity entity)
	{
		layer.getEntities().addMeshEntity(entity);
		
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onEntityAdded(layer,entity);
			}
		}
	}
	
	/**
	 * Removes the provided MeshEntity from the provided EntityLayer
	 * 
	 * @param layer to remove the entity from
	 * @param entity to be removed from the layer
	 */
	private void removeMeshEntity(EntityLayer layer, MeshEntity entity)
	{
		layer.getEntities().removeMeshEntity(entity);
		
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onEntityRemoved(layer,entity);
			}
		}
		
		// Clusters are unlinked the same way as for sprite entities.
		if(entity.isLightable())
		{
			this.removeAllLightClustersFromEntity(entity);
		}
	}
	
	/**
	 * Called when a SpriteEntity has been transformed and needs to be refiltered by the perspectives
	 * 
	 * @param layer the entity is in
	 * @param entity was moved
	 */
	protected void refilterSpriteEntity(EntityLayer layer, SpriteEntity entity)
	{
		// Every filter of every registered perspective receives the refilter. Nothing here checks
		// that the entity is actually in the layer.
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onRefilterEntity(layer,entity);
			}
		}
	}
	
	/**
	 * Called when a MeshEntity has been transformed and needs to be refiltered by the perspectives
	 * 
	 * @param layer the entity is in
	 * @param entity was moved
	 */
	protected void refilterMeshEntity(EntityLayer layer, MeshEntity entity)
	{	
		for(int j=0;j<this.perspectives.size();j++)
		{
			Perspective perspective = this.perspectives.get(j);

			for(int i=0;i<perspective.getEntityFilters().size();i++)
			{
				perspective.getEntityFilters().get(i).onRefilterEntity(layer,entity);
			}
		}
	}
	
	/**
	 * Obtains a reference to the current entity layers
	 * 
	 * @return the entity layers list
	 */
	protected EntityLayers getLayers()
	{
		return this.layers;
	}
	
	/**
	 * Adds a perspective to the available render perspectives
	 * 
	 * @param perspective to add
	 */
	protected void addPerspective(Perspective perspective)
	{
		// Layer and entity events reach only the perspectives in this list.
		this.perspectives.add(perspective);
	}
	
	/**
	 * Removes a perspective from the available render perspectives
	 * 
	 * @param perspective to remove
	 */
	protected void removePerspective(Perspective perspective)
	{
		this.perspectives.remove(perspective);
	}
	
	protected ArrayList<Perspective> getPerspectives()
	{
		return this.perspectives;
	}
}
