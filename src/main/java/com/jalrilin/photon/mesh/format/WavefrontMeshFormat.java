/*
 * Parses Wavefront .obj text into triangles. A single pass over the lines collects vertex
 * positions, normals and texture coordinates into lists, and each face line looks up earlier
 * entries by their one-based index to build surfaces. A triangle face becomes one surface, a quad
 * is split into two, and a face with more corners goes through the triangulator. Each surface
 * vertex gets a zero normal, while the face normal is computed from the three positions. The class
 * is a stateless singleton reached through get(), so the lists exist only for the length of one
 * call.
 */
package com.jalrilin.photon.mesh.format;

import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Triangulator;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.Vertex;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Wavefront .obj files.
 * <p>
 * Supports vertex location and uv coordinate formatting.
 *
 */
public class WavefrontMeshFormat implements MeshFormat {

	/**
	 * The only instance of this class
	 */
	private static WavefrontMeshFormat INSTANCE = new WavefrontMeshFormat();

	/**
	 * Constructor
	 */
	private WavefrontMeshFormat() {
		
	}
	
	/**
	 * Vertex and texture lines must come before the faces that cite them, because indices resolve
	 * against the lists as they stand when the face line is read; an index of zero or past the end
	 * throws from List.get.
	 */
	@Override
	public ArrayList<Surface> loadSurfaces(String[] lines) throws Exception {
		
		ArrayList<Surface> loadedSurfaces = new ArrayList<Surface>();
		
		List<Vector3f> vertices = new ArrayList<Vector3f>();
		List<Vector3f> normals = new ArrayList<Vector3f>();
		List<Vector2f> textures = new ArrayList<Vector2f>();
		
		// Counts every line from one, including blank and skipped ones, so the value matches the
		// file's line number in the error below.
		int lineCount = 0;
		for (String lineToProcess : lines) {
			// Trimming lets indented lines match the prefix checks; the trailing space in each
			// prefix keeps "v " apart from "vn " and "vt ".
			String line = lineToProcess.trim();
			lineCount++;
			if (line.startsWith("v ")) {
				
				// The regex splits on runs of spaces, so "v  1 2 3" still yields the keyword at
				// index 0 and the coordinates at 1 to 3; any further values on the line are
				// ignored.
				String[] result = line.split(" +");
				vertices.add(new Vector3f(Float.parseFloat(result[1]),
										  Float.parseFloat(result[2]),
										  Float.parseFloat(result[3])));
				
			} else if (line.startsWith("vn ")) {
				
				String[] result = line.split(" +");
				normals.add(new Vector3f(Float.parseFloat(result[1]),
										 Float.parseFloat(result[2]),
										 Float.parseFloat(result[3])));
				
			} else if (line.startsWith("vt ")) {
				
				String[] result = line.split(" +");
				// The u value is stored as one minus the file's value, so "vt 0.25 0.5" becomes
				// (0.75, 0.5); v is kept as read.
				textures.add(new Vector2f(1f - Float.parseFloat(result[1]),
										  Float.parseFloat(result[2])));
				
			} else if (line.startsWith("f ")) {
				
				String[] faceElements = line.split(" +");
				// faceElements includes the "f" keyword, so 4 tokens mean a triangle and 5 mean a
				// quad.
				if (faceElements.length == 4) {
					
					if (line.contains("/")) {
						
						String[] element1 = faceElements[1].split("/");
						String[] element2 = faceElements[2].split("/");
						String[] element3 = faceElements[3].split("/");
						// A token like "3/5/2" or "3//2" splits into three parts; in the second
						// the middle part is empty, meaning no texture index, so the uv stays at
						// the zero the Vertex constructor gave it.
						if (element1.length == 3) {
							
							// Each position is copied, so surfaces that cite the same index do not
							// share one Vector3f.
							Vector3f vertex1 = new Vector3f(vertices.get(Integer.parseInt(element1[0]) - 1));
							Vector3f vertex2 = new Vector3f(vertices.get(Integer.parseInt(element2[0]) - 1));
							Vector3f vertex3 = new Vector3f(vertices.get(Integer.parseInt(element3[0]) - 1));
							
							// Vertex normals are left at zero; the face normal is derived from the
							// three positions in the order they are written.
							Surface surface = new Surface(new Vertex(vertex1, new Vector3f()),
									                      new Vertex(vertex2, new Vector3f()),
									                      new Vertex(vertex3, new Vector3f()),
									                      PhotonUtils.calculateSurfaceNormal(vertex1, vertex2, vertex3));
							if (!element1[1].isEmpty()) {
								surface.getVertexA().getUv().set(textures.get(Integer.parseInt(element1[1]) - 1));
								surface.getVertexB().getUv().set(textures.get(Integer.parseInt(element2[1]) - 1));
								surface.getVertexC().getUv().set(textures.get(Integer.parseInt(element3[1]) - 1));
							}
							loadedSurfaces.add(surface);
						} else {
							
							// Reached for tokens with one or two parts, such as "3/5"; a lone "3/"
							// splits to one part because String.split drops trailing empty
							// strings.
							Vector3f vertex1 = new Vector3f(vertices.get(Integer.parseInt(element1[0]) - 1));
							Vector3f vertex2 = new Vector3f(vertices.get(Integer.parseInt(element2[0]) - 1));
							Vector3f vertex3 = new Vector3f(vertices.get(Integer.parseInt(element3[0]) - 1));
							
							Surface surface = new Surface(new Vertex(vertex1, new Vector3f()),
			                                              new Vertex(vertex2, new Vector3f()),
			                                              new Vertex(vertex3, new Vector3f()),
			                                              PhotonUtils.calculateSurfaceNormal(vertex1, vertex2, vertex3));
							// Checking the length first avoids reading element1[1] when only a
							// position is given. Only the first corner's token is inspected, so
							// all three corners are taken to share its layout.
							if ((element1.length == 2) && (!element1[1].isEmpty())) {
								surface.getVertexA().getUv().set(textures.get(Integer.parseInt(element1[1]) - 1));
								surface.getVertexB().getUv().set(textures.get(Integer.parseInt(element2[1]) - 1));
								surface.getVertexC().getUv().set(textures.get(Integer.parseInt(element3[1]) - 1));
							}
							loadedSurfaces.add(surface);
						}
					} else {
						
						// Plain "f 1 2 3" faces carry positions only, so no uv is set.
						Vector3f vertexA = new Vector3f(vertices.get(Integer.parseInt(faceElements[1]) - 1));
						Vector3f vertexB = new Vector3f(vertices.get(Integer.parseInt(faceElements[2]) - 1));
						Vector3f vertexC = new Vector3f(vertices.get(Integer.parseInt(faceElements[3]) - 1));
						
						loadedSurfaces.add(new Surface(new Vertex(vertexA, new Vector3f()),
                                                       new Vertex(vertexB, new Vector3f()),
                                                       new Vertex(vertexC, new Vector3f()),
                                                       PhotonUtils.calculateSurfaceNormal(vertexA, vertexB, vertexC)));
					}
				} else if (faceElements.length == 5) {
					
					String[] element1 = faceElements[1].split("/");
					String[] element2 = faceElements[2].split("/");
					String[] element3 = faceElements[3].split("/");
					String[] element4 = faceElements[4].split("/");
					
					// Split the quad into the triangles 1-2-3 and 3-4-1
					Vector3f position1 = new Vector3f(vertices.get(Integer.parseInt(element1[0]) - 1));
					Vector3f position2 = new Vector3f(vertices.get(Integer.parseInt(element2[0]) - 1));
					Vector3f position3 = new Vector3f(vertices.get(Integer.parseInt(element3[0]) - 1));
					// Corners 3 and 1 are fetched again rather than reused, giving the second
					// triangle its own copies.
					Vector3f position4 = new Vector3f(vertices.get(Integer.parseInt(element3[0]) - 1));
					Vector3f position5 = new Vector3f(vertices.get(Integer.parseInt(element4[0]) - 1));
					Vector3f position6 = new Vector3f(vertices.get(Integer.parseInt(element1[0]) - 1));
					
					Surface surface1 = new Surface(new Vertex(position1, new Vector3f()),
							                       new Vertex(position2, new Vector3f()),
							                       new Vertex(position3, new Vector3f()),
									               PhotonUtils.calculateSurfaceNormal(position1, position2, position3));
					loadedSurfaces.add(surface1);

					// The second triangle uses corners 3, 4 and 1, so both triangles share the 1-3
					// diagonal; "f 1 2 3 4" yields triangles (1,2,3) and (3,4,1).
					Surface surface2 = new Surface(new Vertex(position4, new Vector3f()),
                                                   new Vertex(position5, new Vector3f()),
                                                   new Vertex(position6, new Vector3f()),
                                                   PhotonUtils.calculateSurfaceNormal(position4, position5, position6));
					loadedSurfaces.add(surface2);

					// The length check covers plain index tokens, which split to a single part.
					// Setting uvs after the surfaces were added still works because the list holds
					// the same objects.
					if (element1.length > 1 && !element1[1].isEmpty()) {
						surface1.getVertexA().getUv().set(textures.get(Integer.parseInt(element1[1]) - 1));
						surface1.getVertexB().getUv().set(textures.get(Integer.parseInt(element2[1]) - 1));
						surface1.getVertexC().getUv().set(textures.get(Integer.parseInt(element3[1]) - 1));
						surface2.getVertexA().getUv().set(textures.get(Integer.parseInt(element3[1]) - 1));
						surface2.getVertexB().getUv().set(textures.get(Integer.parseInt(element4[1]) - 1));
						surface2.getVertexC().getUv().set(textures.get(Integer.parseInt(element1[1]) - 1));
					}

				} else if (faceElements.length > 5) {
					
					// Triangulate overly complex polygons
					Vector3f[] polygon = new Vector3f[faceElements.length - 1];
					// Only the position index before any slash is read, so texture indices on
					// these polygons are dropped and their uvs stay zero.
					for (int i = 1 ; i < faceElements.length ; i++) {
						polygon[i - 1] = vertices.get(Integer.parseInt(faceElements[i].split("/")[0]) - 1);
					}
					// Each triangle the triangulator returns becomes a surface whose normal is
					// computed from its own three corners.
					for (Triangulator.Triangle triangle : Triangulator.triangulate(polygon)) {
						loadedSurfaces.add(new Surface(new Vertex(triangle.getA(), new Vector3f()),
                                                       new Vertex(triangle.getB(), new Vector3f()),
                                                       new Vertex(triangle.getC(), new Vector3f()),
                                                       PhotonUtils.calculateSurfaceNormal(triangle.getA(),
                                                    		                              triangle.getB(),
                                                    		                              triangle.getC())));
					}
				} else {
					
					// Reached when a face line has fewer than three indices, that is, when
					// faceElements.length is below 4.
					throw new Exception("Only polygons with 3 or more vertices are supported for .obj " +
							            "face elements. Polygon with " + faceElements.length +
							            " vertices detected at line " + lineCount + ".");
				}
			}
		}
		
		// Lines with any other prefix, such as comments, groups or material statements, were
		// skipped, so the result holds only face-derived surfaces in file order.
		return loadedSurfaces;
	}

	/**
	 * Gets the only instance of this class
	 * 
	 * @return The only existing instance of WavefrontMeshFormat
	 */
	public static WavefrontMeshFormat get() {
		return INSTANCE;
	}
}
