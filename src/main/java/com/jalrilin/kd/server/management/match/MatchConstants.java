/*
 * Integer match type codes, one per kind of match the requests start: ladder 0, friendly 1,
 * campaign 2.
 */
package com.jalrilin.kd.server.management.match;

public class MatchConstants
{
	public static final int MATCH_TYPE_LADDER = 0;
	public static final int MATCH_TYPE_FRIENDLY = 1;
	public static final int MATCH_TYPE_CAMPAIGN = 2;
}
