/*
 * Finds a chain of adjacent mesh triangles between two surfaces with an A*-style best-first
 * search, then flattens that chain into one plane to trace a straight line across it.
 * findShortestPath returns the target node, whose parent links lead back to the origin.
 * performPlanarSearch walks those links to the root, lays the root triangle flat on z = 0 and
 * unfolds each following triangle across its shared edge. It then intersects a line through the
 * target point with the triangle edges and reports the crossings as barycentric coordinates. The
 * inner PlanarSurface class keeps each triangle's flattened corner positions, keyed by the real
 * vertex locations.
 */
package com.jalrilin.photon.path.surface.astar;

import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.Vertex;
import com.jalrilin.photon.path.surface.SurfacePathFinder;
import com.jalrilin.photon.path.surface.SurfacePathNode;
import com.jalrilin.photon.path.surface.SurfacePlanarIntersection;
import com.jalrilin.photon.path.surface.SurfacePlanarSearchResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A* implementation of a surface pathfinder
 * 
 */
public class AStarSurfacePathFinder implements SurfacePathFinder {

	/**
	 * The target is tested when it is generated as a neighbour, not when it is expanded, so its
	 * node is returned as soon as it first appears. Returns null when the open list empties first,
	 * meaning the two surfaces are not linked through shared edges in allSurfaces.
	 */
	@Override
	public SurfacePathNode findShortestPath(Surface originSurface, Surface targetSurface,ArrayList<Surface> allSurfaces) {
		SurfacePathNode startNode = new SurfacePathNode(originSurface, null);
		// For the same surface the result is the start node itself, with no parent and cost 0,
		// which gives a one-surface chain.
		if(originSurface.equals(targetSurface))
			return startNode;
		
		// Holds the surfaces already expanded. getEdgedSurfaces skips them, so no surface is
		// offered as a neighbour again once it has been expanded.
		ArrayList<Surface> visitedSurfaces = new ArrayList<Surface>();
		ArrayList<SurfacePathNode> openNodes = new ArrayList<SurfacePathNode>();

		openNodes.add(startNode);

		while(!openNodes.isEmpty()) {

			// The open list is an unsorted ArrayList, so each pick is a linear scan over all open
			// nodes.
			SurfacePathNode nextNode = getLowestCostOpenNode(openNodes);
			openNodes.remove(nextNode);

			// The surface is marked before its neighbours are generated, so it cannot show up
			// among them.
			visitedSurfaces.add(nextNode.getSurface());

			for(Surface edgedSurface : getEdgedSurfaces(nextNode.getSurface(),allSurfaces,visitedSurfaces)) {

				SurfacePathNode edgedNode = new SurfacePathNode(edgedSurface, nextNode);

				if(edgedNode.getSurface().equals(targetSurface))
					return edgedNode;

				// Cost is depth plus the heuristic. For example, a node two hops from the start
				// whose midpoint differs from the target's by (1, 2, 0.5) costs 2 + 3.5 = 5.5.
				edgedNode.setNodeCost(getNodeCost(edgedNode)+getHeuristic(edgedNode.getSurface(),targetSurface));

				// Each surface is kept in the open list only once. When a new node is cheaper it
				// replaces the old one, which also updates the parent link. The scan stops at the
				// first match.
				boolean addNode = true;
				for(int i = 0;addNode && i<openNodes.size();i++) {
					SurfacePathNode existingNode = openNodes.get(i);
					if(existingNode.getSurface().equals(edgedSurface)) {
						if(edgedNode.getNodeCost()<existingNode.getNodeCost())
							openNodes.set(i, edgedNode);

						addNode = false;
					}
				}

				if(addNode)
					openNodes.add(edgedNode);
			}
		}

		return null;
	}
	
	/**
	 * Because the test uses <=, the node latest in the list wins a tie. It returns null only for
	 * an empty list, and the caller checks for that before calling.
	 */
	private SurfacePathNode getLowestCostOpenNode(ArrayList<SurfacePathNode> openNodes) {
		SurfacePathNode lowestCostNode = null;
		for(SurfacePathNode openNode : openNodes) {
			if(lowestCostNode==null || openNode.getNodeCost()<=lowestCostNode.getNodeCost())
				lowestCostNode = openNode;
		}
		
		return lowestCostNode;
	}
	
