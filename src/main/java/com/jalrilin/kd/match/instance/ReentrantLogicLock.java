/*
 * Implements LogicLock by passing lock and unlock to one private ReentrantLock, so its holding
 * thread may relock.
 */
package com.jalrilin.kd.match.instance;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A LogicLock over a ReentrantLock.
 */
public class ReentrantLogicLock implements LogicLock
{
	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void lock()
	{
		lock.lock();
	}

	@Override
	public void unlock()
	{
		lock.unlock();
	}
}
