/*
 * Measures elapsed time spent in nested, named sections of code and formats the average per call
 * as text. Callers bracket work with beginStage and endStage. The stages form a tree keyed by
 * title under each parent, and currentStage marks the innermost open stage, so each endStage
 * closes the most recent beginStage. Entering the same title again under the same parent adds to
 * one node's total time and invocation count. printStages walks the tree depth-first and indents
 * each level by one tab, and all of this state is static, so every caller shares one tree until
 * reset.
 */
package com.jalrilin.photon.profiler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

/**
 * Every member is static, so no instance is needed; the public constructor does nothing.
 */
public abstract class Profiler
{

	//************************************************************************//
	private static final String HORIZONTAL_LINE = "----------------------------------------------------------";
	//************************************************************************//

	//************************************************************************//
	private static HashMap<String, ProfilerStage> stages = new LinkedHashMap<String, ProfilerStage>();
	/**
	 * Innermost open stage. While it is null, the next beginStage adds or reuses a top-level entry
	 * in stages, a LinkedHashMap, so top-level stages print in the order they were first seen.
	 */
	private static ProfilerStage currentStage = null;
	/**
	 * Length of the longest title created so far, used to pad titles in the printout; reset does
	 * not clear it.
	 */
	private static int titleWidth = 0;
	//************************************************************************//

	//************************************************************************//
	public Profiler()
	{

	}
	//************************************************************************//

	//************************************************************************//
	public static final void reset()
	{
		// Clearing the top-level map drops the whole tree, because child stages are reachable only
		// through their parents.
		currentStage = null;
		stages.clear();
	}
	//************************************************************************//

	//************************************************************************//
	public static final void beginStage(String title)
	{
		ProfilerStage newStage = null;
		// The title is looked up only among the open stage's children. A top-level "draw" and a
		// "draw" inside "frame" therefore become two separate nodes, each timed on its own.
		if ( currentStage == null )
		{
			newStage = stages.get(title);
		}
		else 
		{
			newStage = currentStage.getChildStages().get(title);
		}

		if ( newStage == null )
		{
			// Create the new stage and insert it into the current level (or top level if the current stage is null)
			titleWidth = Math.max(titleWidth, title.length());
			// The new node records its parent so endStage can climb back to it.
			newStage = new ProfilerStage(title, currentStage);
			if ( currentStage == null )
			{
				stages.put(title, newStage);
			}
			else 
			{
				currentStage.getChildStages().put(title, newStage);
			}
		}

		// Start timing
		newStage.setBeginTime(getNanoTime());

		// Update the current stage
		currentStage = newStage;
	}
	//************************************************************************//

	//************************************************************************//
	public static final void endStage()
	{
		// The clock is read before the bookkeeping below, so that work is not counted in the
		// stage.
		long endTime = getNanoTime();

		// Precondition: a matching beginStage is open. If currentStage is null, this dereference
		// throws NullPointerException.
		ProfilerStage stage = currentStage;
		// Adds this run to the total. For example, runs of 1200 ns and 800 ns give totalTime 2000
		// and invocations 2, which prints as 1000.
		stage.setTotalTime(stage.getTotalTime() + (endTime - currentStage.getBeginTime()));
		// After the count, currentStage moves to the parent, so the next beginStage opens a
		// sibling of this stage rather than a child of it.
		stage.setInvocations(stage.getInvocations() + 1);

		// Update current stage
		currentStage = currentStage.getParentStage();
	}
	//************************************************************************//

	//************************************************************************//
	public static final String printStages()
	{
		StringBuilder builder = new StringBuilder();

		builder.append(HORIZONTAL_LINE).append("\n");
		builder.append("Average time consumption each frame in nanoseconds").append("\n");
		builder.append(HORIZONTAL_LINE).append("\n\n");

		// Top-level stages are printed in insertion order, each followed by its whole subtree at
		// depth 0.
		Iterator<Entry<String, ProfilerStage>> iterator = stages.entrySet().iterator(); 
		while ( iterator.hasNext() )
		{
			ProfilerStage stage = iterator.next().getValue();
			printStage(stage, builder, 0);
		}

		return builder.toString();
	}
	//************************************************************************//

