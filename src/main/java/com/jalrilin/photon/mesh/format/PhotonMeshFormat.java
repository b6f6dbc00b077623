package com.jalrilin.photon.mesh.format;

import com.jalrilin.photon.mesh.FileMesh;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.Vertex;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Defines how Photon Meshes are stored in text files.
 * <p>
 * Meshes are stored as a list of surfaces, where vertex data for the surface is
 * delimitated by commas. Each surface uses new lines to denote the end of the
 * surface. The vertex data consists of eight float values, where the first
 * three define the location of the vertex, the next three define the normal of
 * the vertex, and the last two define its uv.
 *
 */
public class PhotonMeshFormat implements MeshFormat {

	/**
	 * The only instance of this class
	 */
	private static PhotonMeshFormat INSTANCE = new PhotonMeshFormat();

	/**
	 * Constructor
	 */
	private PhotonMeshFormat() {
		
	}
	
	/**
	 * Only lines containing a comma are parsed. Blank lines and lines without a comma are skipped
	 * silently. A malformed data line throws and aborts the whole load.
	 */
	@Override
	public ArrayList<Surface> loadSurfaces(String[] lines) throws Exception {
		ArrayList<Surface> loadSurfaces = new ArrayList<Surface>();
		for (int i = 0 ; i < lines.length ; i++) {

			String line = lines[i];
			// A single comma is enough for a line to be treated as surface data.
			if (line.contains(",")) {
				loadSurfaces.add(FileMesh.parseSurface(line));
			}
		}
		return loadSurfaces;
	}

	/**
	 * Parses a line of text to construct a surface with the encoded vertex
	 * data.
	 * 
	 * @param line
	 *            The line of text to parse
	 * @return A correlating surface, against a specified set of vertex data
	 *         encoded into a single line
	 */
	public static Surface parseSurface(String line) {
		// At least 24 fields are needed, 8 per vertex in the order x,y,z, nx,ny,nz, u,v. Extra
		// fields are ignored. Fewer fields throw ArrayIndexOutOfBoundsException, and a non-numeric
		// field throws NumberFormatException.
		String[] vertices = line.split(",");
		// The literals 00 to 07 are octal but equal decimal 0 to 7. From 8 on, the indices must be
		// written without a leading zero, because 08 does not compile.
		return new Surface(new Vertex(new Vector3f(Float.parseFloat(vertices[00]),
				                                   Float.parseFloat(vertices[01]),
				                                   Float.parseFloat(vertices[02])),
				                      new Vector3f(Float.parseFloat(vertices[03]),
				                                   Float.parseFloat(vertices[04]), 
				                                   Float.parseFloat(vertices[05])),
				                      new Vector2f(Float.parseFloat(vertices[06]),
				                                   Float.parseFloat(vertices[07]))),
				           new Vertex(new Vector3f(Float.parseFloat(vertices[8]),
				                                   Float.parseFloat(vertices[9]),
				                                   Float.parseFloat(vertices[10])),
				                      new Vector3f(Float.parseFloat(vertices[11]),
				                                   Float.parseFloat(vertices[12]),
				                                   Float.parseFloat(vertices[13])),
				                      new Vector2f(Float.parseFloat(vertices[14]),
				                                   Float.parseFloat(vertices[15]))),
				           new Vertex(new Vector3f(Float.parseFloat(vertices[16]),
				                                   Float.parseFloat(vertices[17]),
				                                   Float.parseFloat(vertices[18])),
				                      new Vector3f(Float.parseFloat(vertices[19]),
				                                   Float.parseFloat(vertices[20]),
				                                   Float.parseFloat(vertices[21])),
				                      new Vector2f(Float.parseFloat(vertices[22]),
				                                   Float.parseFloat(vertices[23]))));
	}

	/**
	 * Gets the only instance of this class
	 * 
	 * @return The only existing instance of PhotonMeshFormat
	 */
	public static PhotonMeshFormat get() {
		// The instance is created eagerly when the class loads. The private constructor keeps it
		// the only one.
		return INSTANCE;
	}
}
