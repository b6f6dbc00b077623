/*
 * Holds game-wide constants: the name and version, platform labels, limits on hand size and match
 * rounds, turn timers, rewards and costs, and quest timing in milliseconds. It also holds league
 * and tier tables, whose int constants serve as array indices.
 */
package com.jalrilin.kd;

public abstract class GameUtils
{
	public static final String GAME_NAME							= "Kingdom Draw";
	public static final double GAME_VERSION						= 0.14d;
	
	public static final String PLATFORM_GUEST						= "GUEST";
	public static final String PLATFORM_WEB						= "WEB";
	public static final String PLATFORM_ANDROID					= "Android";
	public static final String PLATFORM_IOS						= "IOS";
	public static final String PLATFORM_SWITCH					= "Switch";
	public static final String PLATFORM_PC							= "PC";
	
	public static final int CASTLE_HEALTH							= 30;
	public static final int MAX_CARDS_IN_HAND						= 8;

	public static final int MAX_TURN_TIMER_SECONDS				= 60;
	public static final int MAX_TURN_TIMER_WARNING_SECONDS	= 10;
	
	public static final int MATCH_SEARCH_TIMEOUT_MIN			= 10000;
	public static final int MATCH_SEARCH_TIMEOUT_MAX			= 30000;

	public static final int LADDER_MATCH_GEMS_REWARD			= 25;
	public static final int CARD_PACK_VIRTUAL_CURRENCY_COST	= 100;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, and the 48-hour value is 172,800,000 ms. Both products
	 * are computed as int and fit before widening to long.
	 */
	public static final long QUEST_REFRESH_TIME					= 24 * 60 * 60 * 1000;
	public static final long QUEST_EXPIRY_TIME					= 48 * 60 * 60 * 1000;
	
	public static final int MAX_MATCH_ROUNDS						= 50;
	
	/**
	 * These values index LEAGUE_NAMES; for example, LEAGUE_BLUE (2) selects "Blue".
	 */
	public static final int LEAGUE_GRAY								= 0;
	public static final int LEAGUE_GREEN							= 1;
	public static final int LEAGUE_BLUE								= 2;
	public static final int LEAGUE_PURPLE							= 3;
	public static final int LEAGUE_TITAN							= 4;
	public static final int LEAGUE_TOTAL_POINTS					= 50;
	public static final int LEAGUE_TITAN_RATING_FLOOR			= 200;
	
	public static final String[] LEAGUE_NAMES						= new String[]
	{
		"Gray",
		"Green",
		"Blue",
		"Purple",
		"Titan",
	};
	
	/**
	 * Indexed by tier, 0 to 3. REDEMPTION_COSTS uses the same index, so tier 2 scraps for 50 and
	 * redeems for 25.
	 */
	public static final int[] SCRAP_REWARDS						= new int[]
	{
		0,	//Tier 0
		5,	//Tier 1
		50,//Tier 2
		250//Tier 3
	};
	
	public static final int[] REDEMPTION_COSTS					= new int[]
	{
		0,	//Tier 0
		3,	//Tier 1
		25,//Tier 2
		100//Tier 3
	};
}

// End of File
