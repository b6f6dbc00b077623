/*
 * Mesh whose data is read as text through a FileManager. Surface lines go to a MeshFormat, which
 * defaults to PhotonMeshFormat, while shine and reflection maps are parsed here from index:value
 * lines into Vector2f pairs with the index in x and the value in y. Constructors that omit the
 * format or a map path chain to the full constructor, supplying the default format or null.
 * Nothing is read until a load method is called.
 */
package com.jalrilin.photon.mesh;

import com.jalrilin.photon.file.FileManager;
import com.jalrilin.photon.mesh.format.MeshFormat;
import com.jalrilin.photon.mesh.format.PhotonMeshFormat;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class FileMesh extends Mesh
{
	/**
	 * Field separator for parseSurface; split treats it as a regular expression, which for a comma
	 * matches only the comma itself.
	 */
	public static final String			TOKEN	= ",";

	private String						surfaceListPath;
	private String						shineMapPath;
	private String						reflectionMapPath;
	private FileManager					fileManager;
	private MeshFormat					meshFormat;

	public FileMesh(String surfaceListPath,FileManager fileManager)
	{
		this(surfaceListPath,null,null,fileManager);
	}

	public FileMesh(String surfaceListPath,String shineMapPath,FileManager fileManager)
	{
		this(surfaceListPath,shineMapPath,null,fileManager);
	}

	public FileMesh(String surfaceListPath,String shineMapPath,String reflectionMapPath,FileManager fileManager)
	{
		this(PhotonMeshFormat.get(),surfaceListPath,shineMapPath,reflectionMapPath,fileManager);
	}

	public FileMesh(MeshFormat meshFormat,String surfaceListPath,FileManager fileManager)
	{
		this(meshFormat,surfaceListPath,null,null,fileManager);
	}

	public FileMesh(MeshFormat meshFormat,String surfaceListPath,String shineMapPath,FileManager fileManager)
	{
		this(meshFormat,surfaceListPath,shineMapPath,null,fileManager);		
	}

	public FileMesh(MeshFormat meshFormat,String surfaceListPath,String shineMapPath,String reflectionMapPath,FileManager fileManager)
	{
		this.meshFormat=meshFormat;
		this.surfaceListPath=surfaceListPath;
		this.shineMapPath=shineMapPath;
		this.reflectionMapPath=reflectionMapPath;
		this.fileManager=fileManager;
	}

	public String getSurfaceListPath()
	{
		return surfaceListPath;
	}

	public String getShineMapPath()
	{
		return shineMapPath;
	}

	/**
	 * Reads the whole file on every call and splits it on newline only, so with CRLF files each
	 * line handed to the format still ends in a carriage return.
	 */
	@Override
	public ArrayList<Surface> loadSurfaces() throws Exception
	{
		// Load file as lines and parse
		return meshFormat.loadSurfaces(fileManager.loadTextFile(surfaceListPath).split("\n"));
	}

	/**
	 * Builds one triangle from 24 comma-separated floats: three vertices of eight values each
	 * (position x,y,z, then normal x,y,z, then texture u,v), so values 8 to 15 form the second
	 * vertex. Values past index 23 are ignored. Fewer than 24 values throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric value throws NumberFormatException.
	 */
	public static Surface parseSurface(String surfaceString)
	{
		String values[]=surfaceString.split(TOKEN); // three vertices of x,y,z,nx,ny,nz,u,v
		return new Surface(new Vertex(new Vector3f(Float.parseFloat(values[0]),Float.parseFloat(values[1]),Float.parseFloat(values[2])),new Vector3f(Float.parseFloat(values[3]),Float.parseFloat(values[4]),Float.parseFloat(values[5])),new Vector2f(Float.parseFloat(values[6]),Float.parseFloat(values[7]))),new Vertex(new Vector3f(Float.parseFloat(values[8]),Float.parseFloat(values[9]),Float.parseFloat(values[10])),new Vector3f(Float.parseFloat(values[11]),Float.parseFloat(values[12]),Float.parseFloat(values[13])),new Vector2f(Float.parseFloat(values[14]),Float.parseFloat(values[15]))),new Vertex(new Vector3f(Float.parseFloat(values[16]),Float.parseFloat(values[17]),Float.parseFloat(values[18])),new Vector3f(Float.parseFloat(values[19]),Float.parseFloat(values[20]),Float.parseFloat(values[21])),new Vector2f(Float.parseFloat(values[22]),Float.parseFloat(values[23]))));
	}

	@Override
	public ArrayList<Vector2f> loadShineMap() throws Exception
	{
		ArrayList<Vector2f>	shineMap=new ArrayList<>();

		// Without a shine map the result is the single pair (0,1), meaning index 0 with shine 1,
		// rather than an empty list.
		if(shineMapPath==null)
		{
			shineMap.add(new Vector2f(0,1));

			return shineMap;
		}

		String source=fileManager.loadTextFile(shineMapPath);

		String lines[]=source.split("\n");

		for(int index=0;index<lines.length;index++)
		{
			String line=lines[index];

			if(line.length()>0)
			{
				String data[]=line.split(":");

				if(data.length<=1)
					continue;

				String indexText=data[0].trim();

				String shine=data[1].trim();

				// Entries with a blank index or shine are dropped, but a non-numeric value still
				// throws.
				if(!indexText.isEmpty() && !shine.isEmpty())
					shineMap.add(new Vector2f(Integer.parseInt(indexText),Float.parseFloat(shine)));
			}
		}

		return shineMap;
	}

	public ArrayList<Vector2f> loadReflectionMap() throws Exception
	{
		ArrayList<Vector2f>	reflectionMap=new ArrayList<>();

		// Unlike the shine map, a missing reflection map gives an empty list.
		if(reflectionMapPath==null)
			return reflectionMap;

		String source=fileManager.loadTextFile(reflectionMapPath);

		String lines[]=source.split("\n");

		for(int index=0;index<lines.length;index++)
		{
			String line=lines[index];

			if(line.length()>0)
			{
				// A non-empty line without a colon throws ArrayIndexOutOfBoundsException, and a
				// blank or non-numeric index or value throws NumberFormatException.
				String data[]=line.split(":");

				reflectionMap.add(new Vector2f(Integer.parseInt(data[0].trim()),Float.parseFloat(data[1].trim())));
			}
		}

		return reflectionMap;
	}

}
