/*
 * Queue of Runnable actions, filled with add and drained through getNext.
 */
package com.jalrilin.kd.client;

public interface ActionQueue
{

	void add(Runnable runnable);

	Runnable getNext();
	
	boolean isEmpty();
	
}
