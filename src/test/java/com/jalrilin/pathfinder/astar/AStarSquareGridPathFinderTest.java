package com.jalrilin.pathfinder.astar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrilin.pathfinder.AccessabilityProvider;
import com.jalrilin.pathfinder.PathNode;
import com.jalrilin.pathfinder.astar.AStarSquareGridPathFinder.GridCell;

import org.junit.Test;

/**
 * Grid A*: the path found is a shortest one around obstacles, and a goal that can't be reached has none.
 */
public class AStarSquareGridPathFinderTest
{
	/**
	 * '#' is a wall; a digit is the cost of entering that cell.
	 */
	private static final String[] GRID = {
		"1132#",
		"1#3#1",
		"23233",
		"33121" };

	private final AStarSquareGridPathFinder<GridCell> finder = new AStarSquareGridPathFinder<GridCell>(0, GRID[0].length() - 1, 0, GRID.length - 1, false)
	{
		@Override
		protected GridCell getCellAt(int x, int y)
		{
			// A new object each time: cells are the same by their coordinates (cellsSame) alone.
			return new GridCell(x, y);
		}
	};

	private final AccessabilityProvider<GridCell> provider = new AccessabilityProvider<GridCell>()
	{
		@Override
		public boolean cellAccessible(GridCell from, GridCell to)
		{
			return GRID[to.getY()].charAt(to.getX()) != '#';
		}

		@Override
		public double getCellCost(GridCell cell)
		{
			return GRID[cell.getY()].charAt(cell.getX()) - '0';
		}

		@Override
		public void highlightPath(GridCell cell)
		{
		}
	};

	@Test
	public void findsAShortestPathAroundAnObstacle() throws Exception
	{
		PathNode<GridCell> node = finder.findShortestPath(finder.getCellAt(0, 0), finder.getCellAt(4, 3), provider, 0);
		int cost = 0;
		for (; !node.isStartingNode(); node = node.getParentNode())
		{
			cost += provider.getCellCost(node.getCell());
		}
		// The cheapest way costs 12: down to (0,2), right to (2,2), down to (2,3), then right.
		assertEquals(12, cost);
	}

	@Test(timeout = 5000)
	public void anUnreachableGoalHasNoPath() throws Exception
	{
		// With no step limit this ends only if expanded cells, matched by cellsSame, are never opened again.
		assertNull(finder.findShortestPath(finder.getCellAt(0, 0), finder.getCellAt(4, 0), provider, 0));
	}
}

// End of File
