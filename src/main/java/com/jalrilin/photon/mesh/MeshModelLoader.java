/*
 * Loads models described by small text files in one folder. loadModel reads folder + name + .pm,
 * collects the TEXTURE_MAP, SHINE_MAP, MESH and BOUNDING_RADIUS entries, then builds a MeshModel
 * around a FileMesh and a Texture. Each loader caches textures by their map location, so models
 * naming the same image share one Texture. Every path is formed by plain string concatenation with
 * folder.
 */
package com.jalrilin.photon.mesh;

import com.jalrilin.photon.file.FileManager;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.texture.FileTextureSourceProvider;
import com.jalrilin.photon.texture.Texture;

import java.io.File;
import java.util.LinkedHashMap;

public class MeshModelLoader
{
	protected static final String			EQUALS					="=";
	protected static final String			COLON					=":";
	protected static final String			TEXTURE_MAP_TITLE		="TEXTURE_MAP";
	protected static final String			SHINE_MAP_TITLE			="SHINE_MAP";
	protected static final String			MESH_TITLE				="MESH";
	protected static final String			BOUNDING_RADIUS_TITLE	="BOUNDING_RADIUS";

	protected static final String			TEXTURE_MAP_EXTENSION	=".png";
	protected static final String			SHINE_MAP_EXTENSION		=".pms";
	protected static final String			MESH_EXTENSION			=".pmm";
	protected static final String			MODEL_EXTENSION			=".pm";

	/**
	 * Texture cache keyed by the location text from the model file, not the full path; it only
	 * grows, since nothing here removes entries.
	 */
	protected LinkedHashMap<String,Texture>	modelTextures;
	protected String						folder;
	protected FileManager					fileManager;
	protected FileTextureSourceProvider		sourceProvider;

	/**
	 * folder is prefixed without adding a separator, so it must end with one: folder models/ and
	 * name ship read models/ship.pm.
	 */
	public MeshModelLoader(String folder,FileManager fileManager,FileTextureSourceProvider sourceProvider)
	{
		this.folder				=folder;
		this.fileManager		=fileManager;
		this.sourceProvider		=sourceProvider;
		this.modelTextures		=new LinkedHashMap<String,Texture>();
	}

	public MeshModel loadModel(String name)throws Exception
	{
		return loadModel(name,null);
	}
	
	public MeshModel loadModel(String name,Sprite sprite)throws Exception
	{
		// Load the model information
		String					modelSource			=new StringBuilder(String.valueOf(folder)) .append(name) .append(MODEL_EXTENSION) .toString();
		String					modelSourceString	=fileManager.loadTextFile(modelSource);
		String					lines[]				=modelSourceString.split("\n");

		String					textureMapLocation	=null;
		String					shineMapLocation	=null;
		String					meshLocation		=null;
		Float					boundingRadius		=null;

		// Extract the locations of the individual model resources
		for(int index=0 ; index<lines.length ; index++)
		{
			String line=lines[index];

			if(line.length()>0)
			{
				// Each line is KEY=VALUE. Text after a second = is dropped, unknown keys are
				// ignored, and a later repeat of a key overrides an earlier one. A known key with
				// no = throws ArrayIndexOutOfBoundsException. Trimming removes spaces and a
				// trailing carriage return.
				String components[	]	=line.split(EQUALS);
				String componentType	=components[0].trim();

				if(componentType.equals(TEXTURE_MAP_TITLE))
					textureMapLocation=components[1].trim();
				else if(componentType.equals(SHINE_MAP_TITLE))
					shineMapLocation=components[1].trim();
				else if(componentType.equals(MESH_TITLE))
					meshLocation=components[1].trim();
				else if(componentType.equals(BOUNDING_RADIUS_TITLE))
					boundingRadius=Float.parseFloat(components[1].trim());
			}
		}

		// Verify the resource locations were found
		if(((textureMapLocation==null)&&(sprite==null))||(shineMapLocation==null)||(meshLocation==null)||(boundingRadius==null))
			throw new Exception(new StringBuilder("Model file ") .append(modelSource) .append(" is corrupt") .toString());

		// At this point the shine map, mesh and radius are all present, and a texture location
		// exists whenever sprite is null. A sprite supplied by the caller leaves any TEXTURE_MAP
		// entry unused.
		if(sprite==null)
		{
			// Attempt to retrieve cached instance of texture
			sprite=modelTextures.get(textureMapLocation);

			// If there is no cached instance of the texture, load its source
			if(sprite==null)
			{
				// Create the texture from its source
				String textureLocation=new StringBuilder(String.valueOf(folder)) .append(textureMapLocation) .toString();
				// The Texture is named by the short location, while its source is read from the
				// folder-prefixed path. The cast that follows holds because sprite has just been
				// assigned a Texture.
				sprite=new Texture(textureMapLocation,sourceProvider.provideTextureSource(textureLocation,fileManager));

				// Add sprite to the cache so that it may be retrieved by other models
				modelTextures.put(textureMapLocation,(Texture)sprite);
			}
		}

		// Create the mesh instance for the model
		FileMesh mesh=new FileMesh(new StringBuilder(String.valueOf(folder)) .append(meshLocation) .toString(),new StringBuilder(String.valueOf(folder)) .append(shineMapLocation) .toString(),fileManager);

		// Create the model
		MeshModel model=new MeshModel(name,mesh,sprite,boundingRadius);

		// The mesh uses PhotonMeshFormat and has no reflection map, since the three-argument
		// FileMesh constructor supplies those defaults.
		return model;
	}

	/**
	 * Checks for the .pm file through java.io.File rather than fileManager, and neither reads nor
	 * validates it, so a true result does not guarantee that loadModel succeeds.
	 */
	public boolean modelExists(String name)
	{
		return new File(new StringBuilder(String.valueOf(folder)).append(name).append(MODEL_EXTENSION).toString()).exists();
	}
}
