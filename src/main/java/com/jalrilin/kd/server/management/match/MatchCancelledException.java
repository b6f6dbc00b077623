/*
 * Checked exception with no message or cause fields; only its type signals a cancelled match.
 */
package com.jalrilin.kd.server.management.match;

public class MatchCancelledException extends Exception
{
	private static final long serialVersionUID = 1L;
}
