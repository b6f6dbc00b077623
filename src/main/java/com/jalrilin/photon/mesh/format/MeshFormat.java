package com.jalrilin.photon.mesh.format;

import com.jalrilin.photon.mesh.Surface;

import java.util.ArrayList;

/**
 * Details about a specific 3D model format.
 * <p>
 * Used to define the rules for loading and interpreting a model into a list of
 * vertices and faces which can be drawn by the Mesh class.
 *
 */
public interface MeshFormat {

	/**
	 * Loads in surfaces from an array of Strings which conform to a known style.
	 * 
	 * @param lines
	 *            Array of lines which define a Mesh
	 * @return A list of surfaces which represent the Mesh formatted by the
	 *         lines.
	 * @throws Exception If any errors occur
	 */
	public ArrayList<Surface> loadSurfaces(String[] lines) throws Exception;
}