	//************************************************************************//
	private static final void printStage(ProfilerStage stage, StringBuilder builder, int tabSpacing)
	{
		// Padding is based on titleWidth and ignores the leading tabs, so deeper lines sit further
		// right. A stage that was begun but never ended has 0 invocations; 0.0/0.0 is NaN, and
		// Math.round(NaN) gives 0.
		String title = stage.getTitle();

		// Format the tab string with the current tab spacing
		for ( int i=0 ; i<tabSpacing ; i++ )
		{ builder.append("\t"); }

		// Format the string so that the title takes the width of the longest line
		while ( title.length() < titleWidth )
		{ title += " "; }

		// Format the time value
		String timeValue = Math.round((double) stage.getTotalTime() / (double) stage.getInvocations())+"";

		// Format and add the stage to the builder
		builder.append(title+": "+timeValue).append("\n");

		// Children are held in a HashMap, so siblings print in no fixed order, unlike top-level
		// stages.
		Iterator<Entry<String, ProfilerStage>> iterator = stage.getChildStages().entrySet().iterator(); 
		while ( iterator.hasNext() )
		{
			ProfilerStage childStage = iterator.next().getValue();

			// Print the child stage recursively
			printStage(childStage, builder, tabSpacing+1);
		}
	}
	//************************************************************************//

	//************************************************************************//
	private static long getNanoTime()
	{
		// System.nanoTime is only meaningful as a difference between two readings, which is how
		// endStage uses it.
		return System.nanoTime();
	}
	//************************************************************************//

	//************************************************************************//
	private static class ProfilerStage
	{
		//********************************************************************//
		private String title;
		/**
		 * Overwritten by each beginStage, so endStage adds only the time since the most recent
		 * entry into this stage.
		 */
		private long beginTime;
		/**
		 * Sum of nanoseconds over all completed runs.
		 */
		private long totalTime;
		private int invocations;
		private ProfilerStage parentStage;
		/**
		 * One child node per distinct title under this stage.
		 */
		private HashMap<String, ProfilerStage> childStages;
		//********************************************************************//

		//********************************************************************//
		public ProfilerStage(String title, ProfilerStage parentStage)
		{
			this.title = title;
			this.beginTime = 0;
			this.totalTime = 0;
			this.invocations = 0;
			this.parentStage = parentStage;
			this.childStages = new HashMap<String, ProfilerStage>();
		}
		//********************************************************************//

		//********************************************************************//
		public String getTitle()
		{
			return title;
		}
		//********************************************************************//

		//********************************************************************//
		public long getBeginTime()
		{
			return beginTime;
		}
		//********************************************************************//

		//********************************************************************//
		public long getTotalTime()
		{
			return totalTime;
		}
		//********************************************************************//

		//********************************************************************//
		public int getInvocations()
		{
			return invocations;
		}
		//********************************************************************//

		//********************************************************************//
		public void setBeginTime(long beginTime)
		{
			this.beginTime = beginTime;
		}
		//********************************************************************//

		//********************************************************************//
		public void setTotalTime(long totalTime)
		{
			this.totalTime = totalTime;
		}
		//********************************************************************//

		//********************************************************************//
		public void setInvocations(int invocations)
		{
			this.invocations = invocations;
		}
		//********************************************************************//

		//********************************************************************//
		public ProfilerStage getParentStage()
		{
			return parentStage;
		}
		//********************************************************************//

		//********************************************************************//
		public HashMap<String, ProfilerStage> getChildStages()
		{
			return childStages;
		}
		//********************************************************************//

	}
	//************************************************************************//

}
