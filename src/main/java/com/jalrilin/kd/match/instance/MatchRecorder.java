package com.jalrilin.kd.match.instance;

import com.jalrilin.kd.server.match.MatchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every match event in arrival order so that a reconnecting client can be sent what it
 * missed.
 */
public class MatchRecorder extends MatchEventGenerator
{
	/**
	 * The events this recorder has collected.
	 */
	private List<MatchEvent> events;

	/**
	 * The lock internally protecting the events list. Required to avoid threading issues from multiple threads.
	 */
	private LogicLock lock;

	public MatchRecorder(LogicLock lock)
	{
		events=new ArrayList<>();
		this.lock=lock;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalrilin.kd.match.instance.MatchEventGenerator#onMatchEvent(com.jalrilin.kd.match.instance.MatchEvent)
	 */
	@Override
	protected void onMatchEvent(MatchEvent e)
	{
		lock.lock();
		try
		{
			events.add(e);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * @return the recorded match events.
	 */
	public List<MatchEvent> getEvents()
	{
		return events;
	}

	/**
	 * Replays events from startIndex up to the current end into marshaller. The lock keeps new
	 * events from being added mid-replay. A startIndex at or past the size replays nothing.
	 */
	public void collectEvents(MatchListener marshaller,int startIndex)
	{
		lock.lock();
		try
		{
			int size=events.size();
			for (int a=startIndex; a<size; a++)
			{
				events.get(a).handle(marshaller,null);
			}
		}
		finally
		{
			lock.unlock();
		}
	}
}
