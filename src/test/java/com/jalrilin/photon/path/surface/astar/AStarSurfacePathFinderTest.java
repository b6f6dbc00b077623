package com.jalrilin.photon.path.surface.astar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.Vertex;
import com.jalrilin.photon.path.surface.SurfacePathNode;
import com.jalrilin.photon.path.surface.SurfacePlanarIntersection;
import com.jalrilin.photon.path.surface.SurfacePlanarSearchResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Surface A*: a strip of four triangles, each sharing an edge only with the next, is crossed in order, and the
 * straight line over it meets each edge where it should.
 */
public class AStarSurfacePathFinderTest
{
	private static Surface triangle(float... xy)
	{
		return new Surface(new Vertex(new Vector3f(xy[0], xy[1], 0f), new Vector3f()), new Vertex(new Vector3f(xy[2], xy[3], 0f), new Vector3f()), new Vertex(new Vector3f(xy[4], xy[5], 0f), new Vector3f()));
	}

	@Test
	public void findsThePathAcrossAStripAndItsLine()
	{
		Surface[] strip = { triangle(0, 0, 1, 0, 0, 1), triangle(1, 0, 1, 1, 0, 1), triangle(1, 0, 2, 0, 1, 1), triangle(2, 0, 2, 1, 1, 1) };
		ArrayList<Surface> all = new ArrayList<>(Arrays.asList(strip[3], strip[1], strip[0], strip[2], triangle(5, 5, 6, 5, 5, 6)));
		AStarSurfacePathFinder finder = new AStarSurfacePathFinder();

		SurfacePathNode node = finder.findShortestPath(strip[0], strip[3], all);
		SurfacePlanarSearchResult result = finder.performPlanarSearch(new Vector2f(0.25f, 0.25f), node);
		for (int i = 3; i >= 0; i--, node = node.getParentNode())
		{
			assertEquals(strip[i], node.getSurface());
		}
		assertNull(node);
		assertNull(finder.findShortestPath(strip[0], all.get(4), all));

		// The line from (0.25, 0.25) on the first triangle towards the last one's centre has slope 5/17: it leaves the
		// first at (7/11, 4/11), crosses x = 1 at y = 8/17 and enters the last at (31/22, 13/22).
		assertArrayEquals(new float[] { 0f, 13 / 22f, 7 / 11f, 4 / 11f }, new float[] { result.getEntryBarycentricU(), result.getEntryBarycentricV(), result.getExitBarycentricU(), result.getExitBarycentricV() }, 1e-5f);
		SurfacePlanarIntersection first = result.getIntersections().get(0), second = result.getIntersections().get(1);
		assertEquals(Arrays.asList(strip[1], strip[2]), Arrays.asList(first.getSurface(), second.getSurface()));
		assertArrayEquals(new float[] { 0f, 4 / 11f, 8 / 17f, 0f, 0f, 8 / 17f }, new float[] { first.getEntryBarycentricU(), first.getEntryBarycentricV(), first.getExitBarycentricU(), first.getExitBarycentricV(), second.getEntryBarycentricU(), second.getEntryBarycentricV() }, 1e-5f);
	}

	@Test
	public void crossesAnEdgeAtRightAnglesToTheLine()
	{
		// Two triangles share the x axis from (-1, 0) to (1, 0). The line from (0, -0.5) towards the second one's centre
		// runs straight up the y axis, so it leaves the first and enters the second at the origin.
		Surface first = triangle(-1, 0, 0, -1, 1, 0), second = triangle(1, 0, 0, 1, -1, 0);
		AStarSurfacePathFinder finder = new AStarSurfacePathFinder();

		SurfacePlanarSearchResult result = finder.performPlanarSearch(new Vector2f(0.5f, 0.25f), finder.findShortestPath(first, second, new ArrayList<>(Arrays.asList(first, second))));
		assertArrayEquals(new float[] { 0f, 0.5f, 0f, 0.5f }, new float[] { result.getEntryBarycentricU(), result.getEntryBarycentricV(), result.getExitBarycentricU(), result.getExitBarycentricV() }, 1e-5f);
	}
}

// End of File
