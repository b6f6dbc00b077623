/*
 * Receives failures, either as a bare cause or with a message.
 */
package com.jalrilin.infinity;

public interface FaultListener
{
	void onFault(Throwable cause);
	void onFault(String message,Throwable cause);
}
