/*
 * Links a cell to the node it was reached from, forming a chain back to a start node whose parent
 * is null; callers trace a found path by following getParentNode. The cost starts at zero and is
 * set by the search.
 */
package com.jalrilin.pathfinder;

public class PathNode<T extends PathCell>
{
 private T cell;
 private PathNode<T> parentNode;
 private double nodeCost;
 
 public PathNode(T cell,PathNode<T> parentNode)
 {
  this.cell=cell;
  this.parentNode=parentNode;
  nodeCost=0d;
 }
 
 public T getCell()
 {
  return cell;
 }
 
 public PathNode<T> getParentNode()
 {
  return parentNode;
 }
 
 public boolean isStartingNode()
 {
  return parentNode==null;
 }
 
 public double getNodeCost()
 {
  return nodeCost;
 }
 
 public void setNodeCost(double cost)
 {
  nodeCost=cost;
 }
}
