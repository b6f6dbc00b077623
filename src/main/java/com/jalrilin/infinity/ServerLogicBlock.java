/*
 * Lets a thread wait until unlock has been called the given number of times, counting down a
 * latch.
 */
package com.jalrilin.infinity;

import java.util.concurrent.CountDownLatch;

public class ServerLogicBlock implements ServerOperations.LogicBlock
{
	private CountDownLatch latch;
	
	public ServerLogicBlock(int threads)
	{
		this.latch = new CountDownLatch(threads);
	}
	
	@Override
	public void unlock()
	{
		latch.countDown();
	}

	@Override
	public void block()
	{
		boolean interrupted = false;
		while(true)
		{
			try
			{
				latch.await();
				break;
			}
			catch(InterruptedException exception)
			{
				interrupted = true;
			}
		}
		// Interrupts during the wait are absorbed, and the flag is restored once the latch opens.
		if(interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}

}
