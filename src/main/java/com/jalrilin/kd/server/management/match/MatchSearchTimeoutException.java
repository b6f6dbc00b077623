package com.jalrilin.kd.server.management.match;

/**
 * Subclass of {@link Exception}.
 * <p>
 * Thrown when this players match search has timed out.
 * 
 */
public class MatchSearchTimeoutException extends Exception
{
	/**
	 * This declares no fields; its type alone lets callers tell a timeout apart from other
	 * failures.
	 */
	private static final long serialVersionUID = 1L;
}
