/*
 * Wraps any Throwable as an unchecked Transferable exception. It copies, as strings, the stack
 * frames of the wrapped throwable and of each cause in its chain into one flat list.
 */
package com.jalrilin.infinity.transfer;

import java.util.ArrayList;
import java.util.List;

public class TransferableThrowable extends RuntimeException implements Transferable
{
	private static final long	serialVersionUID	= 1L;
	
	protected List<String>		stack;
	
	protected TransferableThrowable()
	{
		super();
	}
	
	public TransferableThrowable(Throwable t)
	{
		super(t);
		
		stack = new ArrayList<String>();
		
		Throwable topCause = t;
		
		// The wrapped throwable's frames come first, then each deeper cause's frames in turn. A
		// null argument leaves the list empty.
		while (null != topCause)
		{
			for (StackTraceElement stackTraceElement : topCause.getStackTrace())
			{
				stack.add(stackTraceElement.toString());
			}
		
			topCause = topCause.getCause();
		}
	}
	
	public List<String> getStack()
	{
		return stack;
	}
}

// End of File
