/*
 * Specialises the A* search to a rectangular grid of integer coordinates. Neighbours are the
 * orthogonal cells, plus diagonals when allowed, that lie inside inclusive bounds; two cells match
 * when their coordinates match, and the heuristic is straight-line distance to the goal,
 * optionally with random noise added. Subclasses turn coordinates into their own cell objects
 * through getCellAt.
 */
package com.jalrilin.pathfinder.astar;

import com.jalrilin.pathfinder.PathCell;
import com.jalrilin.pathfinder.PathNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class AStarSquareGridPathFinder<T extends AStarSquareGridPathFinder.GridCell> extends AStarPathFinder<T>
{
 private double adjacencyPreferenceFactor;
 private Random adjacencyPreferenceRandom;
 private boolean randomizedAdjacencyPreference;
 private int leftBound;
 private int rightBound;
 private int upperBound;
 private int lowerBound;
 private boolean diagonalAllowed;
 
 /**
  * Bounds are inclusive: x runs from leftBound to rightBound and y from upperBound to lowerBound,
  * so upperBound is the smaller y; for example 0,7,0,7 gives an 8 by 8 grid.
  */
 public AStarSquareGridPathFinder(int leftBound,int rightBound,int upperBound,int lowerBound,boolean diagonalAllowed)
 {
  this.leftBound=leftBound;
  this.rightBound=rightBound;
  this.upperBound=upperBound;
  this.lowerBound=lowerBound;
  this.diagonalAllowed=diagonalAllowed;
 }
 
 /**
  * After this call every heuristic value gains a random amount in [0, factor) from the given
  * generator, so routes of equal distance are ordered unpredictably.
  */
 public void setRandomizedAdjacencyPreference(Random adjacencyPreferenceRandom,double adjacencyPreferenceFactor)
 {
  this.randomizedAdjacencyPreference=true;
  this.adjacencyPreferenceRandom=adjacencyPreferenceRandom;
  this.adjacencyPreferenceFactor=adjacencyPreferenceFactor;
 }
 
 /**
  * For cell (0,3) with bounds 0 to 7, the left neighbour is skipped and (1,3), (0,2), (0,4) are
  * returned; with diagonals allowed, (1,2) and (1,4) follow, five cells in total.
  */
 protected List<T> getAdjacentLocations(PathNode<T> location)
 {
  T cell=location.getCell();
  
  List<T> adjacentCells=new ArrayList<T>();
  
  if(cell.getX()>leftBound)
  {
   adjacentCells.add(getCellAt(cell.getX()-1,cell.getY()));
  }
  
  if(cell.getX()<rightBound)
  {
   adjacentCells.add(getCellAt(cell.getX()+1,cell.getY()));
  }
  
  if(cell.getY()>upperBound)
  {
   adjacentCells.add(getCellAt(cell.getX(),cell.getY()-1));
  }
  
  if(cell.getY()<lowerBound)
  {
   adjacentCells.add(getCellAt(cell.getX(),cell.getY()+1));
  }
  
  if(diagonalAllowed)
  {
   if(cell.getX()>leftBound && cell.getY()>upperBound)
   {
    adjacentCells.add(getCellAt(cell.getX()-1,cell.getY()-1));
   }
   
   if(cell.getX()<rightBound && cell.getY()>upperBound)
   {
    adjacentCells.add(getCellAt(cell.getX()+1,cell.getY()-1));
   }
   
   if(cell.getX()>leftBound && cell.getY()<lowerBound)
   {
    adjacentCells.add(getCellAt(cell.getX()-1,cell.getY()+1));
   }
   
   if(cell.getX()<rightBound && cell.getY()<lowerBound)
   {
    adjacentCells.add(getCellAt(cell.getX()+1,cell.getY()+1));
   }
  }
  
  return adjacentCells;
 }
 
 /**
  * Receives only coordinates already checked to lie inside the bounds.
  */
 protected abstract T getCellAt(int x,int y);
 
 /**
  * Matches by coordinates alone, so distinct cell objects at the same position count as the same
  * cell in the open and closed lists.
  */
 @Override
 protected boolean cellsSame(T a,T b)
 {
  return a.getX()==b.getX() && a.getY()==b.getY();
 }
 
 @Override
 protected double getHeuristic(T a,T b)
 {
  if(randomizedAdjacencyPreference)
  {
   return getDistance(a,b)+(adjacencyPreferenceRandom.nextDouble()*adjacencyPreferenceFactor);
  }
  else
  {
   return getDistance(a,b);
  }
 }
 
 /**
  * Euclidean distance; for example (0,0) to (3,4) gives 5.
  */
 private double getDistance(T a,T b)
 {
  double xd=getDifference(a.getX(),b.getX());
  double yd=getDifference(a.getY(),b.getY());
  
  return Math.sqrt((xd*xd)+(yd*yd));
 }
 
 /**
  * Absolute difference of the two values; the int coordinates are widened to double on the way in.
  */
 private double getDifference(double a,double b)
 {
  if(a>b)
  {
   return a-b;
  }
  else
  {
   return b-a;
  }
 }
 
 /**
  * Coordinate pair fixed at construction, with no setters; identity for the search comes only from
  * these two values.
  */
 public static class GridCell implements PathCell
 {
  private int x;
  private int y;
  
  public GridCell(int x,int y)
  {
   this.x=x;
   this.y=y;
  }
  
  public int getX()
  {
   return x;
  }
  
  public int getY()
  {
   return y;
  }
 }
}
