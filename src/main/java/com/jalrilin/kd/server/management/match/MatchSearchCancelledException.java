package com.jalrilin.kd.server.management.match;

/**
 * Subclass of {@link Exception}.
 * <p>
 * Thrown when this players match search is cancelled.
 * 
 */
public class MatchSearchCancelledException extends Exception
{
	/**
	 * This declares no fields, so it carries no message or cause beyond its type.
	 */
	private static final long serialVersionUID = 1L;
}
