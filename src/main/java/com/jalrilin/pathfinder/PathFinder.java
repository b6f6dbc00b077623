/*
 * Single-method contract for searching from a start cell to a goal cell within a step limit.
 */
package com.jalrilin.pathfinder;

public interface PathFinder<T extends PathCell>
{
 public PathNode<T> findShortestPath(T start,T goal,AccessabilityProvider<T> provider,int maxSteps) throws Exception;
}
