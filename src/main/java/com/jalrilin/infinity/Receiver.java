package com.jalrilin.infinity;

/**
 * Callback receiving a single value.
 */
public interface Receiver<T> 
{
	/**
	 * Invoked with the value being delivered.
	 */
	void onReceive(T result);
}
