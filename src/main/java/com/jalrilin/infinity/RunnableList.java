/*
 * Runs each added Runnable in insertion order on the calling thread; an exception from one skips
 * the rest.
 */
package com.jalrilin.infinity;

import java.util.ArrayList;
import java.util.List;

public class RunnableList implements Runnable
{
	private List<Runnable> list;
	
	public RunnableList()
	{
		this.list = new ArrayList<Runnable>();
	}
	
	public void add(Runnable runnable)
	{
		this.list.add(runnable);
	}

	@Override
	public void run()
	{	
		for(Runnable runnable : list)
		{
			runnable.run();
		}
	}

}