	/**
	 * Gives the Manhattan distance between the midpoints of each triangle's three vertex
	 * locations, as computed by PhotonUtils.getMidPoint.
	 */
	private float getHeuristic(Surface surfaceA,Surface surfaceB) {
		Vector3f midPointA = PhotonUtils.getMidPoint(surfaceA.getVertexA().getLocation(), surfaceA.getVertexB().getLocation(), surfaceA.getVertexC().getLocation());
		Vector3f midPointB = PhotonUtils.getMidPoint(surfaceB.getVertexA().getLocation(), surfaceB.getVertexB().getLocation(), surfaceB.getVertexC().getLocation());
		
		return Math.abs(midPointB.getX()-midPointA.getX())+Math.abs(midPointB.getY()-midPointA.getY())+Math.abs(midPointB.getZ()-midPointA.getZ());
	}
	
	/**
	 * Counts the parent links back to the start: 0 for the start node, 1 for its direct child, and
	 * so on. Every hop across a shared edge therefore costs 1, whatever the size of the triangle.
	 */
	private float getNodeCost(SurfacePathNode node) {
		
		float cost = 0f;
		SurfacePathNode currentNode = node;
		while(!currentNode.isStartingNode()) {
			cost++;
			currentNode = currentNode.getParentNode();
		}
		
		return cost;
	}
	
	/**
	 * Neighbours are found by calling getSharedEdge against every surface in allSurfaces, so each
	 * expansion costs one test per mesh surface. The source surface and visited surfaces are
	 * excluded.
	 */
	private ArrayList<Surface> getEdgedSurfaces(Surface sourceSurface,ArrayList<Surface> allSurfaces,ArrayList<Surface> visitedSurfaces) {
		ArrayList<Surface> edgedSurfaces = new ArrayList<Surface>();
		
		for(Surface availableSurface : allSurfaces) {
			if(!availableSurface.equals(sourceSurface) && !visitedSurfaces.contains(availableSurface)) {
				if(sourceSurface.getSharedEdge(availableSurface)!=null)
					edgedSurfaces.add(availableSurface);
			}
		}
		
		return edgedSurfaces;
	}
	
