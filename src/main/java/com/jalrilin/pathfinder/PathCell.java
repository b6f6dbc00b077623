/*
 * Empty marker type that bounds the cell parameter of every path-finding type.
 */
package com.jalrilin.pathfinder;

public interface PathCell
{
}
