/*
 * Stores countdown state for a repeating event: interval, time remaining, allowed invocations,
 * invocations so far and a deduction. Subclasses supply onInvocation and onExpiry, and the
 * protected accessors let code in this package drive the countdown.
 */
package com.jalrilin.photon;

public abstract class TimedEngineEvent
{
	private long interval;
	private long intervalRemaining;
	private int invocations;
	private int invocationCount;
	private long deduction;

	public TimedEngineEvent(long interval,int invocations)
	{
		// The first countdown equals one full interval.
		this(interval,interval,invocations);
	}

	/**
	 * Lets the first countdown differ from the interval, e.g. interval 1000 with 0 remaining.
	 */
	public TimedEngineEvent(long interval,long intervalRemaining,int invocations)
	{
		this.interval=interval;
		this.intervalRemaining=intervalRemaining;
		this.invocations=invocations;
		// Invocation count and deduction always start at zero whichever constructor is used.
		this.invocationCount=0;
		this.deduction=0L;
	}
	
	protected long getInterval()
	{
		return interval;
	}
	
	protected void setInterval(long interval)
	{
		this.interval=interval;
	}
	
	protected long getIntervalRemaining()
	{
		return intervalRemaining;
	}
	
	protected void setIntervalRemaining(long intervalRemaining)
	{
		this.intervalRemaining=intervalRemaining;
	}
	
	protected long getDeduction()
	{
		return deduction;
	}
	
	protected void setDeduction(long deduction)
	{
		this.deduction=deduction;
	}
	
	protected int getInvocations()
	{
		return invocations;
	}
	
	protected void setInvocations(int invocations)
	{
		this.invocations=invocations;
	}
	
	protected int getInvocationCount()
	{
		return invocationCount;
	}
	
	protected void setInvocationCount(int invocationCount)
	{
		this.invocationCount=invocationCount;
	}

	public abstract void onInvocation();
	public abstract void onExpiry();
}
