/*
 * Callback contract giving the finder movement rules, step costs and visit notifications.
 */
package com.jalrilin.pathfinder;

public interface AccessabilityProvider<T extends PathCell>
{
 public boolean cellAccessible(T from,T to);
 public double getCellCost(T cell);
 public void highlightPath(T cell);
}
