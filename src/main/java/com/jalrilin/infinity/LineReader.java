package com.jalrilin.infinity;

/**
 * Used to iterate the lines contained in a string.
 */
public interface LineReader 
{
	/**
	 * Called once for each line.
	 */
	void onLine(String line) throws RuntimeException;
}
