/*
 * Runs an A* style best-first search over abstract cells. Each round expands the cheapest open
 * node, gathers its neighbours from a subclass hook, drops those the provider rejects or that are
 * already closed, and scores each new node as summed provider cell costs back to the start plus a
 * subclass heuristic. The result is the goal node, whose parent chain leads back to the start, or
 * null when the open list empties or the step budget runs out.
 */
package com.jalrilin.pathfinder.astar;

import com.jalrilin.pathfinder.AccessabilityProvider;
import com.jalrilin.pathfinder.PathCell;
import com.jalrilin.pathfinder.PathFinder;
import com.jalrilin.pathfinder.PathNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AStarPathFinder<T extends PathCell> implements PathFinder<T>
{
 public AStarPathFinder()
 {
 }
 
 public PathNode<T> findShortestPath(T start,T goal,AccessabilityProvider<T> provider,int maxSteps)
 {
  PathNode<T> startNode=new PathNode<T>(start,null);
  
  // A start equal to the goal yields a lone node with no parent and cost 0, without consulting the
  // provider.
  if(cellsSame(start,goal))
  {
   return startNode;
  }
  else
  {
   ArrayList<T> closedCells=new ArrayList<>();
   ArrayList<PathNode<T>> openNodes=new ArrayList<>();
   openNodes.add(startNode);
   int steps=0;
   
   while(true)
   {
    if(openNodes.isEmpty())
    {
     return null;
    }
    else
    {
     PathNode<T> lowestCostOpenNode=getLowestCostOpenNode(openNodes);
     
     provider.highlightPath(lowestCostOpenNode.getCell());
     
     // The chosen node leaves the open list and its cell is closed before neighbours are gathered,
     // so a neighbour pointing back to it is filtered out.
     openNodes.remove(lowestCostOpenNode);
     
     closedCells.add(lowestCostOpenNode.getCell());
     
     ArrayList<T> adjacentCells=new ArrayList<>();
     
     for(T adjacentLocation : getAdjacentLocations(lowestCostOpenNode))
     {
      addAdjacent(lowestCostOpenNode.getCell(),adjacentLocation,adjacentCells,provider,closedCells);
     }
     
     for(T candidateCell : adjacentCells)
     {
      PathNode<T> newNode=new PathNode<T>(candidateCell,lowestCostOpenNode);
      
      // The goal is returned as soon as it appears as a neighbour, before it is scored or compared
      // with other open nodes.
      if(cellsSame(newNode.getCell(),goal))
      {
       return newNode;
      }
      else
      {
       // For a chain start, A, B with provider cell costs 1 and 2, the path part is 3, since the
       // start's own cost is not counted; the heuristic is added on top.
       newNode.setNodeCost(getNodeCost(newNode,provider)+getHeuristic(candidateCell,goal));
       
       boolean isInList=false;
       
       for(int index=0;index<openNodes.size() && !isInList;index++)
       {
        PathNode<T> openNode=openNodes.get(index);
        
        if(cellsSame(openNode.getCell(),candidateCell))
        {
         isInList=true;
         
         // Only a strictly cheaper node replaces the open entry for the same cell; an equal cost
         // keeps the existing one.
         if(newNode.getNodeCost()<openNode.getNodeCost())
         {
          openNodes.set(index,newNode);
         }
        }
       }
       
       if(!isInList)
       {
        openNodes.add(newNode);
       }
      }
     }
     
     steps++;
     
     // A maxSteps of zero or less means no limit; otherwise the search expands up to maxSteps+1
     // nodes, e.g. with 2 the third expansion brings the counter to 3, which exceeds 2, so null is
     // returned.
     if(maxSteps<=0 || steps<=maxSteps)
     {
      continue;
     }
     else
     {
      return null;
     }
    }
   }
  }
 }
 
 /**
  * Adds the location only when the move from origin is walkable and no closed cell matches it; the
  * returned flag reports walkability alone, so it is true even for a closed cell.
  */
 private boolean addAdjacent(T origin,T adjacentLocation,ArrayList<T> adjacentCells,AccessabilityProvider<T> provider,ArrayList<T> closedCells)
 {
  boolean isWalkable=isWalkable(origin,adjacentLocation,provider);
  
  if(isWalkable)
  {
   if(closedCells.stream().noneMatch(closedCell -> cellsSame(closedCell,adjacentLocation)))
   {
    adjacentCells.add(adjacentLocation);
   }
  }
  
  return isWalkable;
 }
 
 protected boolean isWalkable(T origin,T adjacentLocation,AccessabilityProvider<T> provider)
 {
  return provider.cellAccessible(origin,adjacentLocation);
 }
 
 /**
  * Because the comparison is <=, the last of several equal-cost nodes in list order wins; an empty
  * list would give null, which is why the caller checks emptiness first.
  */
 private PathNode<T> getLowestCostOpenNode(ArrayList<PathNode<T>> openNodes)
 {
  PathNode<T> lowestCostNode=null;
  
  for(PathNode<T> openNode : openNodes)
  {
   if(lowestCostNode==null || openNode.getNodeCost()<=lowestCostNode.getNodeCost())
   {
    lowestCostNode=openNode;
   }
  }
  
  return lowestCostNode;
 }
 
 /**
  * Rebuilds the path cost from scratch on every call by walking the whole parent chain, adding
  * getCellCost for each cell except the start.
  */
 private double getNodeCost(PathNode<T> node,AccessabilityProvider<T> provider)
 {
  double cost=0d;
  
  while(!node.isStartingNode())
  {
   cost+=provider.getCellCost(node.getCell());
   node=node.getParentNode();
  }
  
  return cost;
 }
 
 protected abstract List<T> getAdjacentLocations(PathNode<T> location);
 protected abstract boolean cellsSame(T a,T b);
 protected abstract double getHeuristic(T a,T b);
}
