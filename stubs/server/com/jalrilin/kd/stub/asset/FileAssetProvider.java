// Stand-in for the game servers' asset store: reads the game data that AssetGenerator writes (one serialized Asset a file, in <folder>/<type folder>/).
package com.jalrilin.kd.stub.asset;

import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.NoSuchAssetException;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class FileAssetProvider implements AssetProvider
{
	private final HashMap<Class<?>,LinkedHashMap<String,Asset>> assets = new HashMap<>();

	/**
	 * Reads every file of every sub-folder of folder at once.
	 */
	public FileAssetProvider(File folder) throws Exception
	{
		File[] typeFolders = folder.listFiles(File::isDirectory);
		if (typeFolders == null)
		{
			throw new NoSuchAssetException("No asset folder at [" + folder + "].");
		}
		for (File typeFolder : typeFolders)
		{
			for (File file : typeFolder.listFiles(File::isFile))
			{
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
				{
					Asset asset = (Asset) in.readObject();
					assets.computeIfAbsent(asset.getClass(), type -> new LinkedHashMap<>()).put(asset.getId(), asset);
				}
			}
		}
	}

	@Override
	public <T extends Asset> T get(Class<T> clazz, String id) throws NoSuchAssetException, Exception
	{
		Asset asset = assets.getOrDefault(clazz, new LinkedHashMap<>()).get(id);
		if (asset == null)
		{
			throw new NoSuchAssetException("Asset of type [" + clazz.getName() + "] and ID [" + id + "] does not exist.");
		}
		return clazz.cast(asset);
	}

	@Override
	public <T extends Asset> List<T> getAll(Class<T> clazz) throws NoSuchAssetException, Exception
	{
		List<T> all = new ArrayList<>();
		for (Asset asset : assets.getOrDefault(clazz, new LinkedHashMap<>()).values())
		{
			all.add(clazz.cast(asset));
		}
		return all;
	}

	@Override
	public <T extends Asset> List<String> list(Class<T> clazz) throws Exception
	{
		return new ArrayList<>(assets.getOrDefault(clazz, new LinkedHashMap<>()).keySet());
	}
}

// End of File