	/**
	 * The chain is read from targetNode's parent links, and its root surface becomes the base
	 * triangle on which targetBarycentricPoint is read. Returns null when the traced line meets no
	 * edge of the base triangle.
	 */
	@Override
	public SurfacePlanarSearchResult performPlanarSearch(Vector2f targetBarycentricPoint,SurfacePathNode targetNode) {
		
		ArrayList<Surface> surfaceChain = new ArrayList<Surface>();
		
		// A node with no parent gives a one-surface chain, so unfolding is skipped and the base
		// triangle is both the start and the end.
		boolean startAtBase = targetNode.isStartingNode();
		
		SurfacePathNode currentNode = targetNode;
		// The chain is collected target first, so index 0 holds the target surface and the last
		// index holds the root.
		do {
			surfaceChain.add(currentNode.getSurface());
			currentNode = currentNode.getParentNode();
		}
		while(currentNode!=null);
		
		Surface baseSurface = surfaceChain.get(surfaceChain.size()-1);
		
		// Copies are rotated, so the flattening leaves the mesh's own vertex locations unchanged.
		Vector3f baseSurfaceA = new Vector3f(baseSurface.getVertexA().getLocation());
		Vector3f baseSurfaceB = new Vector3f(baseSurface.getVertexB().getLocation());
		Vector3f baseSurfaceC = new Vector3f(baseSurface.getVertexC().getLocation());
		
		Vector3f projectionNormal = new Vector3f(0f,0f,1f);
		
		// Once the triangle's normal is turned to +Z its corners share one z, which is then
		// dropped to lay the base triangle on the z = 0 plane.
		PhotonUtils.rotateSurfaceToNormal(baseSurfaceA, baseSurfaceB, baseSurfaceC, projectionNormal);
		
		baseSurfaceA.setZ(0f);
		baseSurfaceB.setZ(0f);
		baseSurfaceC.setZ(0f);
		
		ArrayList<PlanarSurface> planarSurfaces = new ArrayList<PlanarSurface>();
		
		PlanarSurface baseSurfaceProjection = new PlanarSurface(baseSurface, baseSurfaceA, baseSurfaceB, baseSurfaceC);
		PlanarSurface planarSurface = baseSurfaceProjection;
		
		Vector3f targetPoint = PhotonUtils.convertBarycentricsToCartesian(baseSurfaceA, baseSurfaceB, baseSurfaceC, targetBarycentricPoint.getX(), targetBarycentricPoint.getY());
		

		if(!startAtBase) {
			// Runs from the surface after the root (size - 2) down to the target at index 0. Each
			// step unfolds a triangle against the one laid out just before it.
			for(int i = surfaceChain.size()-2;i>=0;i--) {
				Surface nextSurface = surfaceChain.get(i);

				// The shared edge gives two vertices whose planar positions are already known.
				// Entries [0] and [1] are read directly, since consecutive chain surfaces come
				// from getEdgedSurfaces, which requires a non-null shared edge.
				Vertex[] sharedEdge = nextSurface.getSharedEdge(planarSurface.getOriginalSurface());

				// Picks the vertex of the new triangle that is not on the shared edge, matched by
				// location. C is taken when neither A nor B qualifies.
				Vertex oppVertLocationA = (!sharedEdge[0].sameLocation(nextSurface.getVertexA()) && !sharedEdge[1].sameLocation(nextSurface.getVertexA()))?nextSurface.getVertexA():(!sharedEdge[0].sameLocation(nextSurface.getVertexB()) && !sharedEdge[1].sameLocation(nextSurface.getVertexB()))?nextSurface.getVertexB():nextSurface.getVertexC();

				// Picks the previous triangle's vertex that is not on the shared edge. It is used
				// below to choose the unfold direction.
				Vertex oppVertLocationB = (!sharedEdge[0].sameLocation(planarSurface.getOriginalSurface().getVertexA()) && !sharedEdge[1].sameLocation(planarSurface.getOriginalSurface().getVertexA()))?planarSurface.getOriginalSurface().getVertexA():(!sharedEdge[0].sameLocation(planarSurface.getOriginalSurface().getVertexB()) && !sharedEdge[1].sameLocation(planarSurface.getOriginalSurface().getVertexB()))?planarSurface.getOriginalSurface().getVertexB():planarSurface.getOriginalSurface().getVertexC();

				Vector3f realEdgeMidPoint = PhotonUtils.getMidPoint(sharedEdge[0].getLocation(), sharedEdge[1].getLocation());
				Vector3f planarEdgeMidPoint = PhotonUtils.getMidPoint(planarSurface.getPlanarPoint(sharedEdge[0].getLocation()),planarSurface.getPlanarPoint(sharedEdge[1].getLocation()));

				// The new opposite vertex is placed starting from the planar midpoint of the
				// shared edge. It moves along a unit direction taken from the previous triangle's
				// planar midpoint and its opposite vertex, by the real 3D distance from the edge
				// midpoint to the new opposite vertex.
				Vector3f oppVertOppSurfaceMidPoint = PhotonUtils.getMidPoint(planarSurface.getPlanarA(),planarSurface.getPlanarB(),planarSurface.getPlanarC());

				Vector3f projectionVector = PhotonUtils.getProjectionVector(oppVertOppSurfaceMidPoint, planarSurface.getPlanarPoint(oppVertLocationB.getLocation()));

				Vector3f normalisedProjectionVector = PhotonUtils.normaliseVector(projectionVector);

				float distance = PhotonUtils.getDistance(realEdgeMidPoint, oppVertLocationA.getLocation());

				Vector3f oppVertexProjectionLocationA = PhotonUtils.translateInDirection(planarEdgeMidPoint, normalisedProjectionVector, distance);

				// Each corner of the new triangle takes the planar point of the matching
				// shared-edge vertex, or else the placed opposite point. This way both triangles
				// use identical planar coordinates along their common edge.
				planarSurface = new PlanarSurface
						(nextSurface,
								(sharedEdge[0].sameLocation(nextSurface.getVertexA()))?planarSurface.getPlanarPoint(sharedEdge[0].getLocation()):(sharedEdge[1].sameLocation(nextSurface.getVertexA()))?planarSurface.getPlanarPoint(sharedEdge[1].getLocation()):oppVertexProjectionLocationA,
										(sharedEdge[0].sameLocation(nextSurface.getVertexB()))?planarSurface.getPlanarPoint(sharedEdge[0].getLocation()):(sharedEdge[1].sameLocation(nextSurface.getVertexB()))?planarSurface.getPlanarPoint(sharedEdge[1].getLocation()):oppVertexProjectionLocationA,
												(sharedEdge[0].sameLocation(nextSurface.getVertexC()))?planarSurface.getPlanarPoint(sharedEdge[0].getLocation()):(sharedEdge[1].sameLocation(nextSurface.getVertexC()))?planarSurface.getPlanarPoint(sharedEdge[1].getLocation()):oppVertexProjectionLocationA);

				planarSurfaces.add(planarSurface);
			}
		}
		
		// Drops the last triangle unfolded, which is the target surface, so the list keeps only
		// triangles strictly between base and target. When nothing was unfolded the list is empty
		// and planarSurface is still the base.
		planarSurfaces.remove(planarSurface);
		
		// The line runs through targetPoint along the direction between the final triangle's
		// planar midpoint and the target point. Every edge test below uses this one line.
		Vector3f projectionVector = PhotonUtils.getProjectionVector(PhotonUtils.getMidPoint(planarSurface.getPlanarA(),planarSurface.getPlanarB(),planarSurface.getPlanarC()), targetPoint);
		Vector3f normalisedProjectionVector = PhotonUtils.normaliseVector(projectionVector);
		
		ArrayList<Vector3f> intersectionPoints = new ArrayList<Vector3f>(3);
		
		Vector3f currentEdgeA = planarSurface.getPlanarA();
		Vector3f currentEdgeAB = planarSurface.getPlanarB();
		
		Vector3f currentEdgeB = planarSurface.getPlanarB();
		Vector3f currentEdgeBC = planarSurface.getPlanarC();
		
		Vector3f currentEdgeC = planarSurface.getPlanarC();
		Vector3f currentEdgeCA = planarSurface.getPlanarA();
		
		// Each edge is given as a start corner plus a unit direction toward the next corner (A to
		// B, B to C, C to A). A null result means that edge gave no crossing and is skipped below.
		Vector3f intersectionA = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, currentEdgeA, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(currentEdgeAB, currentEdgeA)));
		Vector3f intersectionB = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, currentEdgeB, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(currentEdgeBC, currentEdgeB)));
		Vector3f intersectionC = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, currentEdgeC, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(currentEdgeCA, currentEdgeC)));
		
		intersectionPoints.add(intersectionA);
		intersectionPoints.add(intersectionB);
		intersectionPoints.add(intersectionC);
		
		// Of the final triangle's edge crossings, the one nearest the target point is kept as the
		// end of the traced segment.
		Vector3f closestIntersectionPoint = null;
		float closestIntersectionDistance = Float.MAX_VALUE;
		for(Vector3f intersectionPoint : intersectionPoints) {
			if(intersectionPoint!=null) {
				float distance = PhotonUtils.getDistance(intersectionPoint, targetPoint);
				if(distance<closestIntersectionDistance) {
					closestIntersectionDistance = distance;
					closestIntersectionPoint = intersectionPoint;
				}
			}
		}
		
		// Tests the same line against the base triangle's edges. Here the crossing kept is the one
		// nearest the end point found above, not the one nearest the target.
		ArrayList<Vector3f> startingIntersectionPoints = new ArrayList<Vector3f>(3);
		
		Vector3f startingEdgeA = baseSurfaceProjection.getPlanarA();
		Vector3f startingEdgeAB = baseSurfaceProjection.getPlanarB();
		
		Vector3f startingEdgeB = baseSurfaceProjection.getPlanarB();
		Vector3f startingEdgeBC = baseSurfaceProjection.getPlanarC();
		
		Vector3f startingEdgeC = baseSurfaceProjection.getPlanarC();
		Vector3f startingEdgeCA = baseSurfaceProjection.getPlanarA();
		
		Vector3f startingIntersectionA = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, startingEdgeA, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(startingEdgeAB, startingEdgeA)));
		Vector3f startingIntersectionB = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, startingEdgeB, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(startingEdgeBC, startingEdgeB)));
		Vector3f startingIntersectionC = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, startingEdgeC, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(startingEdgeCA, startingEdgeC)));
		
		startingIntersectionPoints.add(startingIntersectionA);
		startingIntersectionPoints.add(startingIntersectionB);
		startingIntersectionPoints.add(startingIntersectionC);
		
		Vector3f closestStartingIntersectionPoint = null;
		float closestStartingIntersectionPointDistance = Float.MAX_VALUE;
		for(Vector3f intersectionPoint : startingIntersectionPoints) {
			if(intersectionPoint!=null) {
				float distance = PhotonUtils.getDistance(intersectionPoint, closestIntersectionPoint);
				if(distance<closestStartingIntersectionPointDistance) {
					closestStartingIntersectionPointDistance = distance;
					closestStartingIntersectionPoint = intersectionPoint;
				}
			}
		}
		
		// With no crossing on the base triangle no start point can be formed, so the search
		// returns null.
		if(closestStartingIntersectionPoint==null)
			return null;
		
		ArrayList<SurfacePlanarIntersection> surfaceIntersections = new ArrayList<SurfacePlanarIntersection>();
		
		// For each in-between triangle, entry is the edge crossing nearest the target point and
		// exit is the one nearest the end point. A triangle is recorded only when both exist, and
		// with a single crossing both are the same point.
		for(PlanarSurface surfaceProjection : planarSurfaces) {
			ArrayList<Vector3f> surfaceIntersectionPoints = new ArrayList<Vector3f>(3);
			
			Vector3f surfaceEdgeA = surfaceProjection.getPlanarA();
			Vector3f surfaceEdgeAB = surfaceProjection.getPlanarB();
			
			Vector3f surfaceEdgeB = surfaceProjection.getPlanarB();
			Vector3f surfaceEdgeBC = surfaceProjection.getPlanarC();
			
			Vector3f surfaceEdgeC = surfaceProjection.getPlanarC();
			Vector3f surfaceEdgeCA = surfaceProjection.getPlanarA();
			
			Vector3f surfaceIntersectionA = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, surfaceEdgeA, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(surfaceEdgeAB, surfaceEdgeA)));
			Vector3f surfaceIntersectionB = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, surfaceEdgeB, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(surfaceEdgeBC, surfaceEdgeB)));
			Vector3f surfaceIntersectionC = PhotonUtils.getIntersectionPoint(targetPoint, normalisedProjectionVector, surfaceEdgeC, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(surfaceEdgeCA, surfaceEdgeC)));
			
			surfaceIntersectionPoints.add(surfaceIntersectionA);
			surfaceIntersectionPoints.add(surfaceIntersectionB);
			surfaceIntersectionPoints.add(surfaceIntersectionC);
			
			Vector3f closestSurfaceIntersectionPointA = null;
			float closestSurfaceIntersectionPointADistance = Float.MAX_VALUE;
			for(Vector3f intersectionPoint : surfaceIntersectionPoints) {
				if(intersectionPoint!=null) {
					float distance = PhotonUtils.getDistance(intersectionPoint, targetPoint);
					if(distance<closestSurfaceIntersectionPointADistance) {
						closestSurfaceIntersectionPointADistance = distance;
						closestSurfaceIntersectionPointA = intersectionPoint;
					}
				}
			}
			
			Vector3f closestSurfaceIntersectionPointB = null;
			float closestSurfaceIntersectionPointBDistance = Float.MAX_VALUE;
			for(Vector3f intersectionPoint : surfaceIntersectionPoints) {
				if(intersectionPoint!=null) {
					float distance = PhotonUtils.getDistance(intersectionPoint, closestIntersectionPoint);
					if(distance<closestSurfaceIntersectionPointBDistance) {
						closestSurfaceIntersectionPointBDistance = distance;
						closestSurfaceIntersectionPointB = intersectionPoint;
					}
				}
			}
			
			if(closestSurfaceIntersectionPointA!=null && closestSurfaceIntersectionPointB!=null) {
				// z is zeroed before conversion so both points lie in the z = 0 plane of the
				// flattened triangles.
				Vector2f entryBarycentrics = PhotonUtils.convertCartesianToBarycentrics(new Vector3f(closestSurfaceIntersectionPointA.getX(), closestSurfaceIntersectionPointA.getY(), 0f), surfaceProjection.getPlanarA(), surfaceProjection.getPlanarB(), surfaceProjection.getPlanarC());
				Vector2f exitBarycentrics = PhotonUtils.convertCartesianToBarycentrics(new Vector3f(closestSurfaceIntersectionPointB.getX(), closestSurfaceIntersectionPointB.getY(), 0f), surfaceProjection.getPlanarA(), surfaceProjection.getPlanarB(), surfaceProjection.getPlanarC());
				
				SurfacePlanarIntersection intersection = new SurfacePlanarIntersection(surfaceProjection.getOriginalSurface(), entryBarycentrics.getX(), entryBarycentrics.getY(), exitBarycentrics.getX(), exitBarycentrics.getY());
				surfaceIntersections.add(intersection);
			}
		}
		
		// The end point is expressed in the final triangle's barycentrics and the start point in
		// the base triangle's. They are passed to the result constructor in that order, so the
		// result's starting pair holds the end-point values and its target pair holds the
		// start-point values.
		Vector2f targetBarycentrics = PhotonUtils.convertCartesianToBarycentrics(new Vector3f(closestIntersectionPoint.getX(), closestIntersectionPoint.getY(), 0f), planarSurface.getPlanarA(), planarSurface.getPlanarB(), planarSurface.getPlanarC());
		
		Vector2f startingBarycentrics = PhotonUtils.convertCartesianToBarycentrics(new Vector3f(closestStartingIntersectionPoint.getX(), closestStartingIntersectionPoint.getY(), 0f), baseSurfaceProjection.getPlanarA(), baseSurfaceProjection.getPlanarB(), baseSurfaceProjection.getPlanarC());
		
		SurfacePlanarSearchResult result = new SurfacePlanarSearchResult(targetNode, targetBarycentrics.getX(), targetBarycentrics.getY(), startingBarycentrics.getX(), startingBarycentrics.getY(), surfaceIntersections);
		return result;
	}
	
	/**
	 * Flattened copy of one mesh triangle. It maps each real vertex location to its planar
	 * position, so shared-edge vertices can be looked up by location while unfolding.
	 */
	private class PlanarSurface {
		
		private Surface surface;
		/**
		 * Keys are the Vector3f location objects of the Surface's vertices, and getPlanarA,
		 * getPlanarB and getPlanarC look them up with those same objects.
		 */
		private HashMap<Vector3f,Vector3f> planarPoints;
		
		/**
		 * Uses the triangle's real vertex locations as its planar points.
		 */
		private PlanarSurface(Surface surface) {
			this(surface,surface.getVertexA().getLocation(),surface.getVertexB().getLocation(),surface.getVertexC().getLocation());
		}
		
		private PlanarSurface(Surface surface,Vector3f planarA,Vector3f planarB,Vector3f planarC) {
			this.surface = surface;
			planarPoints = new HashMap<Vector3f,Vector3f>();
			
			planarPoints.put(surface.getVertexA().getLocation(), planarA);
			planarPoints.put(surface.getVertexB().getLocation(), planarB);
			planarPoints.put(surface.getVertexC().getLocation(), planarC);
		}
		
		private Surface getOriginalSurface() {
			return surface;
		}
		
		/**
		 * Matches by exact component equality rather than by map lookup, so a different Vector3f
		 * at the same coordinates still finds its planar point. Returns null when the location is
		 * not a vertex of this triangle.
		 */
		private Vector3f getPlanarPoint(Vector3f location) {
			if(equalLocations(surface.getVertexA().getLocation(),location))
				return getPlanarA();
			if(equalLocations(surface.getVertexB().getLocation(),location))
				return getPlanarB();
			if(equalLocations(surface.getVertexC().getLocation(),location))
				return getPlanarC();
			
			return null;
		}
		
		private Vector3f getPlanarA() {
			return planarPoints.get(surface.getVertexA().getLocation());
		}
		
		private Vector3f getPlanarB() {
			return planarPoints.get(surface.getVertexB().getLocation());
		}
		
		private Vector3f getPlanarC() {
			return planarPoints.get(surface.getVertexC().getLocation());
		}
		
		/**
		 * Compares floats exactly, with no tolerance, so a location computed separately must match
		 * bit for bit.
		 */
		private boolean equalLocations(Vector3f locationA,Vector3f locationB) {
			return locationA.getX()==locationB.getX() && locationA.getY()==locationB.getY() && locationA.getZ()==locationB.getZ();
		}
	}

}
